/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting.display;

import java.util.List;

/** Crafting ingredients in any order. */
public record ShapelessCraftingRecipeDisplay(List<SlotDisplay> ingredients, SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {
    public static final RecipeDisplay.Type<ShapelessCraftingRecipeDisplay> TYPE = RecipeDisplay.Type.register("crafting_shapeless");

    @Override
    public RecipeDisplay.Type<ShapelessCraftingRecipeDisplay> type() { return TYPE; }
}
