/*
 * Renders the computer block entity with the GeckoLib block renderer, using ComputerModel for the
 * model and taking its facing from the block state.
 */
package com.eltelio.antos.content.client.renderer;

import com.eltelio.antos.content.block.ComputerBlock;
import com.eltelio.antos.content.block.entity.ComputerBlockEntity;
import com.eltelio.antos.content.client.model.ComputerModel;
import com.geckolib.renderer.GeoBlockRenderer;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;

public final class ComputerRenderer extends GeoBlockRenderer<ComputerBlockEntity, BlockEntityRenderState> {
    public ComputerRenderer(BlockEntityRendererProvider.Context context) {
        super(context, new ComputerModel());
    }

    @Override
    protected Direction getBlockStateDirection(ComputerBlockEntity computer) {
        // Reads the FACING property so the model turns with the placed block; the block state must
        // carry that property, or getValue throws.
        return computer.getBlockState().getValue(ComputerBlock.FACING);
    }
}
