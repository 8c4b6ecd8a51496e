/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

/** A recipe; I is the kind of input it reads (not modelled by the stand-in). */
public interface Recipe<I> {
    RecipeSerializer<? extends Recipe<I>> getSerializer();

    RecipeType<? extends Recipe<I>> getType();

    PlacementInfo placementInfo();

    /** How the recipe is shown, e.g. its grid and result. */
    List<RecipeDisplay> display();

    /** True for recipes computed in code rather than described by data. */
    default boolean isSpecial() {
        return false;
    }
}
