/*
 * Runs a Minesweeper game inside a computer screen: a menu to pick a board size, then a board with
 * a side panel showing mines left, time and actions. Rendering reads the shared grids mines,
 * revealed, flagged and adjacent, and input changes them through start, reveal, chord and finish.
 * start only resets the grids; mines are placed on the first reveal so that the first click and
 * its neighbours are always safe. A win marks all mines as flagged and claims the daily reward for
 * the current mode.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.api.client.game.ComputerGame;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** Minesweeper with first-click safety, flags, chording and daily rewards. */
public final class MinesweeperSession implements ComputerGame.Session {
    /**
     * Each mode fixes board width, height and mine count; for example SMALL gives 9 × 9 = 81
     * cells, of which 71 are safe.
     */
    enum Mode {
        SMALL("small", 9, 9, 10),
        LARGE("large", 16, 10, 25);

        final String id;
        final int columns;
        final int rows;
        final int mines;

        Mode(String id, int columns, int rows, int mines) {
            this.id = id;
            this.columns = columns;
            this.rows = rows;
            this.mines = mines;
        }

        /**
         * Builds the key used for daily rewards, for example "minesweeper_small".
         */
        String rewardMode() {
            return "minesweeper_" + id;
        }
    }

    private static final int PAD = 8;
    private static final int PANEL_MIN = 104;
    private static final int PANEL_GAP = 10;

    private final GameButtons buttons = new GameButtons();
    private final GameRewardTracker rewards = new GameRewardTracker();
    private final Random random = new Random();

    /**
     * Null means the mode menu is shown; the grids below are only read while a mode is set.
     */
    private Mode mode;
    private boolean[][] mines;
    private boolean[][] revealed;
    private boolean[][] flagged;
    private int[][] adjacent;
    /**
     * Becomes true on the first reveal after start, when mines are placed and the timer starts.
     */
    private boolean generated;
    private boolean over;
    private boolean won;
    /**
     * -1 means no mine has exploded; otherwise this holds the cell whose revealed mine ended the
     * game.
     */
    private int explodedX = -1;
    private int explodedY = -1;
    /**
     * Counts revealed non-mine cells; the game is won once it reaches columns × rows − mines.
     */
    private int revealedSafe;
    private long startedAt;
    private long finishedAt;
    /**
     * The pixel size of a cell, recomputed on every board render; mouseClicked reads it, so clicks
     * use the size from the last frame.
     */
    private int cell = 16;

    @Override
    public void tick() {
        rewards.tick();
    }

    @Override
    public void render(ThemedGraphics graphics, Font font, int x, int y, int width, int height) {
        // Mouse -1, -1 gives floorDiv(-2, cell) = -1 for both axes, which matches no cell, so
        // nothing is hovered.
        render(graphics, font, x, y, width, height, -1, -1);
    }

    @Override
    public void render(ThemedGraphics graphics, Font font, int x, int y, int width, int height, int mouseX, int mouseY) {
        // Buttons are laid out again on every frame, starting from the area origin, before the
        // menu or panel adds its rows.
        buttons.begin(x, y);
        if (mode == null) {
            renderMenu(graphics, font, x, y, width, mouseX, mouseY);
        } else {
            renderBoard(graphics, font, x, y, width, height, mouseX, mouseY);
        }
        rewards.render(graphics, font, x, y, width, height);
    }

    private void renderMenu(ThemedGraphics graphics, Font font, int x, int y, int width, int mouseX, int mouseY) {
        graphics.drawString(font, GameButtons.trim(font, Component.translatable("computer.antos.minesweeper.pick"),
                width - PAD), x, y, Ui.TEXT, false);
        int top = y + 16;
        // Each mode gets one 36-pixel row showing its size and daily bonus; choosing it calls
        // start.
        for (Mode option : Mode.values()) {
            buttons.row(graphics, font, x, top, width - PAD,
                    Component.translatable("computer.antos.minesweeper.mode." + option.id),
                    Component.translatable("computer.antos.minesweeper.size", option.columns, option.rows, option.mines),
                    GameRewardTracker.dailyBonus(option.rewardMode()), mouseX, mouseY, () -> start(option));
            top += 36;
        }
    }

