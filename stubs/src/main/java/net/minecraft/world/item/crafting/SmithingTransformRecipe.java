/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;

/** Turns a "base" into the "result" with a "template" and an "addition". */
public final class SmithingTransformRecipe implements SmithingRecipe {
    private static final MapCodec<Ingredient> TEMPLATE = Ingredient.CODEC.fieldOf("template");
    private static final MapCodec<Ingredient> BASE = Ingredient.CODEC.fieldOf("base");
    private static final MapCodec<Ingredient> ADDITION = Ingredient.CODEC.fieldOf("addition");
    private static final MapCodec<ItemStack> RESULT = ItemStack.CODEC.fieldOf("result");
    /**
     * Template, base and addition are all required here, while Minecraft lets template and
     * addition be left out.
     */
    public static final MapCodec<SmithingTransformRecipe> CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<SmithingTransformRecipe> decode(DynamicOps<T> ops, Map<String, T> fields) {
            return TEMPLATE.decode(ops, fields).flatMap(template -> BASE.decode(ops, fields).flatMap(base -> ADDITION.decode(ops, fields)
                    .flatMap(addition -> RESULT.decode(ops, fields).map(result -> new SmithingTransformRecipe(template, base, addition, result)))));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(DynamicOps<T> ops, SmithingTransformRecipe recipe, Map<String, T> out) {
            return TEMPLATE.encode(ops, recipe.template, out).flatMap(map -> BASE.encode(ops, recipe.base, map))
                    .flatMap(map -> ADDITION.encode(ops, recipe.addition, map)).flatMap(map -> RESULT.encode(ops, recipe.result, map));
        }
    };
    private final Ingredient template;
    private final Ingredient base;
    private final Ingredient addition;
    private final ItemStack result;

    private SmithingTransformRecipe(Ingredient template, Ingredient base, Ingredient addition, ItemStack result) {
        this.template = template;
        this.base = base;
        this.addition = addition;
        this.result = result;
    }

    @Override
    public RecipeSerializer<SmithingTransformRecipe> getSerializer() { return RecipeSerializer.SMITHING_TRANSFORM; }

    @Override
    public PlacementInfo placementInfo() { return PlacementInfo.create(List.of(template, base, addition)); }

    @Override
    public List<RecipeDisplay> display() {
        // The crafting station is Empty here, where Minecraft shows the smithing table.
        return List.of(new SmithingRecipeDisplay(template.display(), base.display(), addition.display(),
                new SlotDisplay.ItemStackSlotDisplay(result), SlotDisplay.Empty.INSTANCE));
    }
}
