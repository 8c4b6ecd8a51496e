/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client;

/** Holds the clipboard, in memory. */
public final class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}
