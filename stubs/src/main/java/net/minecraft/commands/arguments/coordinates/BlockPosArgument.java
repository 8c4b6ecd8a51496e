/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Three block coordinates, each an integer or "~" / "~n" relative to the source's block position. */
public final class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    /** A parsed position; relative axes are resolved when the command runs. */
    public record Coordinates(int x, int y, int z, boolean relativeX, boolean relativeY, boolean relativeZ) {
        public BlockPos resolve(BlockPos origin) {
            return new BlockPos(relativeX ? origin.getX() + x : x, relativeY ? origin.getY() + y : y, relativeZ ? origin.getZ() + z : z);
        }
    }

    private BlockPosArgument() {}

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    /** The position, which must be inside the world border and in a loaded chunk. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        BlockPos pos = context.getArgument(name, Coordinates.class).resolve(source.getBlockPosition());
        ServerLevel level = source.getLevel();
        if (!level.getWorldBorder().isWithinBounds(pos)) throw new CommandSyntaxException("That position is out of this world!");
        if (!level.hasChunkAt(pos)) throw new CommandSyntaxException("That position is not loaded");
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int[] values = new int[3];
        boolean[] relative = new boolean[3];
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), start);
                }
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                relative[axis] = true;
                if (!reader.canRead() || reader.peek() == ' ') continue;
            }
            values[axis] = reader.readInt();
        }
        return new Coordinates(values[0], values[1], values[2], relative[0], relative[1], relative[2]);
    }
}
