/*
 * The entity renderer of the reward drop, registered for its entity type by the client start. It
 * adds nothing to the base entity renderer beyond creating the plain render state.
 */
package com.eltelio.antos.content.client.renderer;

import com.eltelio.antos.content.entity.RewardDropEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public final class RewardDropRenderer extends EntityRenderer<RewardDropEntity, EntityRenderState> {
    public RewardDropRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
