/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private BlockStateParser() {}

    /** The block's registry id, e.g. "minecraft:stone". */
    public static String serialize(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Reads "id[properties]{data}" as the block's default state. The stand-in's blocks list no
     * properties, so any [..] and {..} after the id are passed over; an unknown id throws.
     */
    public static BlockResult parseForBlock(Registry<Block> blocks, String input, boolean allowData) throws CommandSyntaxException {
        int end = input.length();
        for (char stop : new char[] {'[', '{'}) {
            int at = input.indexOf(stop);
            if (at >= 0) end = Math.min(end, at);
        }
        String text = input.substring(0, end).trim();
        Identifier id = Identifier.tryParse(text);
        Block block = id == null ? null : blocks.getOptional(id).orElse(null);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + text + "'", input, 0);
        return new BlockResult(block.defaultBlockState());
    }

    public record BlockResult(BlockState blockState) {
    }
}
