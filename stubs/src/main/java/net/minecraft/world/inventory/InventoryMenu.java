/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.inventory;

/** The menu of a player's own inventory, open while no other container is. */
public class InventoryMenu extends AbstractContainerMenu {
}
