/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.recipe;

import java.util.List;

import mezz.jei.api.recipe.types.IRecipeType;

public interface IRecipeManager {
    <T> void addRecipes(IRecipeType<T> type, List<T> recipes);

    <T> void hideRecipes(IRecipeType<T> type, List<T> recipes);

    <T> void unhideRecipes(IRecipeType<T> type, List<T> recipes);

    IRecipeCategoriesLookup createRecipeCategoryLookup();
}
