/* Stand-in for JEI written for this project from its callers; not the real library. */
package mezz.jei.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.inputs.IJeiGuiEventListener;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Shows one recipe at a time, centred, with the category's icon and title above it, its catalysts
 * to the left and a page counter. Left and Right (or clicking the arrows) turn pages; closing (Escape)
 * goes back to the screen it was opened from.
 */
public final class RecipesScreen extends Screen implements IRecipesGui {
    private static final int BACKGROUND = 0xFFC6C6C6;
    private static final int TEXT = 0xFF404040;
    private static final int KEY_RIGHT = 79;
    private static final int KEY_LEFT = 80;
    private final JeiRuntime runtime;
    /**
     * Each page holds a single recipe, whereas JEI's recipe screen fits as many recipes of one
     * category onto a page as its size allows.
     */
    private final List<Page<?>> pages = new ArrayList<>();
    private int index;
    private Screen parent;

    RecipesScreen(JeiRuntime runtime) {
        super(Component.literal("Recipes"));
        this.runtime = runtime;
    }

    @Override
    public void show(IFocus<?> focus) {
        open(runtime.getRecipeManager().pages(List.of(focus)));
    }

    /** Opens the visible recipes of one category; false when it has none or does not exist. */
    public boolean showCategory(Identifier type) {
        return runtime.categories().stream().filter(category -> category.getRecipeType().getUid().equals(type)).findFirst()
                .map(category -> open(runtime.getRecipeManager().pages(category, List.of()))).orElse(false);
    }

    @Override
    public Optional<Screen> getParentScreen() {
        return Optional.ofNullable(parent);
    }

    private boolean open(Collection<Page<?>> found) {
        if (found.isEmpty()) return false;
        pages.clear();
        pages.addAll(found);
        index = 0;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() != this) {
            parent = minecraft.gui.screen();
            minecraft.gui.setScreen(this);
        }
        return true;
    }

    private void turn(int step) {
        if (!pages.isEmpty()) index = Math.floorMod(index + step, pages.size());
    }

    private int left() {
        return (width - pages.get(index).category().getWidth()) / 2;
    }

    private int top() {
        return (height - pages.get(index).category().getHeight()) / 2;
    }

    /**
     * Only the current page's category is drawn here, with no row of category tabs; JEI's recipe
     * screen also shows tabs for switching between the categories that match a focus.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (pages.isEmpty()) return;
        Page<?> page = pages.get(index);
        IRecipeCategory<?> category = page.category();
        int left = left();
        int top = top();
        int right = left + category.getWidth();
        graphics.fill(left - 6, top - 24, right + 6, top + category.getHeight() + 6, BACKGROUND);
        category.getIcon().draw(graphics, left, top - 20);
        graphics.text(font, category.getTitle(), left + 20, top - 16, TEXT, false);
        String counter = (index + 1) + "/" + pages.size();
        graphics.text(font, "<", right - 40, top - 16, TEXT, false);
        graphics.text(font, counter, right - 22 - font.width(counter) / 2, top - 16, TEXT, false);
        graphics.text(font, ">", right - 6, top - 16, TEXT, false);
        List<ItemStack> catalysts = runtime.catalysts(category.getRecipeType().getUid());
        for (int row = 0; row < catalysts.size(); row++) {
            graphics.fill(left - 30, top + row * 18 - 2, left - 10, top + row * 18 + 18, BACKGROUND);
            graphics.item(catalysts.get(row), left - 28, top + row * 18);
        }
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(left, top);
            page.draw(graphics, mouseX - left, mouseY - top);
            for (Layout.Slot slot : page.layout().slots) {
                slot.getDisplayedItemStack().ifPresent(stack -> {
                    graphics.item(stack, slot.x, slot.y);
                    graphics.itemDecorations(font, stack, slot.x, slot.y);
                });
            }
        } finally {
            graphics.pose().popMatrix();
        }
        tooltip(graphics, page, mouseX, mouseY);
    }

    /** Slot tooltips (item lines, then the slot's callbacks) win over the category's own. */
    private void tooltip(GuiGraphicsExtractor graphics, Page<?> page, int mouseX, int mouseY) {
        double x = mouseX - left();
        double y = mouseY - top();
        Tooltip tooltip = new Tooltip();
        Optional<Layout.Slot> hovered = page.layout().slotAt(x, y);
        if (hovered.isPresent()) {
            Layout.Slot slot = hovered.get();
            slot.getDisplayedItemStack().ifPresent(stack -> tooltip.addAll(Screen.getTooltipFromItem(Minecraft.getInstance(), stack)));
            slot.tooltips.forEach(callback -> callback.accept(slot, tooltip));
        } else if (x >= 0 && y >= 0 && x < page.category().getWidth() && y < page.category().getHeight()) {
            page.tooltip(tooltip, x, y);
        }
        drawTooltip(graphics, tooltip.lines, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (pages.isEmpty()) return false;
        int right = left() + pages.get(index).category().getWidth();
        if (hit(event, right - 42, top() - 18, 10, 11)) {
            turn(-1);
            return true;
        }
        if (hit(event, right - 8, top() - 18, 10, 11)) {
            turn(1);
            return true;
        }
        double x = event.x() - left();
        double y = event.y() - top();
        ScreenRectangle point = new ScreenRectangle((int) Math.floor(x), (int) Math.floor(y), 1, 1);
        for (IJeiGuiEventListener listener : pages.get(index).layout().listeners) {
            if (listener.getArea().intersection(point) != null && listener.mouseClicked(x, y, event.button())) return true;
        }
        return false;
    }

    private static boolean hit(MouseButtonEvent event, int x, int y, int width, int height) {
        return event.x() >= x && event.x() < x + width && event.y() >= y && event.y() < y + height;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case KEY_RIGHT -> turn(1);
            case KEY_LEFT -> turn(-1);
            default -> {
                return super.keyPressed(event);
            }
        }
        return true;
    }

    @Override
    public void onClose() {
        Screen back = parent;
        parent = null;
        Minecraft.getInstance().gui.setScreen(back);
    }

    private static final class Tooltip implements ITooltipBuilder {
        private final List<Component> lines = new ArrayList<>();

        @Override
        public void add(Component line) {
            lines.add(line);
        }

        @Override
        public void addAll(Collection<? extends Component> added) {
            lines.addAll(added);
        }
    }
}
