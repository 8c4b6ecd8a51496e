/*
 * Supplies the icon for each game, either as a texture, item, sprite or layered items, or as a
 * custom painter that draws on a 12-by-12 grid of square units. Each custom painter scales that
 * grid by a whole-number unit, centres it in the given square and fills rectangles through cell.
 * While the icon is hovered, the painter uses the tick count to animate it. program maps a program
 * type string to one of the shared icons.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.api.client.game.GameIcon;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;

import net.minecraft.resources.Identifier;

public final class GameIcons {
    public static final GameIcon BLOCKLE = GameIcon.custom(GameIcons::blockle);
    public static final GameIcon CHESS = GameIcon.texture(
            Identifier.fromNamespaceAndPath("antos", "textures/gui/chess/white_knight.png"), 16, 16);
    public static final GameIcon MINESWEEPER = GameIcon.custom(GameIcons::minesweeper);
    public static final GameIcon CAKE_STACK = GameIcon.item(Identifier.withDefaultNamespace("cake"));
    public static final GameIcon NETHER_BREAKOUT = GameIcon.layered(
            GameIcon.item(Identifier.withDefaultNamespace("nether_gold_ore")),
            GameIcon.item(Identifier.withDefaultNamespace("fire_charge")));
    public static final GameIcon FLIPTRIS = GameIcon.custom(GameIcons::fliptris);
    public static final GameIcon QUIZ = GameIcon.item(Identifier.withDefaultNamespace("writable_book"));
    public static final GameIcon ADVENTURE = GameIcon.item(Identifier.withDefaultNamespace("compass"));
    public static final GameIcon PROGRAM = GameIcon.sprite(
            Identifier.fromNamespaceAndPath("antos", "textures/gui/desktop/terminal.png"));

    /**
     * Side length, in units, of the grid every custom painter draws on.
     */
    private static final int GRID = 12;
    /**
     * Each entry covers a 2-by-2-unit square of the grid; 0 is empty and any other value n is
     * painted with pieceColor(n - 1).
     */
    private static final int[][] FLIPTRIS_BOARD = {
            {0, 0, 1, 1, 1, 0},
            {0, 0, 0, 1, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 4},
            {2, 2, 0, 3, 3, 4},
            {2, 2, 3, 3, 5, 4}
    };

    private GameIcons() {
    }

    public static GameIcon program(String type) {
        // Unknown types fall back to PROGRAM, and that includes the empty string; a null type
        // makes the string switch throw NullPointerException.
        return switch (type) {
            case "quiz" -> QUIZ;
            case "adventure" -> ADVENTURE;
            default -> PROGRAM;
        };
    }

    private static void blockle(ThemedGraphics g, int x, int y, int size, int ticks, boolean hovered) {
        int unit = unit(size);
        // Centres the grid: with size 30 the unit is 2, the grid spans 24 pixels and left is x +
        // 3; below size 12 the offset goes negative and the grid overhangs the box.
        int left = x + (size - GRID * unit) / 2;
        int top = y + (size - GRID * unit) / 2;
        int[][] rows = {
                {Ui.GAME_ABSENT, Ui.GAME_PRESENT, Ui.GAME_ABSENT},
                {Ui.GAME_PRESENT, Ui.GAME_CORRECT, Ui.GAME_ABSENT},
                {Ui.GAME_CORRECT, Ui.GAME_CORRECT, Ui.GAME_CORRECT}
        };
        // While hovered, ticks / 4 % 5 cycles from 0 to 4 and is clamped to 3, so the bottom row
        // fills one cell every 4 ticks and then stays full for 8 ticks before restarting; ticks 6
        // gives 1 revealed cell.
        int revealed = hovered ? Math.min(3, ticks / 4 % 5) : 3;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Only the bottom row is ever hidden; its unrevealed cells take the surface
                // colour.
                int color = row >= 2 && column >= revealed ? Ui.SURFACE : rows[row][column];
                // Cells start at units 1, 5 and 9 with size 3, which leaves 1-unit gaps and ends
                // exactly at the grid edge.
                cell(g, left, top, unit, column * 4 + 1, row * 4 + 1, 3, 3, color);
            }
        }
    }

    private static void minesweeper(ThemedGraphics g, int x, int y, int size, int ticks, boolean hovered) {
        int unit = unit(size);
        int left = x + (size - GRID * unit) / 2;
        int top = y + (size - GRID * unit) / 2;
        // The shade is drawn first, then the 11-unit light square, then the 10-unit face offset by
        // 1, which leaves a light edge on the top and left and a shade edge on the right and
        // bottom.
        cell(g, left, top, unit, 0, 0, 12, 12, Ui.MINE_HIDDEN_SHADE);
        cell(g, left, top, unit, 0, 0, 11, 11, Ui.MINE_HIDDEN_LIGHT);
        cell(g, left, top, unit, 1, 1, 10, 10, hovered ? Ui.SELECTION : Ui.MINE_HIDDEN);
        // Alternates every 6 ticks while hovered and lowers the flag by one unit.
        int wave = hovered && ticks / 6 % 2 == 0 ? 1 : 0;
        cell(g, left, top, unit, 6, 2, 1, 7, Ui.TEXT);
        cell(g, left, top, unit, 4, 9, 5, 1, Ui.TEXT);
        // The three rows of widths 3, 2 and 1 all end at the pole column and form a triangular
        // flag beside it.
        cell(g, left, top, unit, 3, 2 + wave, 3, 1, Ui.ACCENT);
        cell(g, left, top, unit, 4, 3 + wave, 2, 1, Ui.ACCENT);
        cell(g, left, top, unit, 5, 4 + wave, 1, 1, Ui.ACCENT);
    }

    private static void fliptris(ThemedGraphics g, int x, int y, int size, int ticks, boolean hovered) {
        int unit = unit(size);
        int left = x + (size - GRID * unit) / 2;
        int top = y + (size - GRID * unit) / 2;
        cell(g, left, top, unit, 0, 0, 12, 12, Ui.SURFACE_SUNKEN);
        // While hovered, the board shows mirrored top to bottom for 10 ticks and then normal for
        // 10.
        boolean flipped = hovered && ticks / 10 % 2 == 1;
        for (int row = 0; row < FLIPTRIS_BOARD.length; row++) {
            for (int column = 0; column < FLIPTRIS_BOARD[0].length; column++) {
                // A flip only changes which source row is read, so the drawn positions stay on the
                // same grid.
                int piece = FLIPTRIS_BOARD[flipped ? FLIPTRIS_BOARD.length - 1 - row : row][column];
                if (piece == 0) continue;
                int px = left + column * 2 * unit;
                int py = top + row * 2 * unit;
                // At unit 1 the cells touch; at larger units each cell drops one pixel on the
                // right and bottom, which leaves a seam between cells.
                int inset = unit > 1 ? 1 : 0;
                g.fill(px, py, px + 2 * unit - inset, py + 2 * unit - inset, pieceColor(piece - 1));
            }
        }
    }

    private static int pieceColor(int type) {
        return switch (type) {
            case 0 -> Ui.ACCENT;
            case 1 -> Ui.mix(Ui.ACCENT, Ui.TEXT_BRIGHT, 0.30F);
            case 2 -> Ui.mix(Ui.ACCENT, Ui.TEXT_STRONG, 0.38F);
            case 3 -> Ui.mix(Ui.ACCENT, Ui.BOARD_SELECTED, 0.45F);
            // Type 4, which is board value 5, lands here, as does any other value outside 0 to 3.
            default -> Ui.mix(Ui.TEXT_STRONG, Ui.ACCENT, 0.24F);
        };
    }

    private static int unit(int size) {
        // Never below 1, so sizes under 12 still draw at one pixel per unit.
        return Math.max(1, size / GRID);
    }

    private static void cell(ThemedGraphics g, int left, int top, int unit,
                             int x, int y, int w, int h, int color) {
        // Positions and sizes arrive in units and are multiplied out here; for unit 2, x 1 and w 3
        // fill pixels left+2 to left+8.
        g.fill(left + x * unit, top + y * unit, left + (x + w) * unit, top + (y + h) * unit, color);
    }
}
