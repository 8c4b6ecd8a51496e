/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity; drawing is inert here. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** A new, empty state for the renderer to fill each frame. */
    public abstract S createRenderState();
}
