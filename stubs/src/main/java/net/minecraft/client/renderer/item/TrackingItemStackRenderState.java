/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.item;

public class TrackingItemStackRenderState extends ItemStackRenderState {
}
