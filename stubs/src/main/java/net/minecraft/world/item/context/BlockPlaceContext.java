/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;

/** What a block is placed with; here only the horizontal direction the placing player faces. */
public class BlockPlaceContext {
    private final Direction horizontalDirection;

    public BlockPlaceContext(Direction horizontalDirection) {
        this.horizontalDirection = horizontalDirection;
    }

    public Direction getHorizontalDirection() { return horizontalDirection; }
}
