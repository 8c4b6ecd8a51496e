/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** A kind of recipe, named by its id in BuiltInRegistries.RECIPE_TYPE. */
public final class RecipeType<T extends Recipe<?>> {
    public static final RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    public static final RecipeType<AbstractCookingRecipe> SMELTING = register("smelting");
    public static final RecipeType<AbstractCookingRecipe> BLASTING = register("blasting");
    public static final RecipeType<AbstractCookingRecipe> SMOKING = register("smoking");
    public static final RecipeType<AbstractCookingRecipe> CAMPFIRE_COOKING = register("campfire_cooking");
    public static final RecipeType<SmithingRecipe> SMITHING = register("smithing");

    private static <T extends Recipe<?>> RecipeType<T> register(String path) {
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, Identifier.withDefaultNamespace(path), new RecipeType<>());
    }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.RECIPE_TYPE.getKey(this)); }
}
