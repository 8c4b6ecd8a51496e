/*
 * Draws and handles a small open button in the top-right of a recipe layout; a left click opens an
 * ArchiveLookup target. The static helpers draw the button, hit-test it and add its tooltip from
 * nothing but the recipe width and mouse position. An instance carries the click area and the
 * target for JEI's input handling. Both derive x from left(), so the painted box and the clickable
 * area stay aligned.
 */
package com.eltelio.antos.compat.jei;

import com.eltelio.antos.content.client.ArchiveLookup;
import com.eltelio.antos.content.client.palette.Ui;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.inputs.IJeiGuiEventListener;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

final class JeiOpenButton implements IJeiGuiEventListener {
    static final int WIDTH = 30;
    static final int HEIGHT = 11;

    private final ScreenRectangle area;
    private final ArchiveLookup.Target target;

    JeiOpenButton(int recipeWidth, ArchiveLookup.Target target) {
        this.area = new ScreenRectangle(left(recipeWidth), 3, WIDTH, HEIGHT);
        this.target = target;
    }

    /**
     * The button sits 3 px inside the right edge, so a 170-wide recipe puts it at x 137.
     */
    static int left(int recipeWidth) {
        return recipeWidth - WIDTH - 3;
    }

    /**
     * Space for a title is 10 px narrower than left(), leaving a gap before the button; a width of
     * 170 gives 127.
     */
    static int titleWidth(int recipeWidth) {
        return recipeWidth - WIDTH - 13;
    }

    /**
     * The fill runs from y 3 to 14, which is the HEIGHT of 11, and the label is centred across
     * WIDTH.
     */
    static void draw(GuiGraphicsExtractor g, int recipeWidth, double mouseX, double mouseY) {
        int x = left(recipeWidth);
        boolean hovered = over(recipeWidth, mouseX, mouseY);
        g.fill(x, 3, x + WIDTH, 14, hovered ? Ui.HOVER : Ui.SURFACE);
        g.outline(x, 3, WIDTH, HEIGHT, hovered ? Ui.ACCENT : Ui.LINE);
        String label = Component.translatable("jei.antos.open").getString();
        g.text(JeiDrawing.font(),
                label,
                x + (WIDTH - JeiDrawing.font().width(label)) / 2,
                5,
                hovered ? Ui.ACCENT : Ui.TEXT,
                false);
    }

    static boolean over(int recipeWidth, double mouseX, double mouseY) {
        return JeiDrawing.inside(mouseX, mouseY, left(recipeWidth), 3, WIDTH, HEIGHT);
    }

    static boolean tooltip(ITooltipBuilder tooltip, int recipeWidth, double mouseX, double mouseY) {
        if (!over(recipeWidth, mouseX, mouseY)) {
            return false;
        }
        tooltip.add(Component.translatable("jei.antos.open.tooltip"));
        return true;
    }

    @Override
    public ScreenRectangle getArea() {
        return area;
    }

    /**
     * Only button 0 opens the target and consumes the click; other buttons return false.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        ArchiveLookup.openTarget(target);
        return true;
    }
}
