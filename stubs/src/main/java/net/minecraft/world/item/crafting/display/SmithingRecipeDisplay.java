/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting.display;

/** A smithing-table upgrade. */
public record SmithingRecipeDisplay(SlotDisplay template, SlotDisplay base, SlotDisplay addition, SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {
    public static final RecipeDisplay.Type<SmithingRecipeDisplay> TYPE = RecipeDisplay.Type.register("smithing");

    @Override
    public RecipeDisplay.Type<SmithingRecipeDisplay> type() { return TYPE; }
}
