/*
 * Lays out and draws one shop listing in JEI: up to three payment options on the left, rewards in
 * a 3x3 grid on the right, and up to three status lines below. setRecipe builds item slots from
 * the listing's payments, rewards and variants. draw paints the panel, prices, slot backgrounds
 * and status text, and getTooltip hit-tests the same rectangles. Live data such as deals, locks,
 * rotation and sign-in comes from JeiClientState only when JeiRecipes.current accepts the recipe's
 * version; otherwise the listing's own values are shown. draw and getTooltip both rebuild status
 * lines through lines(), so the text and its hover areas stay in step.
 */
package com.eltelio.antos.compat.jei;

import com.eltelio.antos.content.client.ArchiveLookup;
import com.eltelio.antos.content.client.JeiClientState;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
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

final class AntazonListingCategory implements IRecipeCategory<JeiRecipes.ListingRecipe> {
    /**
     * Status lines start at STATUS_TOP = 77 and sit 10 apart, so three lines end at 107, just
     * inside this height.
     */
    private static final int HEIGHT = 108;
    /**
     * Top of the first payment row and of the first output row; each further row is 19 pixels
     * lower, which is an 18-pixel slot plus a 1-pixel gap.
     */
    private static final int ROW_TOP = 16;
    /**
     * Only this many payment options get slots and prices; any extra options are summarised by a
     * count in draw.
     */
    private static final int PAYMENT_ROWS = 3;
    private static final int OUTPUT_X = 108;
    private static final int OUTPUT_COLUMNS = 3;
    /**
     * Nine slots in three columns form a 3x3 grid starting at OUTPUT_X. Its third row starts at 16
     * + 2*19 = 54 and ends before STATUS_TOP.
     */
    private static final int OUTPUT_SLOTS = 9;
    private static final int STATUS_TOP = 77;
    private final IDrawable icon;
    private final IDrawableStatic arrow;

    AntazonListingCategory(IGuiHelper gui, ItemStack computer) {
        this.icon = gui.createDrawableItemStack(computer);
        this.arrow = gui.getRecipeArrow();
    }

    @Override
    public IRecipeType<JeiRecipes.ListingRecipe> getRecipeType() {
        return JeiRecipes.LISTINGS;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.antos.category.antazon");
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
    public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.ListingRecipe recipe, IFocusGroup focuses) {
        JeiClientState.Listing listing = recipe.listing();
        List<JeiClientState.Payment> payments = listing.payments();
        for (int row = 0; row < Math.min(PAYMENT_ROWS, payments.size()); row++) {
            JeiClientState.Payment payment = payments.get(row);
            // Antcoin payments get no item slot; instead, draw paints a coin icon in that row and
            // getTooltip supplies its tooltip.
            if (JeiDrawing.antcoins(payment)) continue;
            List<ItemStack> stacks = JeiDrawing.payment(payment);
            if (stacks.isEmpty()) continue;
            // The option number shown in the tooltip is 1-based. It is copied into a local so the
            // lambda captures a fixed value.
            int option = row + 1;
            builder.addSlot(RecipeIngredientRole.INPUT, 5, ROW_TOP + row * 19)
                    .addItemStacks(stacks)
                    .addRichTooltipCallback((slot, tooltip) -> tooltip.add(Component.translatable("jei.antos.payment_option", option)));
        }

        // outputs and notes are parallel lists. Each output slot's stacks sit at the same index as
        // that slot's tooltip key, and "" means no extra tooltip.
        List<List<ItemStack>> outputs = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        for (JeiClientState.Stack reward : listing.rewards()) {
            ItemStack stack = JeiDrawing.stack(reward.item(), reward.count());
            if (stack.isEmpty()) continue;
            outputs.add(List.of(stack));
            notes.add("");
        }
        if (!listing.variants().isEmpty()) {
            List<ItemStack> variants = new ArrayList<>();
            for (String item : listing.variants()) {
                ItemStack stack = JeiDrawing.stack(item, 1);
                if (!stack.isEmpty()) variants.add(stack);
            }
            // In "all" mode, every variant gets its own slot. Any other mode puts all variants
            // into one cycling slot, noted as random for "random" and as a choice otherwise.
            // Variants whose item can't be resolved are dropped, and no slot is added if none
            // remain.
            if (listing.variantMode().equals("all")) {
                for (ItemStack stack : variants) {
                    outputs.add(List.of(stack));
                    notes.add("");
                }
            } else if (!variants.isEmpty()) {
                outputs.add(variants);
                notes.add(listing.variantMode().equals("random")
                        ? "jei.antos.variant.random"
                        : "jei.antos.variant.choose");
            }
        }
        // Rewards that don't fit are folded together into the last slot.
        if (outputs.size() > OUTPUT_SLOTS) {
            List<ItemStack> overflow = new ArrayList<>();
            for (int index = OUTPUT_SLOTS - 1; index < outputs.size(); index++) overflow.addAll(outputs.get(index));
            outputs = new ArrayList<>(outputs.subList(0, OUTPUT_SLOTS - 1));
            outputs.add(overflow);
            notes = new ArrayList<>(notes.subList(0, OUTPUT_SLOTS - 1));
            notes.add("jei.antos.more_rewards");
        }
        // Slot indices fill the grid row by row: index 4 is column 1, row 1, at x 108+19=127 and y
        // 16+19=35.
        for (int index = 0; index < outputs.size(); index++) {
            int column = index % OUTPUT_COLUMNS;
            int row = index / OUTPUT_COLUMNS;
            IRecipeSlotBuilder output = builder.addSlot(RecipeIngredientRole.OUTPUT, OUTPUT_X + column * 19, ROW_TOP + row * 19)
                    .addItemStacks(outputs.get(index));
            String note = notes.get(index);
            if (!note.isEmpty()) {
                output.addRichTooltipCallback((slot, tooltip) -> tooltip.add(Component.translatable(note)));
            }
        }
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, JeiRecipes.ListingRecipe recipe, IFocusGroup focuses) {
        // The open button targets this listing's id under the "listing" kind.
        builder.addGuiEventListener(new JeiOpenButton(getWidth(), new ArchiveLookup.Target("listing", recipe.listing().id())));
    }

