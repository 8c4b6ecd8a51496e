/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.block.model;

/** Where a block model is being shown; the stand-in needs no details of it. */
public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() { return new BlockDisplayContext(); }
}
