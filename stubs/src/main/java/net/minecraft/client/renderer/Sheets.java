/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;

public final class Sheets {
    private static final RenderType TRANSLUCENT_BLOCK_ITEM = new RenderType("translucent_block_item");

    private Sheets() {
    }

    public static RenderType translucentBlockItemSheet() { return TRANSLUCENT_BLOCK_ITEM; }
}