    private void renderBoard(ThemedGraphics graphics, Font font, int x, int y, int width, int height,
                             int mouseX, int mouseY) {
        // The cell size is the largest that fits both the height and the width left after the
        // panel, clamped to 10–18. For example, a 320 × 170 area gives SMALL min(168/9, 204/9) =
        // 18 and LARGE min(168/10, 204/16) = 12.
        cell = Math.max(10, Math.min(18, Math.min((height - 2) / mode.rows,
                (width - 2 - PANEL_GAP - PANEL_MIN) / mode.columns)));
        int boardWidth = mode.columns * cell;
        int boardHeight = mode.rows * cell;
        // Subtracting 1 skips the outline pixel, matching the x + 1 offset that cells are drawn
        // at; floorDiv keeps positions left of or above the board negative.
        int hoverColumn = Math.floorDiv(mouseX - 1, cell);
        int hoverRow = Math.floorDiv(mouseY - 1, cell);

        for (int column = 0; column < mode.columns; column++) {
            for (int row = 0; row < mode.rows; row++) {
                drawCell(graphics, font, column, row, x + 1 + column * cell, y + 1 + row * cell,
                        !over && column == hoverColumn && row == hoverRow);
            }
        }
        graphics.renderOutline(x, y, boardWidth + 2, boardHeight + 2, Ui.GAME_OUTLINE);

        // The panel starts after the board, its 2-pixel outline and the gap, and fills the
        // remaining width.
        int panelX = x + boardWidth + 2 + PANEL_GAP;
        renderPanel(graphics, font, panelX, y, x + width - panelX, boardHeight + 2, mouseX, mouseY);
    }

    private void renderPanel(ThemedGraphics graphics, Font font, int x, int y, int width, int height,
                             int mouseX, int mouseY) {
        GameButtons.panel(graphics, x, y, width, height, false);
        int inner = width - PAD * 2;
        graphics.drawString(font, GameButtons.trim(font,
                Component.translatable("computer.antos.minesweeper.mode." + mode.id), inner),
                x + PAD, y + PAD, Ui.TEXT_STRONG, false);
        graphics.fill(x + PAD, y + PAD + 13, x + width - PAD, y + PAD + 14, Ui.GAME_OUTLINE);

        // The flag count is rescanned every frame because nothing keeps a running total.
        int flags = 0;
        for (int column = 0; column < mode.columns; column++) {
            for (int row = 0; row < mode.rows; row++) {
                if (flagged[column][row]) flags++;
            }
        }
        // Shows 0 before the first reveal and freezes at finishedAt once the game ends; for
        // example 125 seconds formats as "2:05".
        long elapsed = generated ? ((over ? finishedAt : System.currentTimeMillis()) - startedAt) / 1000L : 0;
        stat(graphics, font, x, y + PAD + 20, width, Component.translatable("computer.antos.minesweeper.mines_label"),
                Integer.toString(Math.max(0, mode.mines - flags)));
        stat(graphics, font, x, y + PAD + 32, width, Component.translatable("computer.antos.minesweeper.time_label"),
                String.format(Locale.ROOT, "%d:%02d", elapsed / 60, elapsed % 60));

        int statusTop = y + PAD + 50;
        int buttonsTop = y + height - PAD - 36 - 4;
        // Counts how many 10-pixel text lines fit between the status line and the two buttons near
        // the bottom.
        int maxLines = Math.max(0, (buttonsTop - 4 - statusTop) / 10);
        if (over) {
            graphics.drawString(font, GameButtons.trim(font,
                    Component.translatable(won ? "computer.antos.minesweeper.cleared" : "computer.antos.minesweeper.boom"),
                    inner), x + PAD, statusTop, won ? Ui.ACCENT : Ui.TEXT, false);
            GameButtons.wrap(graphics, font, Component.translatable("computer.antos.minesweeper.again"), x + PAD,
                    statusTop + 12, inner, Ui.TEXT_MUTED, Math.max(0, maxLines - 1));
        } else {
            GameButtons.wrap(graphics, font, Component.translatable("computer.antos.minesweeper.hint"), x + PAD,
                    statusTop, inner, Ui.TEXT_MUTED, maxLines);
        }
        buttons.button(graphics, font, x + PAD, buttonsTop, inner,
                Component.translatable("computer.antos.minesweeper.new"), mouseX, mouseY, () -> start(mode));
        buttons.button(graphics, font, x + PAD, buttonsTop + GameButtons.BUTTON_HEIGHT + 4, inner,
                Component.translatable("computer.antos.games.menu"), mouseX, mouseY, () -> mode = null);
    }

    private static void stat(ThemedGraphics graphics, Font font, int x, int y, int width, Component label,
                             String value) {
        graphics.drawString(font, label, x + PAD, y, Ui.TEXT_MUTED, false);
        graphics.drawString(font, value, x + width - PAD - font.width(value), y, Ui.TEXT, false);
    }

