/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/** Takes an entity's render state and submits it; drawing is inert here. */
public final class EntityRenderDispatcher {
    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        return new EntityRenderState();
    }

    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z, PoseStack pose,
                       SubmitNodeCollector collector) {
    }
}
