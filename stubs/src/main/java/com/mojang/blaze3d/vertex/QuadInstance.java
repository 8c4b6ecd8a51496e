/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package com.mojang.blaze3d.vertex;

/** Per-quad light, overlay and colour for baked quads; drawing is inert here. */
public final class QuadInstance {
    public void setLightCoords(int light) {
    }

    public void setOverlayCoords(int overlay) {
    }

    public void setColor(int argb) {
    }
}
