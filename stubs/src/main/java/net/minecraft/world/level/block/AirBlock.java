/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.block;

/** Empty space: its states are air. */
public class AirBlock extends Block {
    public AirBlock(Properties properties) {
        super(properties);
    }
}
