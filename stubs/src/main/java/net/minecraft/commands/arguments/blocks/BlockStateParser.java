/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private BlockStateParser() {}

    /** The block's registry id, e.g. "minecraft:stone". */
    public static String serialize(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }
}
