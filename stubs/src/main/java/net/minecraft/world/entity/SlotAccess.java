/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/** Reads and replaces one stack, such as the one on the cursor. */
public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
