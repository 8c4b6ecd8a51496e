/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

/** Vanilla items (block items are made by Blocks). */
public final class Items {
    public static final Item AIR = Blocks.AIR.asItem();
    public static final Item BARRIER = Blocks.BARRIER.asItem();
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));
    public static final Item GHAST_TEAR = register("ghast_tear", new Item.Properties());
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item.Properties().stacksTo(1));

    static {
        // These are registered without fields, so only the registry reaches them. Minecraft gives
        // each vanilla item its own field.
        for (String id : List.of("apple", "book", "bread", "coal", "cookie", "diamond", "emerald", "gold_ingot", "iron_ingot", "paper", "stick")) {
            register(id, new Item.Properties());
        }
    }

    private Items() {
    }

    private static Item register(String path, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), new Item(properties));
    }
}
