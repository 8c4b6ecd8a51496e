/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/** A kind of item. Its name comes from the translation key item.<namespace>.<path> of its registry id. */
public class Item implements ItemLike {
    /** The item of each block that has one (filled by BlockItem). */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    private final int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    /** The block's item, or air when the block has none. */
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item != null ? item : Items.AIR;
    }

    @Override
    public Item asItem() { return this; }

    /** This item's registry entry (for tag checks); fails for an unregistered item. */
    public Holder.Reference<Item> builtInRegistryHolder() {
        Holder.Reference<Item> holder = BuiltInRegistries.ITEM.holderOf(this);
        if (holder == null) throw new IllegalStateException("Item is not registered");
        return holder;
    }

    /** The player uses (right-clicks) the item in the hand; the runner calls it on the client, then the server. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * The stack other, carried on the cursor, is clicked onto this item's stack in slot; true when
     * the item took the click. The runner calls it on the client, then (outside the creative
     * inventory, whose clicks the client owns) on the server.
     */
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess access) {
        return false;
    }

    /** Where a tooltip is shown; the stand-in's tooltips need nothing of it. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties stacksTo(int maxStackSize) {
            if (maxStackSize < 1 || maxStackSize > 99) throw new IllegalArgumentException("Stack size must be 1 to 99: " + maxStackSize);
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
