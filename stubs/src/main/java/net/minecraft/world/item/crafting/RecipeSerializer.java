/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Reads and writes one kind of recipe in its datapack JSON form (the "type" field names the serializer). */
public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", () -> ShapedRecipe.CODEC);
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", () -> ShapelessRecipe.CODEC);
    RecipeSerializer<AbstractCookingRecipe> SMELTING_RECIPE = register("smelting", new AbstractCookingRecipe.Serializer(RecipeType.SMELTING, 200));
    RecipeSerializer<AbstractCookingRecipe> BLASTING_RECIPE = register("blasting", new AbstractCookingRecipe.Serializer(RecipeType.BLASTING, 100));
    RecipeSerializer<AbstractCookingRecipe> SMOKING_RECIPE = register("smoking", new AbstractCookingRecipe.Serializer(RecipeType.SMOKING, 100));
    RecipeSerializer<AbstractCookingRecipe> CAMPFIRE_COOKING_RECIPE = register("campfire_cooking", new AbstractCookingRecipe.Serializer(RecipeType.CAMPFIRE_COOKING, 600));
    RecipeSerializer<SmithingTransformRecipe> SMITHING_TRANSFORM = register("smithing_transform", () -> SmithingTransformRecipe.CODEC);

    MapCodec<T> codec();

    private static <S extends RecipeSerializer<?>> S register(String path, S serializer) {
        return Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, Identifier.withDefaultNamespace(path), serializer);
    }
}
