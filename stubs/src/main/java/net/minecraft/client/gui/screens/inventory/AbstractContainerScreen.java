/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * A screen showing a container menu. It draws the player's inventory as the survival inventory lays
 * it out: a 176x166 panel centred in the GUI, its three main rows from 8,84 and the hotbar row at
 * 8,142 inside it, slots 18 pixels apart; the hovered slot's tooltip is drawn above the rest.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    private static final int PANEL = 0xFFC6C6C6;
    private static final int SLOT = 0xFF8B8B8B;
    private static final int FRAME = 0xFF373737;
    private final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        Minecraft minecraft = Minecraft.getInstance();
        Inventory inventory = minecraft.player.getInventory();
        int left = (width - 176) / 2, top = (height - 166) / 2;
        graphics.fill(left, top, left + 176, top + 166, PANEL);
        ItemStack hovered = ItemStack.EMPTY;
        for (int slot = 0; slot < 36; slot++) {
            int x = left + 8 + slot % 9 * 18;
            int y = top + (slot < 9 ? 142 : 66 + slot / 9 * 18);
            ItemStack stack = inventory.getItem(slot);
            graphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT);
            graphics.outline(x - 1, y - 1, 18, 18, FRAME);
            graphics.item(stack, x, y);
            graphics.itemDecorations(font, stack, x, y);
            if (mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17) hovered = stack;
        }
        if (!hovered.isEmpty()) drawTooltip(graphics, getTooltipFromItem(minecraft, hovered), mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
