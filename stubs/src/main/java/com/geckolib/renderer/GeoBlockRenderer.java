/* Stand-in for GeckoLib written for this project from its callers; not the real library. */
package com.geckolib.renderer;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.model.GeoModel;

import java.util.Objects;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws an animated block entity from its model; drawing is inert here. */
public abstract class GeoBlockRenderer<T extends BlockEntity & GeoBlockEntity, R extends BlockEntityRenderState>
        implements BlockEntityRenderer<T, R> {
    protected GeoBlockRenderer(BlockEntityRendererProvider.Context context, GeoModel<T> model) {
        Objects.requireNonNull(model, "model");
    }

    protected abstract Direction getBlockStateDirection(T animatable);
}
