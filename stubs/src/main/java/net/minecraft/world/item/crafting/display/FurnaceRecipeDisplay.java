/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting.display;

/** One ingredient cooked for duration ticks. */
public record FurnaceRecipeDisplay(SlotDisplay ingredient, SlotDisplay result, SlotDisplay craftingStation, int duration) implements RecipeDisplay {
    public static final RecipeDisplay.Type<FurnaceRecipeDisplay> TYPE = RecipeDisplay.Type.register("furnace");

    @Override
    public RecipeDisplay.Type<FurnaceRecipeDisplay> type() { return TYPE; }
}
