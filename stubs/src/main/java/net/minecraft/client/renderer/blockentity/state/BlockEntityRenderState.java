/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.blockentity.state;

/** What a block entity renderer draws from, taken each frame; drawing is inert here. */
public class BlockEntityRenderState {
    public int lightCoords;
}
