/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.texture;

/** The hurt/flash overlay; drawing is inert here. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
