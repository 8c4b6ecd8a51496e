/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item;

/** Where an item is being drawn. */
public enum ItemDisplayContext {
    GUI, FIXED
}
