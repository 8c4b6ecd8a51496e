/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block that keeps a block entity. */
public interface EntityBlock {
    /** The new block entity for a placed block, or null. */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
