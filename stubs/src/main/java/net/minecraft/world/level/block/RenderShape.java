/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.block;

/** How a block state is drawn: not at all, or from its block model. */
public enum RenderShape {
    INVISIBLE, MODEL
}
