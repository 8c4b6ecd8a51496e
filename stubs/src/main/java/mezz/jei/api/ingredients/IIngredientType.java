/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
