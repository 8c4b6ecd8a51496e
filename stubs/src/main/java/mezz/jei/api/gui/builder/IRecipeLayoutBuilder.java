/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {
    /** x and y are the top-left corner of the 16x16 item, in recipe coordinates. */
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);
}
