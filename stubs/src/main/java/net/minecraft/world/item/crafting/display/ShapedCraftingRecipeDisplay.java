/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting.display;

import java.util.List;

/** A crafting grid of width by height slots, row by row. */
public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {
    public static final RecipeDisplay.Type<ShapedCraftingRecipeDisplay> TYPE = RecipeDisplay.Type.register("crafting_shaped");

    @Override
    public RecipeDisplay.Type<ShapedCraftingRecipeDisplay> type() { return TYPE; }
}
