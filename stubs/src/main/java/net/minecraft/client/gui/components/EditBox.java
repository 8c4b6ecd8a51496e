/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui.components;

/** A one-line text field widget; only its focus is read. */
public class EditBox {
    private boolean focused;

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }
}
