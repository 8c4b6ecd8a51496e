/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.api.gui.builder;

import java.util.List;
import java.util.function.BiConsumer;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks);

    IRecipeSlotBuilder add(ItemStack stack);

    IRecipeSlotBuilder addRichTooltipCallback(BiConsumer<IRecipeSlotView, ITooltipBuilder> callback);
}
