/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting.display;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** How a recipe is shown: its result, the station it is made at, and more per kind. */
public interface RecipeDisplay {
    SlotDisplay result();

    SlotDisplay craftingStation();

    /** The kind of display, named by its id in BuiltInRegistries.RECIPE_DISPLAY. */
    Type<? extends RecipeDisplay> type();

    final class Type<T extends RecipeDisplay> {
        static <T extends RecipeDisplay> Type<T> register(String path) {
            return Registry.register(BuiltInRegistries.RECIPE_DISPLAY, Identifier.withDefaultNamespace(path), new Type<>());
        }
    }
}
