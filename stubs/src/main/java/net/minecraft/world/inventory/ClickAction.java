/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.inventory;

/** The mouse button of a click on a slot: PRIMARY the left one, SECONDARY the right one. */
public enum ClickAction {
    PRIMARY,
    SECONDARY
}