    @Override
    public void draw(JeiRecipes.ListingRecipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
        JeiClientState.Listing listing = recipe.listing();
        JeiDrawing.panel(graphics, getWidth(), HEIGHT);
        JeiDrawing.text(graphics, JeiDrawing.listingName(listing), 5, 5, JeiOpenButton.titleWidth(getWidth()), Ui.TEXT_STRONG);
        JeiOpenButton.draw(graphics, getWidth(), mouseX, mouseY);
        JeiClientState.Deal deal = deal(recipe);
        List<JeiClientState.Payment> payments = listing.payments();
        // Every payment row up to three gets a slot background and a price. This includes rows
        // that setRecipe skipped because the payment resolved to no stacks.
        for (int row = 0; row < Math.min(PAYMENT_ROWS, payments.size()); row++) {
            JeiClientState.Payment payment = payments.get(row);
            int y = ROW_TOP + row * 19;
            JeiDrawing.slot(graphics, 5, y);
            if (JeiDrawing.antcoins(payment)) {
                JeiDrawing.coin(graphics, 9, y + 4);
            }
            // The deal's price for this row replaces the base amount when a current deal exists
            // and lists a price for that row. When the two differ, the base amount is drawn struck
            // out after the deal price, for example 80 in accent colour followed by a dimmed 100.
            int paid = deal != null && row < deal.prices().size() ? deal.prices().get(row) : payment.amount();
            int x = 26;
            String text = JeiDrawing.number(paid);
            graphics.text(JeiDrawing.font(), text, x, y + 4, deal != null ? Ui.ACCENT : Ui.TEXT_STRONG, false);
            x += JeiDrawing.font().width(text) + 3;
            if (deal != null && paid != payment.amount()) {
                JeiDrawing.struck(graphics, JeiDrawing.number(payment.amount()), x, y + 4, Ui.TEXT_DIM);
            }
        }
        // The count is of the options that got no row; five payments show 2.
        if (payments.size() > PAYMENT_ROWS) {
            JeiDrawing.text(graphics, Component.translatable("jei.antos.more_payments", payments.size() - PAYMENT_ROWS), 70, 56, 36, Ui.TEXT_MUTED);
        }
        arrow.draw(graphics, 80, 34);
        // Slot backgrounds are drawn for however many output slots setRecipe actually created, so
        // a listing with fewer rewards shows fewer boxes.
        int outputs = slots.getSlotViews(RecipeIngredientRole.OUTPUT).size();
        for (int index = 0; index < outputs; index++) {
            int column = index % OUTPUT_COLUMNS;
            int row = index / OUTPUT_COLUMNS;
            JeiDrawing.slot(graphics, OUTPUT_X + column * 19, ROW_TOP + row * 19);
        }
        List<JeiDrawing.Line> lines = lines(recipe);
        for (int index = 0; index < lines.size(); index++) {
            JeiDrawing.Line line = lines.get(index);
            JeiDrawing.text(graphics, line.text(), 5, STATUS_TOP + index * 10, getWidth() - 10, line.color());
        }
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, JeiRecipes.ListingRecipe recipe, IRecipeSlotsView slots, double mouseX, double mouseY) {
        if (JeiOpenButton.tooltip(tooltip, getWidth(), mouseX, mouseY)) return;
        List<JeiClientState.Payment> payments = recipe.listing().payments();
        for (int row = 0; row < Math.min(PAYMENT_ROWS, payments.size()); row++) {
            JeiClientState.Payment payment = payments.get(row);
            if (!JeiDrawing.antcoins(payment)) continue;
            // The hover box is the 18x18 slot area, shifted one pixel up and left of the slot's
            // drawn position.
            if (!JeiDrawing.inside(mouseX, mouseY, 4, ROW_TOP + row * 19 - 1, 18, 18)) continue;
            JeiClientState.Deal deal = deal(recipe);
            int paid = deal != null && row < deal.prices().size() ? deal.prices().get(row) : payment.amount();
            tooltip.add(JeiDrawing.currency(paid));
            tooltip.add(Component.translatable("jei.antos.payment_option", row + 1));
            return;
        }
        List<JeiDrawing.Line> lines = lines(recipe);
        for (int index = 0; index < lines.size(); index++) {
            // Each status line's hover band is 10 pixels tall, matching the spacing draw uses; the
            // second line's band covers y 86 to 96.
            if (JeiDrawing.inside(mouseX, mouseY, 4, STATUS_TOP + index * 10 - 1, getWidth() - 8, 10)) {
                tooltip.addAll(lines.get(index).tooltip());
                return;
            }
        }
    }

