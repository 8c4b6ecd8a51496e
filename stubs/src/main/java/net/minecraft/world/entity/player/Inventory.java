/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;

/** A player's 41 slots: hotbar 0-8, main 9-35, armour 36-39, offhand 40. */
public class Inventory {
    public static final int SLOT_OFFHAND = 40;
    private static final int MAIN_SIZE = 36;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;
    private int timesChanged;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.length; }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slot must be 0 to 8: " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() { return items[selected]; }

    public boolean hasAnyMatching(Predicate<ItemStack> test) {
        for (ItemStack stack : items) if (test.test(stack)) return true;
        return false;
    }

    /**
     * Moves as much of the stack as fits into slots 0-35, first onto equal stacks, then into empty
     * slots; the given stack shrinks by what was moved. True when all of it fit.
     */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            ItemStack held = items[slot];
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                if (moved > 0) {
                    held.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            if (items[slot].isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items[slot] = stack.copyWithCount(moved);
                stack.shrink(moved);
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    public void setChanged() { timesChanged++; }

    /** Counts setChanged calls, so a watcher can tell the inventory changed. */
    public int getTimesChanged() { return timesChanged; }
}
