/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui.components;

/** The F3 debug screen; the runner toggles it. */
public final class DebugScreenOverlay {
    private boolean shown;

    public boolean showDebugScreen() {
        return shown;
    }

    public void toggleOverlay() {
        shown = !shown;
    }
}