    /**
     * Returns null when the recipe was built from an outdated state version, so stale recipes
     * never show deal prices.
     */
    private static JeiClientState.Deal deal(JeiRecipes.ListingRecipe recipe) {
        if (!JeiRecipes.current(recipe.version())) return null;
        return JeiClientState.state().deal(recipe.listing());
    }

    /**
     * Builds status lines in priority order: lock, deal, rotation, limit or stock, then
     * signed-out. Only the first three are kept to fit the space below the outputs. For example, a
     * locked listing with a deal, a rotation and a limit loses its limit and signed-out lines.
     */
    private static List<JeiDrawing.Line> lines(JeiRecipes.ListingRecipe recipe) {
        JeiClientState.Listing listing = recipe.listing();
        JeiClientState.State state = JeiClientState.state();
        boolean current = JeiRecipes.current(recipe.version());
        List<JeiDrawing.Line> lines = new ArrayList<>();
        if (current && state.listingLocked(listing)) {
            lines.add(new JeiDrawing.Line(
                    Component.translatable("jei.antos.locked_by", JeiDrawing.firstRequirement(listing.unlock())),
                    Ui.ERROR,
                    JeiDrawing.requirements(listing.unlock())));
        }
        JeiClientState.Deal deal = current ? state.deal(listing) : null;
        if (deal != null) {
            List<Component> rows = new ArrayList<>();
            if (deal.remaining() > 0) rows.add(Component.translatable("jei.antos.deal.remaining", JeiDrawing.number(deal.remaining())));
            // The remaining time is measured against the wall clock on every call, and draw calls
            // this each time it paints, so the countdown keeps moving.
            if (deal.endsAt() > 0L) rows.add(Component.translatable("jei.antos.deal.ends", JeiDrawing.duration(deal.endsAt() - System.currentTimeMillis())));
            Component label = deal.label().isBlank()
                    ? Component.translatable("jei.antos.deal.default")
                    : Component.translatable(deal.label());
            lines.add(new JeiDrawing.Line(Component.translatable("jei.antos.deal", label, deal.discount()), Ui.ACCENT, rows));
        }
        if (listing.rotating()) {
            // Without current state, a rotating listing is always reported as in rotation.
            boolean out = current && state.listingUnavailable(listing);
            lines.add(new JeiDrawing.Line(
                    Component.translatable(out ? "jei.antos.not_in_rotation" : "jei.antos.in_rotation"),
                    out ? Ui.TEXT_DIM : Ui.TEXT,
                    List.of(Component.translatable("jei.antos.rotation.tooltip"))));
        }
        // A purchase limit takes precedence, so stock is shown only when there is no limit.
        if (listing.limit() > 0) {
            lines.add(new JeiDrawing.Line(JeiDrawing.limit(listing.limit(), listing.limitReset()), Ui.TEXT, List.of()));
        } else if (listing.stock() > 0) {
            lines.add(new JeiDrawing.Line(Component.translatable("jei.antos.stock", JeiDrawing.number(listing.stock())), Ui.TEXT, List.of()));
        }
        if (current && !state.account()) {
            lines.add(new JeiDrawing.Line(
                    Component.translatable("jei.antos.signed_out"),
                    Ui.TEXT_MUTED,
                    List.of(Component.translatable("jei.antos.signed_out.tooltip"))));
        }
        return lines.size() > 3 ? lines.subList(0, 3) : lines;
    }
}
