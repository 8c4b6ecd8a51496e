/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting.display;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** A recipe as a recipe book lists it: its display and what it needs. */
public record RecipeDisplayEntry(RecipeDisplay display, Optional<List<Ingredient>> craftingRequirements) {
    public List<ItemStack> resultItems(ContextMap context) {
        return display.result().resolveForStacks(context);
    }
}
