/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client;

/** Which mouse buttons are held; the runner presses and releases them (0 left, 1 right, 2 middle). */
public final class MouseHandler {
    private final boolean[] pressed = new boolean[3];

    public void setPressed(int button, boolean down) {
        if (button >= 0 && button < pressed.length) pressed[button] = down;
    }

    public boolean isLeftPressed() {
        return pressed[0];
    }

    public boolean isRightPressed() {
        return pressed[1];
    }

    public boolean isMiddlePressed() {
        return pressed[2];
    }
}
