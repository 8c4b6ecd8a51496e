/*
 * Base for hosted apps; attach() must run before drawing, since it supplies the screen and the
 * client font. The methods below are the common form the screen drives a window's app in: the
 * content rectangle and the pointer are in UI coordinates, keys and modifiers use the SDL numbering.
 * Each does nothing until an app overrides it; apps with their own form (Disks, Merchant, the
 * notification panel) are driven through their own methods.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.ThemedGraphics;
import com.google.gson.JsonObject;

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

    void render(ThemedGraphics g, int x, int y, int width, int height) {
    }

    /** The Games form: the window and the pointer come with the content rectangle. */
    void render(ThemedGraphics g, ComputerScreen.Window window, int x, int y, int width, int height, int mouseX, int mouseY) {
    }

    boolean click(ComputerScreen.Window window, double mouseX, double mouseY, int button, int x, int y, int width, int height) {
        return false;
    }

    void drag(double mouseX, double mouseY) {
    }

    void release(double mouseX, double mouseY) {
    }

    boolean scroll(ComputerScreen.Window window, double mouseX, double mouseY, double amount) {
        return false;
    }

    boolean type(ComputerScreen.Window window, char codePoint, int modifiers) {
        return false;
    }

    boolean key(ComputerScreen.Window window, int key, int scancode, int modifiers) {
        return false;
    }

    void tick() {
    }

    void tick(ComputerScreen.Window window) {
    }

    JsonObject saveResume() {
        return new JsonObject();
    }

    void loadResume(JsonObject json) {
    }
}
