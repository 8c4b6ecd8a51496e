/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A full-window GUI in GUI pixels. The game (here the runner, through Gui.setScreen) calls init with the
 * size, then each frame extractRenderState, and hands it input; the handlers return true when used.
 */
public abstract class Screen {
    private final Component title;
    public int width;
    public int height;
    protected Font font;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Sets the size and font, then runs init(); called again when the window size changes. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** Escape (41) closes the screen. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 41) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    public void onClose() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** The focused child widget; screens here hold no child widgets. */
    public EditBox getFocused() {
        return null;
    }

    /** A tooltip box of these lines beside the mouse, above all drawn so far; nothing when there are none. */
    protected void drawTooltip(GuiGraphicsExtractor graphics, List<Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int boxWidth = lines.stream().mapToInt(font::width).max().orElse(0);
        int boxX = Math.min(mouseX + 12, width - boxWidth - 4);
        int boxY = Math.max(4, mouseY - 12);
        graphics.nextStratum();
        graphics.fill(boxX - 3, boxY - 3, boxX + boxWidth + 3, boxY + lines.size() * 10 + 1, 0xF0100010);
        for (int line = 0; line < lines.size(); line++) {
            graphics.text(font, lines.get(line), boxX, boxY + line * 10, 0xFFFFFFFF, true);
        }
    }

    /** The stack's name, then the lines ItemTooltipCallback's listeners add. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        return lines;
    }
}
