/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.registration;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.item.ItemStack;

public interface IRecipeCatalystRegistration {
    void addCraftingStation(IRecipeType<?> type, ItemStack station);
}
