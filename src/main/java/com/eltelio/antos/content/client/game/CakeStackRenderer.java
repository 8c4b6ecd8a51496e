/*
 * Draws the cake-stack game into a given screen rectangle from state handed over each frame. The
 * game works in a fixed logical field FIELD_WIDTH units wide; sx and span scale those units to the
 * actual pixel width. render paints the header with score, best and tint, then the tower with a
 * camera offset, the moving slab, any falling offcut, and either the game-over box or a hint line.
 * drawCake gives every layer its sponge, icing, shadow and berries.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public final class CakeStackRenderer {
    public static final int FIELD_WIDTH = 214;
    /**
     * Colours cycle by layer index modulo five, so the same tower height always gets the same
     * colours.
     */
    private static final int[] SPONGE = {Ui.CAKE_SPONGE_1, Ui.CAKE_SPONGE_2, Ui.CAKE_SPONGE_3, Ui.CAKE_SPONGE_4, Ui.CAKE_SPONGE_5};
    private static final int[] ICING = {Ui.CAKE_ICING_1, Ui.CAKE_ICING_2, Ui.CAKE_ICING_3, Ui.CAKE_ICING_4, Ui.CAKE_ICING_5};

    private CakeStackRenderer() {
    }

    public static void render(
            ThemedGraphics g,
            Font font,
            int x,
            int y,
            int width,
            int height,
            List<Layer> layers,
            int movingX,
            int movingWidth,
            int score,
            int best,
            int streak,
            boolean gameOver,
            boolean greenTint,
            int ticks,
            int offcutX,
            int offcutWidth,
            int offcutTicks,
            int perfectPulseTicks
    ) {
        int right = x + width - 1;
        // The bottom 15 pixels hold the hint line; the field runs from fieldTop down to this
        // baseline.
        int bottom = y + height - 15;
        int fieldTop = y + 25;
        int fieldHeight = Math.max(20, bottom - fieldTop);
        g.fill(x, y, right, y + height, Ui.GAME_FILL);
        outline(g, x, y, width - 1, height - 1, Ui.GAME_OUTLINE);

        String scoreText = tr("computer.antos.cake_stack.score", score);
        int scoreWidth = font.width(scoreText);
        // The title's room is the panel width minus the score text and margins, so a long
        // translation is cut with an ellipsis instead of running into the score.
        g.drawString(font, fit(font, tr("computer.antos.cake_stack.title"), width - scoreWidth - 21),
                x + 7, y + 4, Ui.TEXT_STRONG, false);
        g.drawString(font, scoreText, right - scoreWidth - 7, y + 4, Ui.TEXT, false);
        String tintText = tr(greenTint ? "computer.antos.cake_stack.tint_on" : "computer.antos.cake_stack.tint_off");
        int tintWidth = font.width(tintText);
        g.drawString(font, fit(font, tr("computer.antos.cake_stack.best", best), width - tintWidth - 21),
                x + 7, y + 15, Ui.TEXT_MUTED, false);
        g.drawString(font, tintText, right - tintWidth - 7, y + 15,
                greenTint ? Ui.ACCENT : Ui.TEXT_MUTED, false);
        g.fill(x + 7, y + 23, right - 7, y + 24, Ui.LINE);

        g.fill(x + 9, bottom + 1, right - 9, bottom + 2,
                Ui.mix(Ui.GAME_OUTLINE, Ui.BACKGROUND, 0.25F));
        // Scroll the tower down once it grows taller than the field.
        int towerHeight = (layers.size() + 1) * 10;
        // The camera shift keeps the slab plus 12 pixels of headroom inside the field. Example:
        // fieldHeight 100 with 12 layers gives towerHeight 130, camera 42, so baseY sits 42 below
        // bottom and the lowest rows are culled by visible.
        int camera = Math.max(0, towerHeight - fieldHeight + 12);
        int baseY = bottom + camera;
        for (int i = 0; i < layers.size(); i++) {
            int layerY = baseY - (i + 1) * 10;
            if (visible(layerY, fieldTop, bottom)) {
                Layer layer = layers.get(i);
                drawCake(g, sx(x, width, layer.x()), layerY, span(width, layer.x(), layer.width()), i, greenTint, false);
            }
        }
        int movingY = baseY - (layers.size() + 1) * 10;
        if (!gameOver) {
            if (visible(movingY, fieldTop, bottom)) {
                drawCake(g, sx(x, width, movingX), movingY,
                        span(width, movingX, movingWidth), layers.size(), greenTint, true);
            }
            // The guide line sits just under the moving slab, clamped so it never drops below
            // bottom - 4.
            int markerY = Math.min(bottom - 4, movingY + 11);
            if (markerY >= fieldTop) {
                g.fill(x + 8, markerY, x + width - 8, markerY + 1,
                        Ui.alpha(Ui.TEXT_MUTED, 0x88));
            }
        }
        if (offcutTicks > 0 && offcutWidth > 0) {
            // A trimmed piece starts at the row of the layer just added (index size - 1); after a
            // miss nothing was added, so it starts at the slab's own row.
            int startY = gameOver ? movingY : baseY - layers.size() * 10;
            // Quadratic fall, so the piece accelerates: 10 ticks left gives 0, 9 gives 0 (1/3
            // floors), 5 gives 8, and 1 gives 27 pixels.
            int fall = (10 - offcutTicks) * (10 - offcutTicks) / 3;
            int offY = startY + fall;
            if (offY >= fieldTop && offY + 8 <= bottom) {
                int ox = sx(x, width, offcutX);
                int ow = span(width, offcutX, offcutWidth);
                // Matches the colour the piece had: the newly placed layer's index, or the
                // unplaced slab's index after a miss.
                int layer = gameOver ? layers.size() : layers.size() - 1;
                g.fill(ox, offY + 2, ox + ow, offY + 8, sponge(layer, greenTint));
                g.fill(ox, offY + 1, ox + ow, offY + 3, icing(layer, greenTint));
            }
        }
        if (gameOver) {
            // The box is at most 150 wide, shrinks with narrow panels, and never goes below 20.
            int boxWidth = Math.max(20, Math.min(width - 24, 150));
            int boxX = x + (width - boxWidth) / 2;
            int boxY = Math.max(y + 2, y + height / 2 - 15);
            g.fill(boxX, boxY, boxX + boxWidth, boxY + 30,
                    Ui.alpha(Ui.BACKGROUND, 0xe8));
            outline(g, boxX, boxY, boxWidth, 30, Ui.ERROR);
            g.drawCenteredString(font, fit(font, tr("computer.antos.cake_stack.collapsed"), boxWidth - 8),
                    x + width / 2, boxY + 5, Ui.ERROR);
            g.drawCenteredString(font, fit(font, tr("computer.antos.cake_stack.restart"), boxWidth - 8),
                    x + width / 2, boxY + 17, Ui.TEXT_BRIGHT);
        } else {
            // The perfect flash takes priority over the streak count, which shows only from a
            // streak of 2.
            String hint = perfectPulseTicks > 0
                    ? tr("computer.antos.cake_stack.perfect")
                    : (streak >= 2
                    ? tr("computer.antos.cake_stack.streak", streak)
                    : tr("computer.antos.cake_stack.hint"));
            int hintColor = perfectPulseTicks > 0 ? Ui.CAKE_CREAM
                    : (streak >= 2 ? Ui.ACCENT : Ui.TEXT_MUTED);
            g.drawCenteredString(font, fit(font, hint, width - 14), x + width / 2,
                    y + height - 11, hintColor);
        }

        // The sparkle shows for 18 of every 36 ticks; the floorMod products move it around the
        // field, and Math.max(1, ...) avoids a modulo by zero in tiny panels.
        if ((ticks % 36) < 18 && !gameOver) {
            int glintX = x + 12 + Math.floorMod(ticks * 13, Math.max(1, width - 24));
            int glintY = fieldTop + 3 + Math.floorMod(ticks * 7, Math.max(1, fieldHeight - 12));
            g.fill(glintX, glintY, glintX + 1, glintY + 1,
                    Ui.alpha(Ui.TEXT_BRIGHT, 0x66));
        }
    }

    private static boolean visible(int layerY, int fieldTop, int bottom) {
        // A row reaches from one pixel above layerY (the berries) to layerY + 10 (the shadow), and
        // it is drawn only if all of that fits in the field.
        return layerY - 1 >= fieldTop && layerY + 10 <= bottom + 1;
    }

    private static int sx(int x, int width, int value) {
        return x + value * width / FIELD_WIDTH;
    }

    private static int span(int width, int value, int size) {
        // The width is the difference of the two scaled edges, not size scaled alone, so adjacent
        // layers share pixel edges without rounding gaps; it is at least 1. Example at width 107:
        // x 43 maps to 21, and 43 + 128 maps to 85, giving 64.
        return Math.max(1, (value + size) * width / FIELD_WIDTH - value * width / FIELD_WIDTH);
    }

    private static String tr(String key, Object... args) {
        // Resolves the translation key with the client's current language into a plain string.
        return Component.translatable(key, args).getString();
    }

    private static String fit(Font font, String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // When even the ellipsis does not fit, returns an empty string rather than a bare
        // ellipsis.
        if (width <= font.width("...")) {
            return "";
        }
        return font.plainSubstrByWidth(
                text,
                width - font.width("...")
        ) + "...";
    }

    private static void outline(
            ThemedGraphics g,
            int x,
            int y,
            int width,
            int height,
            int color
    ) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // The outline is one pixel thick and lies inside the x..x+width, y..y+height box.
        g.fill(x, y, x + width, y + 1, color);
        g.fill(x, y + height - 1, x + width, y + height, color);
        g.fill(x, y, x + 1, y + height, color);
        g.fill(x + width - 1, y, x + width, y + height, color);
    }

    /** The layer's sponge colour, blended toward green when the tint is on. */
    private static int sponge(int layer, boolean greenTint) {
        int sponge = SPONGE[layer % SPONGE.length];
        return greenTint ? Ui.mix(sponge, Ui.CAKE_GREEN_SPONGE, 0.62F) : sponge;
    }

    /** The layer's icing colour, blended toward green when the tint is on. */
    private static int icing(int layer, boolean greenTint) {
        int icing = ICING[layer % ICING.length];
        return greenTint ? Ui.mix(icing, Ui.CAKE_GREEN_ICING, 0.78F) : icing;
    }

    private static void drawCake(
            ThemedGraphics g,
            int x,
            int y,
            int width,
            int layer,
            boolean greenTint,
            boolean moving
    ) {
        if (width <= 0) {
            return;
        }
        int sponge = sponge(layer, greenTint);
        int icing = icing(layer, greenTint);
        // The body is 9 pixels tall, plus a 2-pixel shadow offset down and right, which is why
        // rows are spaced 10 apart.
        int height = 9;
        g.fill(x + 1, y + 2, x + width + 1, y + height + 2,
                Ui.alpha(Ui.BACKGROUND, 0xa0));
        g.fill(x, y + 2, x + width, y + height, Ui.mix(sponge, Ui.CAKE_CRUST, 0.16F));
        g.fill(x + 1, y + 3, x + width - 1, y + 6, sponge);
        g.fill(x + 1, y + 6, x + width - 1, y + 7, Ui.mix(sponge, Ui.CAKE_SHADE, 0.18F));
        g.fill(x, y + 1, x + width, y + 3, icing);
        if (width > 5) {
            g.fill(x + 2, y, x + width - 2, y + 2, Ui.mix(icing, Ui.TEXT_BRIGHT, 0.28F));
        }

        // Slabs 14 to 21 wide get no berries, because width / 22 is 0; each further 22 pixels adds
        // one, up to five at 110. The berries sit evenly at (i + 1) / (count + 1) of the width.
        int berryCount = width >= 14 ? Math.min(5, width / 22) : 0;
        for (int i = 0; i < berryCount; i++) {
            int berryX = x + (i + 1) * width / (berryCount + 1);
            g.fill(berryX, y - 1, berryX + 2, y + 1, Ui.CAKE_CREAM);
            g.fill(berryX, y - 1, berryX + 1, y, greenTint ? Ui.CAKE_GREEN_ICING : Ui.CAKE_BERRY);
        }
        if (moving) {
            // Only the moving slab gets the bright frame, one pixel outside its body.
            outline(g, x - 1, y - 1, width + 2, height + 1, Ui.alpha(Ui.TEXT_BRIGHT, 0xb0));
        }
    }

    /**
     * Holds a placed layer's left edge and width in field units, not pixels.
     */
    public record Layer(int x, int width) {
    }
}
