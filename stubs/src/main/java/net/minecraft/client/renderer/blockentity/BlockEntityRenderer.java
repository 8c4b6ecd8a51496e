/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Draws one kind of block entity; drawing is inert here, so it declares nothing to implement. */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
    /** A fresh state to extract into; the stand-in's states carry only the light level. */
    @SuppressWarnings("unchecked")
    default S createRenderState() {
        return (S) new BlockEntityRenderState();
    }

    /** Copies what the draw needs from the entity; nothing is read from it here. */
    default void extractRenderState(T entity, S state, float partialTick, Vec3 camera, Object breakProgress) {
    }
}
