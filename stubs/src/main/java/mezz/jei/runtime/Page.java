/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.runtime;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One recipe of a category with the layout the category built for it. */
record Page<T>(IRecipeCategory<T> category, T recipe, Layout layout) {
    private static final IFocusGroup NO_FOCUS = new IFocusGroup() {
    };

    /** The manager stores recipes as Objects; they were added under this category's type. */
    @SuppressWarnings("unchecked")
    static <T> Page<T> of(IRecipeCategory<T> category, Object stored) {
        T recipe = (T) stored;
        Layout layout = new Layout();
        category.setRecipe(layout, recipe, NO_FOCUS);
        category.createRecipeExtras(layout, recipe, NO_FOCUS);
        return new Page<>(category, recipe, layout);
    }

    void draw(GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
        category.draw(recipe, layout, graphics, mouseX, mouseY);
    }

    void tooltip(ITooltipBuilder tooltip, double mouseX, double mouseY) {
        category.getTooltip(tooltip, recipe, layout, mouseX, mouseY);
    }
}
