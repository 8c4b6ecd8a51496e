/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.block;

/** A block model ready to draw; drawing is inert here. */
public class BlockModelRenderState {
}
