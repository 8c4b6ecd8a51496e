/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.renderer.item.TrackingItemStackRenderState;

/** An item queued for drawing in the GUI. */
public record GuiItemRenderState(TrackingItemStackRenderState itemStackRenderState) {
}
