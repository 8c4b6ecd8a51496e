/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.input;

/** A key press: key and scancode are SDL scancodes (A=4 ... Enter=40, Escape=41), modifiers the SDL keymod bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
