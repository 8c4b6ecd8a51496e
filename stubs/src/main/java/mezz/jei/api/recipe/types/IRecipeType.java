/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;

/** Names one kind of recipe; T is the recipe class. */
public interface IRecipeType<T> {
    Identifier getUid();

    static <T> IRecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        Identifier uid = Identifier.fromNamespaceAndPath(namespace, path);
        return () -> uid;
    }
}