    private void drawCell(ThemedGraphics graphics, Font font, int column, int row, int left, int top, boolean hover) {
        int size = cell;
        // A hidden cell is drawn as a bevel: a shade, a light edge, then the face, which shows the
        // selection colour while hovered.
        if (!revealed[column][row]) {
            graphics.fill(left, top, left + size, top + size, Ui.MINE_HIDDEN_SHADE);
            graphics.fill(left, top, left + size - 1, top + size - 1, Ui.MINE_HIDDEN_LIGHT);
            graphics.fill(left + 1, top + 1, left + size - 1, top + size - 1,
                    hover ? Ui.SELECTION : Ui.MINE_HIDDEN);
            if (flagged[column][row]) {
                drawFlag(graphics, left, top, size);
            } else if (over && !won && mines[column][row]) {
                drawMine(graphics, left, top, size, Ui.TEXT);
            }
            // After the game ends, a flag on a cell without a mine gets a horizontal strike line.
            if (over && flagged[column][row] && !mines[column][row]) {
                graphics.fill(left + 2, top + size / 2, left + size - 2, top + size / 2 + 1, Ui.TEXT);
            }
            return;
        }
        graphics.fill(left, top, left + size, top + size, Ui.SURFACE_DEEP);
        boolean exploded = column == explodedX && row == explodedY;
        graphics.fill(left + 1, top + 1, left + size, top + size, exploded ? Ui.ACCENT : Ui.SURFACE_SUNKEN);
        if (mines[column][row]) {
            drawMine(graphics, left, top, size, exploded ? Ui.SURFACE_SUNKEN : Ui.TEXT);
        } else if (adjacent[column][row] > 0) {
            String number = Integer.toString(adjacent[column][row]);
            graphics.drawString(font, number,
                    left + (size - font.width(number)) / 2 + 1, top + (size - 7) / 2 + 1,
                    numberColor(adjacent[column][row]), false);
        }
    }

    private static void drawFlag(ThemedGraphics graphics, int left, int top, int size) {
        int poleX = left + size / 2;
        // The inset grows with the cell: size 18 gives 4, and sizes up to 14 keep the minimum of
        // 2.
        int pad = Math.max(2, (size - 10) / 2);
        graphics.fill(poleX, top + pad, poleX + 1, top + size - pad, Ui.TEXT);
        graphics.fill(poleX - 3, top + size - pad - 1, poleX + 4, top + size - pad, Ui.TEXT);
        graphics.fill(poleX - 4, top + pad, poleX, top + pad + 2, Ui.ACCENT);
        graphics.fill(poleX - 3, top + pad + 2, poleX, top + pad + 3, Ui.ACCENT);
        graphics.fill(poleX - 2, top + pad + 3, poleX, top + pad + 4, Ui.ACCENT);
    }

