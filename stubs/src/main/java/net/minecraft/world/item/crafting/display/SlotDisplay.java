/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting.display;

import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What one recipe slot shows; it resolves to the stacks it stands for. */
public interface SlotDisplay {
    List<ItemStack> resolveForStacks(ContextMap context);

    /** The first stack, or EMPTY. */
    default ItemStack resolveForFirstStack(ContextMap context) {
        List<ItemStack> stacks = resolveForStacks(context);
        return stacks.isEmpty() ? ItemStack.EMPTY : stacks.get(0);
    }

    record Empty() implements SlotDisplay {
        public static final Empty INSTANCE = new Empty();

        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(); }
    }

    record ItemSlotDisplay(Item item) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(new ItemStack(item)); }
    }

    record ItemStackSlotDisplay(ItemStack stack) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(stack.copy()); }
    }

    /** Every item of the tag, one of each. */
    record TagSlotDisplay(HolderSet<Item> tag) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) { return tag.stream().map(item -> new ItemStack(item.value())).toList(); }
    }

    /** A choice among several displays. */
    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return contents.stream().flatMap(display -> display.resolveForStacks(context).stream()).toList();
        }
    }
}
