/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.recipe;

/** One ingredient the player looks up, as an input (uses) or an output (recipes). */
public interface IFocus<V> {
    RecipeIngredientRole getRole();

    V getValue();
}
