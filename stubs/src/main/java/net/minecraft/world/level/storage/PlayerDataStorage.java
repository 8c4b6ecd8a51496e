/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Players' inventories, one gzip NBT file each at {@code <folder>/<uuid>.dat}: "Inventory" lists
 * {"Slot", "Item"} for every non-empty slot, "SelectedItemSlot" the hotbar slot in hand.
 */
public class PlayerDataStorage {
    private final Path folder;

    public PlayerDataStorage(Path folder) {
        this.folder = folder;
    }

    /**
     * Only the inventory and selected hotbar slot are written, straight over the file; Minecraft's
     * player file holds the whole player's data and is written through a temporary file, keeping a
     * backup of the old one.
     */
    public void save(Player player) {
        Inventory inventory = player.getInventory();
        ListTag items = new ListTag();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", slot);
            entry.put("Item", ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, stack).getOrThrow());
            items.add(entry);
        }
        CompoundTag root = new CompoundTag();
        root.put("Inventory", items);
        root.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        try {
            NbtIo.writeCompressed(root, file(player));
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not save player " + player.getUUID(), exception);
        }
    }

    /** Restores what save wrote; a player without a file keeps their inventory. */
    public void load(Player player) {
        Path file = file(player);
        if (!Files.isRegularFile(file)) return;
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not load player " + player.getUUID(), exception);
        }
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) inventory.setItem(slot, ItemStack.EMPTY);
        for (Tag element : root.getListOrEmpty("Inventory")) {
            CompoundTag entry = (CompoundTag) element;
            int slot = entry.getIntOr("Slot", -1);
            if (slot < 0 || slot >= inventory.getContainerSize()) continue;
            inventory.setItem(slot, ItemStack.CODEC.parse(NbtOps.INSTANCE, entry.get("Item")).getOrThrow());
        }
        inventory.setSelectedSlot(Math.clamp(root.getIntOr("SelectedItemSlot", 0), 0, 8));
        inventory.setChanged();
    }

    private Path file(Player player) {
        return folder.resolve(player.getUUID() + ".dat");
    }
}
