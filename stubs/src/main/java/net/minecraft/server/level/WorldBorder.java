/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

/** A square border centred on the origin; blocks inside have |x| and |z| below the half size. */
public record WorldBorder(int halfSize) {
    public boolean isWithinBounds(BlockPos pos) {
        return Math.abs(pos.getX()) < halfSize && Math.abs(pos.getZ()) < halfSize;
    }
}
