/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/** Vanilla blocks; each but the liquids and the special airs also gets a block item of the same id. */
public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(Block.Properties.of()), true);
    public static final Block BEDROCK = register("bedrock");
    public static final Block NETHERRACK = register("netherrack");
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore");
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore");
    public static final Block ANCIENT_DEBRIS = register("ancient_debris");
    public static final Block TNT = register("tnt");
    public static final Block SLIME_BLOCK = register("slime_block");
    public static final Block BARRIER = register("barrier");
    /**
     * Water and lava are plain blocks in this stub, while Minecraft makes them liquid blocks.
     */
    public static final Block WATER = register("water", new Block(Block.Properties.of()), false);
    public static final Block LAVA = register("lava", new Block(Block.Properties.of()), false);

    static {
        for (String id : List.of("cave_air", "void_air")) register(id, new AirBlock(Block.Properties.of()), false);
        // Only a small set of vanilla blocks exists here, each with default properties and some
        // not kept in a field.
        for (String id : List.of("stone", "cobblestone", "dirt", "grass_block", "sand", "glass", "oak_log", "oak_planks",
                "crafting_table", "furnace", "blast_furnace", "smoker", "campfire", "stonecutter", "smithing_table", "chest")) {
            register(id);
        }
    }

    private Blocks() {
    }

    private static Block register(String path) {
        return register(path, new Block(Block.Properties.of()), true);
    }

    private static Block register(String path, Block block, boolean withItem) {
        Identifier id = Identifier.withDefaultNamespace(path);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        if (withItem) Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        return block;
    }
}
