/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item that stands for a block; it takes the block's name (block.<namespace>.<path>). */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }
}
