/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.recipe;

public enum RecipeIngredientRole { INPUT, OUTPUT }
