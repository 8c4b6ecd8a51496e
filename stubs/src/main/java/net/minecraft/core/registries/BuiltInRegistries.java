/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;
import java.util.List;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * The game's registries. The vanilla entries (the classes holding them, plus the effects and
 * professions listed here) are registered before the first lookup; mods register theirs with
 * Registry.register while they initialise.
 */
public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>(Registries.ITEM, Identifier.withDefaultNamespace("air"), BuiltInRegistries::bootstrap);
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>(Registries.BLOCK, Identifier.withDefaultNamespace("air"), BuiltInRegistries::bootstrap);
    /**
     * FLUID and ENTITY_TYPE are plain registries here, so an unknown id gives null, whereas the
     * game's registries default to empty and pig.
     */
    public static final Registry<Fluid> FLUID = create(Registries.FLUID);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT);
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = create(Registries.VILLAGER_PROFESSION);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = create(Registries.RECIPE_TYPE);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = create(Registries.RECIPE_SERIALIZER);
    public static final Registry<RecipeDisplay.Type<?>> RECIPE_DISPLAY = create(Registries.RECIPE_DISPLAY);

    /**
     * Only some of the game's effects are listed, so an id that is left out, such as poison, is
     * not registered.
     */
    private static final List<String> EFFECTS = List.of("speed", "slowness", "haste", "mining_fatigue", "strength",
            "instant_health", "jump_boost", "regeneration", "resistance", "fire_resistance", "water_breathing",
            "invisibility", "night_vision", "saturation", "luck", "slow_falling");
    private static final List<String> PROFESSIONS = List.of("none", "armorer", "butcher", "cartographer", "cleric",
            "farmer", "fisherman", "fletcher", "leatherworker", "librarian", "mason", "nitwit", "shepherd",
            "toolsmith", "weaponsmith");
    private static boolean bootstrapped;

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key) {
        return new Registry<>(key, BuiltInRegistries::bootstrap);
    }

    /**
     * Minecraft needs Bootstrap.bootStrap() to be called explicitly and then freezes its
     * registries. Here the first lookup in any registry runs this once, and nothing is frozen.
     */
    private static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        try {
            for (Class<?> holder : List.of(Blocks.class, Fluids.class, Items.class, SoundEvents.class, EntityType.class, RecipeType.class,
                    RecipeSerializer.class, ShapedCraftingRecipeDisplay.class, ShapelessCraftingRecipeDisplay.class,
                    FurnaceRecipeDisplay.class, SmithingRecipeDisplay.class)) {
                MethodHandles.lookup().ensureInitialized(holder);
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
        EFFECTS.forEach(id -> Registry.register(MOB_EFFECT, Identifier.withDefaultNamespace(id), new MobEffect()));
        PROFESSIONS.forEach(id -> Registry.register(VILLAGER_PROFESSION, Identifier.withDefaultNamespace(id), new VillagerProfession()));
    }
}
