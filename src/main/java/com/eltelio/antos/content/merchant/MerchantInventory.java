/*
 * Plans the removal of items from a player's main inventory for the MERCHANT marketplace, on
 * copies only: MerchantService compares the result with the live slots to record what leaves.
 */
package com.eltelio.antos.content.merchant;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

final class MerchantInventory {
    private MerchantInventory() {
    }

    /**
     * Copies of the slots after taking quantity items that match the prototype's item and
     * components, slot by slot from the first; fails as insufficient_items when they hold fewer.
     */
    static List<ItemStack> take(List<ItemStack> slots, ItemStack prototype, int quantity) {
        if (quantity < 1) throw new IllegalArgumentException("invalid_quantity");
        List<ItemStack> remaining = new ArrayList<>();
        int left = quantity;
        for (ItemStack slot : slots) {
            ItemStack copy = slot.copy();
            if (left > 0 && !copy.isEmpty() && ItemStack.isSameItemSameComponents(copy, prototype)) {
                int taken = Math.min(left, copy.getCount());
                copy.shrink(taken);
                left -= taken;
            }
            remaining.add(copy);
        }
        if (left > 0) throw new IllegalArgumentException("insufficient_items");
        return remaining;
    }
}
