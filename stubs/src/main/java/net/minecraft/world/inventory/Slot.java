/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** A slot of a menu, showing one slot of the player's inventory. */
public class Slot {
    private final Inventory container;
    private final int slot;

    public Slot(Inventory container, int slot) {
        this.container = container;
        this.slot = slot;
    }

    /** The slot's index in its inventory. */
    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        container.setChanged();
    }
}
