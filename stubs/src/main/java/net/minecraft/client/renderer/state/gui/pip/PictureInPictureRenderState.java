/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** A 3D scene drawn into a texture and shown over the area x0,y0 to x1,y1. */
public interface PictureInPictureRenderState {
    float scale();

    /** The area clipped to the scissor, or null when nothing of it is visible. */
    static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, ScreenRectangle scissorArea) {
        ScreenRectangle area = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        return scissorArea == null ? area : scissorArea.intersection(area);
    }
}
