/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.block.dispatch;

/** One part of a block state's model; model baking is inert here. */
public interface BlockStateModelPart {
}
