/*
 * Shows one sell rule in JEI: the item being sold in a single input slot, an arrow, its per-item
 * Antcoin value, and up to two status lines. setRecipe adds only that slot and draw paints
 * everything else. getTooltip hit-tests the value area and the status lines, using the same
 * lines() result as draw. Lock and signed-out status come from JeiClientState only while
 * JeiRecipes.current accepts the recipe's version.
 */
package com.eltelio.antos.compat.jei;

import com.eltelio.antos.content.client.ArchiveLookup;
import com.eltelio.antos.content.client.JeiClientState;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class AntazonSellCategory implements IRecipeCategory<JeiRecipes.SellRecipe> {
    /**
     * Two status lines starting at STATUS_TOP = 37 and spaced 10 apart end at 57, inside this
     * height.
     */
    private static final int HEIGHT = 58;
    private static final int STATUS_TOP = 37;
    private final IDrawable icon;
    private final IDrawableStatic arrow;

    AntazonSellCategory(IGuiHelper gui, ItemStack computer) {
        this.icon = gui.createDrawableItemStack(computer);
        this.arrow = gui.getRecipeArrow();
    }

    @Override
    public IRecipeType<JeiRecipes.SellRecipe> getRecipeType() {
        return JeiRecipes.SELL;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.antos.category.antazon_sell");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return JeiDrawing.WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.SellRecipe recipe, IFocusGroup focuses) {
        ItemStack stack = JeiDrawing.stack(recipe.rule().item(), 1);
        // If the rule's item cannot be resolved, no slot is added, although draw still paints the
        // empty slot background and the value.
        if (stack.isEmpty()) return;
        builder.addSlot(RecipeIngredientRole.INPUT, 5, 16).add(stack);
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, JeiRecipes.SellRecipe recipe, IFocusGroup focuses) {
        builder.addGuiEventListener(new JeiOpenButton(getWidth(), new ArchiveLookup.Target("sell", recipe.rule().item())));
    }

    @Override
    public void draw(JeiRecipes.SellRecipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
        JeiDrawing.panel(graphics, getWidth(), HEIGHT);
        JeiDrawing.text(graphics, Component.translatable("jei.antos.sell.title"), 5, 5, JeiOpenButton.titleWidth(getWidth()), Ui.TEXT_STRONG);
        JeiOpenButton.draw(graphics, getWidth(), mouseX, mouseY);
        JeiDrawing.slot(graphics, 5, 16);
        arrow.draw(graphics, 28, 16);
        // The value text starts at x 58. The coin follows after the text width plus 3 pixels, and
        // the "each" label sits 10 pixels past the coin, clipped to the remaining width.
        String text = JeiDrawing.number(recipe.rule().value());
        graphics.text(JeiDrawing.font(), text, 58, 20, Ui.ACCENT, false);
        int x = 58 + JeiDrawing.font().width(text) + 3;
        JeiDrawing.coin(graphics, x, 20);
        JeiDrawing.text(graphics, Component.translatable("jei.antos.sell.each"), x + 10, 20, getWidth() - x - 14, Ui.TEXT_MUTED);
        List<JeiDrawing.Line> lines = lines(recipe);
        for (int index = 0; index < lines.size(); index++) {
            JeiDrawing.Line line = lines.get(index);
            JeiDrawing.text(graphics, line.text(), 5, STATUS_TOP + index * 10, getWidth() - 10, line.color());
        }
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, JeiRecipes.SellRecipe recipe, IRecipeSlotsView slots, double mouseX, double mouseY) {
        if (JeiOpenButton.tooltip(tooltip, getWidth(), mouseX, mouseY)) return;
        // The value hover area runs from x 56 across the rest of the panel, y 16 to 32, covering
        // the number, coin and "each" label.
        if (JeiDrawing.inside(mouseX, mouseY, 56, 16, getWidth() - 60, 16)) {
            tooltip.add(JeiDrawing.currency(recipe.rule().value()));
            return;
        }
        List<JeiDrawing.Line> lines = lines(recipe);
        for (int index = 0; index < lines.size(); index++) {
            if (JeiDrawing.inside(mouseX, mouseY, 4, STATUS_TOP + index * 10 - 1, getWidth() - 8, 10)) {
                tooltip.addAll(lines.get(index).tooltip());
                return;
            }
        }
    }

    /**
     * The lock line comes first and the purchase-limit line second. The signed-out notice is added
     * only when fewer than two lines exist, so a rule that is both locked and limited never shows
     * it, and the list never holds more than two.
     */
    private static List<JeiDrawing.Line> lines(JeiRecipes.SellRecipe recipe) {
        JeiClientState.Sell rule = recipe.rule();
        JeiClientState.State state = JeiClientState.state();
        boolean current = JeiRecipes.current(recipe.version());
        List<JeiDrawing.Line> lines = new ArrayList<>();
        if (current && state.sellLocked(rule)) {
            lines.add(new JeiDrawing.Line(
                    Component.translatable("jei.antos.locked_by", JeiDrawing.firstRequirement(rule.unlock())),
                    Ui.ERROR,
                    JeiDrawing.requirements(rule.unlock())));
        }
        if (rule.limit() > 0) {
            lines.add(new JeiDrawing.Line(JeiDrawing.limit(rule.limit(), rule.limitReset()), Ui.TEXT, List.of()));
        }
        if (lines.size() < 2 && current && !state.account()) {
            lines.add(new JeiDrawing.Line(
                    Component.translatable("jei.antos.signed_out"),
                    Ui.TEXT_MUTED,
                    List.of(Component.translatable("jei.antos.signed_out.tooltip"))));
        }
        return lines.size() > 2 ? lines.subList(0, 2) : lines;
    }
}
