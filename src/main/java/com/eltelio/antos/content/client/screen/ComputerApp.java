/*
 * Base for hosted apps; attach() must run before drawing, since it supplies the screen and the
 * client font.
 */
package com.eltelio.antos.content.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/** Common state for an application hosted by the computer screen. */
abstract class ComputerApp {
    ComputerScreen screen;
    Font font;

    void attach(ComputerScreen screen) {
        this.screen = screen;
        font = Minecraft.getInstance().font;
    }
}
