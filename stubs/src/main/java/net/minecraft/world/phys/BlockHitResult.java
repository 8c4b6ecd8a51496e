/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Where the player's aim meets a block: the point, the face hit, the block, and whether the aim starts inside it. */
public record BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
}