    private static void drawMine(ThemedGraphics graphics, int left, int top, int size, int color) {
        int centerX = left + size / 2;
        int centerY = top + size / 2;
        graphics.fill(centerX - 2, centerY - 3, centerX + 3, centerY + 4, color);
        graphics.fill(centerX - 3, centerY - 2, centerX + 4, centerY + 3, color);
        graphics.fill(centerX - 4, centerY, centerX + 5, centerY + 1, color);
        graphics.fill(centerX, centerY - 4, centerX + 1, centerY + 5, color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) can trigger the panel and menu buttons; the menu ignores every
        // other click.
        if (button == 0 && buttons.click(mouseX, mouseY)) return true;
        if (mode == null) return false;
        // Uses the same 1-pixel offset as the hover test in renderBoard, and clicks off the board
        // return false.
        int column = (int) Math.floor((mouseX - 1) / cell);
        int row = (int) Math.floor((mouseY - 1) / cell);
        if (column < 0 || row < 0 || column >= mode.columns || row >= mode.rows) return false;
        if (over) {
            // After the game ends, a left click (0) on the board starts a new game in the same
            // mode; other buttons do nothing.
            if (button == 0) start(mode);
            return true;
        }
        // A right click (1) toggles a flag on hidden cells; the middle button (2), or any other
        // button on a revealed cell, tries a chord; a left click (0) on a hidden cell reveals it.
        if (button == 1) {
            if (!revealed[column][row]) flagged[column][row] = !flagged[column][row];
        } else if (button == 2 || revealed[column][row]) {
            chord(column, row);
        } else if (button == 0) {
            reveal(column, row);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode) {
        // Key code 21 restarts the current mode and key code 16 returns to the menu.
        if (keyCode == 21 && mode != null) {
            start(mode);
            return true;
        }
        if (keyCode == 16) {
            mode = null;
            return true;
        }
        // Key codes from 30 pick a mode by its enum order, so 30 selects SMALL and 31 selects
        // LARGE.
        if (mode == null && keyCode >= 30 && keyCode < 30 + Mode.values().length) {
            start(Mode.values()[keyCode - 30]);
            return true;
        }
        return false;
    }

    /**
     * Fresh grids are allocated instead of cleared, so the sizes always match the new mode; mines
     * are not placed until the first reveal.
     */
    private void start(Mode next) {
        mode = next;
        mines = new boolean[next.columns][next.rows];
        revealed = new boolean[next.columns][next.rows];
        flagged = new boolean[next.columns][next.rows];
        adjacent = new int[next.columns][next.rows];
        generated = false;
        over = false;
        won = false;
        explodedX = -1;
        explodedY = -1;
        revealedSafe = 0;
        startedAt = 0;
        finishedAt = 0;
    }

    /**
     * Uses rejection sampling: random cells that already hold a mine or lie in the 3 × 3 block
     * around the first click are retried. The loop ends only if the mode leaves at least mines
     * cells outside that block.
     */
    private void generate(int safeColumn, int safeRow) {
        int placed = 0;
        while (placed < mode.mines) {
            int column = random.nextInt(mode.columns);
            int row = random.nextInt(mode.rows);
            if (mines[column][row] || (Math.abs(column - safeColumn) <= 1 && Math.abs(row - safeRow) <= 1)) {
                continue;
            }
            mines[column][row] = true;
            placed++;
        }
        // The neighbour count also includes the cell itself, but that only affects mine cells,
        // which draw a mine instead of a number.
        for (int column = 0; column < mode.columns; column++) {
            for (int row = 0; row < mode.rows; row++) {
                int count = 0;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        if (valid(column + dx, row + dy) && mines[column + dx][row + dy]) count++;
                    }
                }
                adjacent[column][row] = count;
            }
        }
        generated = true;
        startedAt = System.currentTimeMillis();
    }

    private void reveal(int column, int row) {
        // Flagged cells cannot be revealed, and once the game is over further reveals, such as the
        // rest of a chord, are ignored.
        if (!valid(column, row) || revealed[column][row] || flagged[column][row] || over) return;
        if (!generated) generate(column, row);
        if (mines[column][row]) {
            revealed[column][row] = true;
            explodedX = column;
            explodedY = row;
            finish(false);
            return;
        }
        // Breadth-first flood fill: every revealed cell with a count of 0 queues its eight
        // neighbours. Duplicates and off-board cells are dropped when they are taken from the
        // queue, and flagged cells stop the fill.
        ArrayDeque<int[]> pending = new ArrayDeque<>();
        pending.add(new int[] {column, row});
        while (!pending.isEmpty()) {
            int[] cell = pending.poll();
            int cx = cell[0];
            int cy = cell[1];
            if (!valid(cx, cy) || revealed[cx][cy] || flagged[cx][cy] || mines[cx][cy]) continue;
            revealed[cx][cy] = true;
            revealedSafe++;
            if (adjacent[cx][cy] != 0) continue;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) pending.add(new int[] {cx + dx, cy + dy});
                }
            }
        }
        // For SMALL the game is won when revealedSafe reaches 81 − 10 = 71.
        if (revealedSafe >= mode.columns * mode.rows - mode.mines) finish(true);
    }

    /**
     * Chording opens all eight neighbours once the flags around a numbered cell equal its number;
     * a wrongly placed flag leads to revealing a real mine and losing.
     */
    private void chord(int column, int row) {
        if (!revealed[column][row] || adjacent[column][row] == 0) return;
        int flags = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (valid(column + dx, row + dy) && flagged[column + dx][row + dy]) flags++;
            }
        }
        if (flags != adjacent[column][row]) return;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                // The centre is included, but reveal returns at once because it is already
                // revealed.
                reveal(column + dx, row + dy);
            }
        }
    }

    private void finish(boolean victory) {
        over = true;
        won = victory;
        finishedAt = System.currentTimeMillis();
        // A loss ends here; only a win flags every mine, which brings the mines-left counter to 0,
        // and claims the daily reward.
        if (!victory) return;
        for (int column = 0; column < mode.columns; column++) {
            for (int row = 0; row < mode.rows; row++) {
                if (mines[column][row]) flagged[column][row] = true;
            }
        }
        rewards.claim(mode.rewardMode());
    }

    private boolean valid(int column, int row) {
        return column >= 0 && row >= 0 && column < mode.columns && row < mode.rows;
    }

    private static int numberColor(int count) {
        return switch (count) {
            case 1 -> Ui.ACCENT;
            case 2 -> Ui.TEXT;
            case 3 -> Ui.MINE_NUMBER_3;
            case 4 -> Ui.MINE_NUMBER_4;
            case 5 -> Ui.MINE_NUMBER_5;
            case 6 -> Ui.TEXT_BRIGHT;
            case 7 -> Ui.MINE_NUMBER_7;
            case 8 -> Ui.MINE_NUMBER_8;
            // Only counts 1–8 are ever drawn, so the default branch is not used by drawCell.
            default -> 0;
        };
    }
}
