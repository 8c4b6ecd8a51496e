/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

/** Fills a block model render state from the baked models; model baking is inert here, so it adds nothing. */
public final class BlockModelResolver {
    public BlockModelResolver(ModelManager models) {
    }

    public void update(BlockModelRenderState target, BlockState state, BlockDisplayContext context) {
    }
}
