/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

/** A crafting-table recipe. */
public interface CraftingRecipe extends Recipe<Object> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }
}
