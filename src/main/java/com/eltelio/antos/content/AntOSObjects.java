/*
 * Registers the mod's game objects: the computer block with its item and block entity type, the
 * floppy disk item with the data component naming its disk, the Antroid phone and the reward drop
 * entity type. Each holder gives its object once register() has run and throws before that.
 */
package com.eltelio.antos.content;

import com.eltelio.antos.content.block.ComputerBlock;
import com.eltelio.antos.content.block.entity.ComputerBlockEntity;
import com.eltelio.antos.content.entity.RewardDropEntity;
import com.eltelio.antos.content.item.AntroidPhoneItem;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AntOSObjects {
    public static final Entry<Item> COMPUTER_ITEM = new Entry<>("computer");
    public static final Entry<BlockEntityType<ComputerBlockEntity>> COMPUTER_BLOCK_ENTITY = new Entry<>("computer");
    public static final Entry<Item> FLOPPY_DISK = new Entry<>("floppy_disk");
    /** The disk a floppy carries; saved with the stack and sent to clients. */
    public static final Entry<DataComponentType<Identifier>> FLOPPY_DISK_COMPONENT = new Entry<>("floppy_disk");
    public static final Entry<Item> ANTROID_PHONE = new Entry<>("antroid_phone");
    public static final Entry<EntityType<RewardDropEntity>> REWARD_DROP_ENTITY = new Entry<>("reward_drop");

    private static boolean registered;

    private AntOSObjects() {
    }

    /** Called once from the main entrypoint; a second call does nothing, as registries refuse duplicates. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        ComputerBlock computer = Registry.register(BuiltInRegistries.BLOCK, id("computer"), new ComputerBlock(Block.Properties.of()));
        COMPUTER_ITEM.set(Registry.register(BuiltInRegistries.ITEM, COMPUTER_ITEM.id, new BlockItem(computer, new Item.Properties())));
        COMPUTER_BLOCK_ENTITY.set(Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, COMPUTER_BLOCK_ENTITY.id,
                new BlockEntityType<>(ComputerBlockEntity::new, Set.of(computer))));
        FLOPPY_DISK_COMPONENT.set(Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, FLOPPY_DISK_COMPONENT.id,
                DataComponentType.<Identifier>builder().persistent(Identifier.CODEC).networkSynchronized(Identifier.STREAM_CODEC).build()));
        FLOPPY_DISK.set(Registry.register(BuiltInRegistries.ITEM, FLOPPY_DISK.id, new Item(new Item.Properties())));
        ANTROID_PHONE.set(Registry.register(BuiltInRegistries.ITEM, ANTROID_PHONE.id, new AntroidPhoneItem(new Item.Properties().stacksTo(1))));
        REWARD_DROP_ENTITY.set(Registry.register(BuiltInRegistries.ENTITY_TYPE, REWARD_DROP_ENTITY.id, new EntityType<>(RewardDropEntity::new)));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("antos", path);
    }

    /** A registered object by its id under the antos namespace. */
    public static final class Entry<T> implements Supplier<T> {
        private final Identifier id;
        private volatile T value;

        private Entry(String path) {
            this.id = id(path);
        }

        private void set(T value) {
            this.value = value;
        }

        @Override
        public T get() {
            T current = value;
            if (current == null) throw new IllegalStateException(id + " is not registered yet");
            return current;
        }
    }
}
