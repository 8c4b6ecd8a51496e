/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws one kind of block entity; drawing is inert here, so it declares nothing to implement. */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
}
