/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.inputs.IJeiGuiEventListener;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

/** What a category built for one recipe: its slots and its clickable extras. */
final class Layout implements IRecipeLayoutBuilder, IRecipeSlotsView, IRecipeExtrasBuilder {
    final List<Slot> slots = new ArrayList<>();
    final List<IJeiGuiEventListener> listeners = new ArrayList<>();

    @Override
    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        Slot slot = new Slot(role, x, y);
        slots.add(slot);
        return slot;
    }

    @Override
    public List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
        return slots.stream().filter(slot -> slot.role == role).<IRecipeSlotView>map(slot -> slot).toList();
    }

    @Override
    public void addGuiEventListener(IJeiGuiEventListener listener) {
        listeners.add(listener);
    }

    /** True when a slot of the focus role holds the focus item. */
    boolean matches(IFocus<?> focus) {
        return focus.getValue() instanceof ItemStack wanted && slots.stream().anyMatch(slot -> slot.role == focus.getRole()
                && slot.stacks.stream().anyMatch(stack -> !stack.isEmpty() && stack.getItem() == wanted.getItem()));
    }

    /** The slot whose 16x16 item square holds the point, in recipe coordinates. */
    Optional<Slot> slotAt(double x, double y) {
        return slots.stream().filter(slot -> x >= slot.x && x < slot.x + 16 && y >= slot.y && y < slot.y + 16).findFirst();
    }

    static final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        final RecipeIngredientRole role;
        final int x;
        final int y;
        private final List<ItemStack> stacks = new ArrayList<>();
        final List<BiConsumer<IRecipeSlotView, ITooltipBuilder>> tooltips = new ArrayList<>();

        private Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> added) {
            stacks.addAll(added);
            return this;
        }

        @Override
        public IRecipeSlotBuilder add(ItemStack stack) {
            stacks.add(stack);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addRichTooltipCallback(BiConsumer<IRecipeSlotView, ITooltipBuilder> callback) {
            tooltips.add(callback);
            return this;
        }

        /** The first non-empty stack; slots with several stacks do not cycle here. */
        @Override
        public Optional<ItemStack> getDisplayedItemStack() {
            return stacks.stream().filter(stack -> !stack.isEmpty()).findFirst();
        }
    }
}
