/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/**
 * A furnace-like recipe: "ingredient", "result" and "cookingtime" in ticks. In the stand-in this one
 * class serves smelting, blasting, smoking and campfire cooking, each through its own Serializer.
 */
public class AbstractCookingRecipe implements Recipe<Object> {
    private static final MapCodec<Ingredient> INGREDIENT = Ingredient.CODEC.fieldOf("ingredient");
    private static final MapCodec<ItemStack> RESULT = ItemStack.CODEC.fieldOf("result");
    private final Serializer serializer;
    private final Ingredient ingredient;
    private final ItemStack result;
    private final int cookingTime;

    protected AbstractCookingRecipe(Serializer serializer, Ingredient ingredient, ItemStack result, int cookingTime) {
        this.serializer = serializer;
        this.ingredient = ingredient;
        this.result = result;
        this.cookingTime = cookingTime;
    }

    public int cookingTime() { return cookingTime; }

    @Override
    public RecipeSerializer<AbstractCookingRecipe> getSerializer() { return serializer; }

    @Override
    public RecipeType<AbstractCookingRecipe> getType() { return serializer.type; }

    @Override
    public PlacementInfo placementInfo() { return PlacementInfo.create(List.of(ingredient)); }

    @Override
    public List<RecipeDisplay> display() {
        return List.of(new FurnaceRecipeDisplay(ingredient.display(), new SlotDisplay.ItemStackSlotDisplay(result),
                SlotDisplay.Empty.INSTANCE, cookingTime));
    }

    /** Reads the recipes of one cooking type; a missing "cookingtime" takes the type's default. */
    public static final class Serializer implements RecipeSerializer<AbstractCookingRecipe> {
        private final RecipeType<AbstractCookingRecipe> type;
        private final MapCodec<Integer> time;
        private final MapCodec<AbstractCookingRecipe> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<AbstractCookingRecipe> decode(DynamicOps<T> ops, Map<String, T> fields) {
                // Reads only ingredient, result and cookingtime. Minecraft's cooking recipes also
                // read group, category and experience, which this stub neither reads nor writes.
                return INGREDIENT.decode(ops, fields).flatMap(ingredient -> RESULT.decode(ops, fields).flatMap(result ->
                        time.decode(ops, fields).map(ticks -> new AbstractCookingRecipe(Serializer.this, ingredient, result, ticks))));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(DynamicOps<T> ops, AbstractCookingRecipe recipe, Map<String, T> out) {
                return INGREDIENT.encode(ops, recipe.ingredient, out).flatMap(map -> RESULT.encode(ops, recipe.result, map))
                        .flatMap(map -> time.encode(ops, recipe.cookingTime, map));
            }
        };

        public Serializer(RecipeType<AbstractCookingRecipe> type, int defaultCookingTime) {
            this.type = type;
            this.time = Codec.INT.optionalFieldOf("cookingtime", defaultCookingTime);
        }

        @Override
        public MapCodec<AbstractCookingRecipe> codec() { return codec; }
    }
}
