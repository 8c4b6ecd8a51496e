/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** A crafting recipe with "ingredients" in any order and a "result". */
public final class ShapelessRecipe implements CraftingRecipe {
    private static final MapCodec<List<Ingredient>> INGREDIENTS = Ingredient.CODEC.listOf().fieldOf("ingredients");
    private static final MapCodec<ItemStack> RESULT = ItemStack.CODEC.fieldOf("result");
    /**
     * Group and category fields in the JSON are ignored by this codec, unlike Minecraft, which
     * keeps them.
     */
    public static final MapCodec<ShapelessRecipe> CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<ShapelessRecipe> decode(DynamicOps<T> ops, Map<String, T> fields) {
            return INGREDIENTS.decode(ops, fields).flatMap(ingredients -> ingredients.isEmpty() || ingredients.size() > 9
                    ? DataResult.error(() -> "A shapeless recipe needs 1 to 9 ingredients")
                    : RESULT.decode(ops, fields).map(result -> new ShapelessRecipe(ingredients, result)));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(DynamicOps<T> ops, ShapelessRecipe recipe, Map<String, T> out) {
            return INGREDIENTS.encode(ops, recipe.ingredients, out).flatMap(map -> RESULT.encode(ops, recipe.result, map));
        }
    };
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    private ShapelessRecipe(List<Ingredient> ingredients, ItemStack result) {
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    @Override
    public RecipeSerializer<ShapelessRecipe> getSerializer() { return RecipeSerializer.SHAPELESS_RECIPE; }

    @Override
    public PlacementInfo placementInfo() { return PlacementInfo.create(ingredients); }

    @Override
    public List<RecipeDisplay> display() {
        // The crafting station is Empty here, where Minecraft shows the crafting table.
        return List.of(new ShapelessCraftingRecipeDisplay(ingredients.stream().map(Ingredient::display).toList(),
                new SlotDisplay.ItemStackSlotDisplay(result), SlotDisplay.Empty.INSTANCE));
    }
}
