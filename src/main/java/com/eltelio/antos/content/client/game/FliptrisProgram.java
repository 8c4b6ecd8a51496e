/*
 * A single-player falling-block puzzle game session that keeps a 10×20 grid and draws it through
 * ThemedGraphics. Pieces spawn near the bottom row index and fall toward row 0, which is drawn at
 * the top. tick drives gravity and timers, keyPressed and mouseClicked change the falling piece or
 * the pause and game-over state, and render draws the shared fields without changing them. Every
 * landing goes through lockPiece, then clearLines, then spawn, which can end the game. Pieces come
 * from a shuffled seven-piece bag, and scores and sounds follow from each lock.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.api.client.game.ComputerGame;
import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class FliptrisProgram implements ComputerGame.Session {
	private static final int COLS = 10;
	private static final int ROWS = 20;
	/**
	 * Number of ticks after game over before Space, Enter or a click can restart, so a confirm key
	 * pressed as the game ends does not restart it at once.
	 */
	private static final int RESTART_DELAY = 12;
	/**
	 * Seven shapes with cells in a 4×4 box at rotation 0; each occupies only box rows 0 and 1, so
	 * a spawn at pieceY 18 fits inside rows 18–19.
	 */
	private static final int[][][] SHAPES = {
		{{0, 1}, {1, 1}, {2, 1}, {3, 1}}, {{1, 0}, {2, 0}, {1, 1}, {2, 1}},
		{{1, 0}, {0, 1}, {1, 1}, {2, 1}}, {{1, 0}, {2, 0}, {0, 1}, {1, 1}},
		{{0, 0}, {1, 0}, {1, 1}, {2, 1}}, {{0, 0}, {0, 1}, {1, 1}, {2, 1}},
		{{2, 0}, {0, 1}, {1, 1}, {2, 1}}
	};
	/**
	 * Each cell is 0 when empty or piece index + 1 when locked, so render recovers the colour with
	 * value - 1.
	 */
	private final int[][] board = new int[ROWS][COLS];
	private final Random random = new Random();
	/**
	 * Remaining shuffled piece indices; drawPiece takes from the end and refills it when it is
	 * empty.
	 */
	private int[] bag = {};
	private int piece;
	/**
	 * -1 means no preview has been drawn yet, which makes spawn draw both the current piece and
	 * the next one.
	 */
	private int nextPiece = -1;
	private int rotation;
	private int pieceX;
	private int pieceY;
	private int score;
	/**
	 * reset never clears this, so it keeps the highest score over every game this object plays.
	 */
	private int best;
	private int lines;
	private int ticks;
	private int overTicks;
	/**
	 * Set to 30 when lines clear, and counted down only while play runs, so the clear message
	 * replaces the hint for 30 unpaused ticks.
	 */
	private int clearTicks;
	private int lastCleared;
	private boolean paused;
	private boolean gameOver;

	public FliptrisProgram() {
		reset();
	}

	/**
	 * Game over only advances the restart delay, and pause freezes the tick count and timers.
	 * Gravity runs every max(3, 18 - level) ticks, so level 1 steps every 17 ticks and level 15
	 * every 3.
	 */
	@Override
	public void tick() {
		if (this.gameOver) {
			if (this.overTicks < RESTART_DELAY) {
				this.overTicks++;
			}
			return;
		}
		if (this.paused) {
			return;
		}
		this.ticks++;
		if (this.clearTicks > 0) {
			this.clearTicks--;
		}
		if (this.ticks % Math.max(3, 18 - this.level()) == 0) {
			this.stepGravity();
		}
	}

	@Override
	public void render(ThemedGraphics g, Font font, int x, int y, int width, int height) {
		int right = x + width - 1;
		int fieldTop = y + 25;
		int fieldBottom = y + height - 15;
		g.fill(x, y, right, y + height, Ui.GAME_FILL);
		g.renderOutline(x, y, width - 1, height - 1, Ui.GAME_OUTLINE);
		String scoreText = tr("computer.antos.fliptris.score", this.score);
		String bestText = tr("computer.antos.fliptris.best", this.best);
		g.drawString(font, fit(font, tr("computer.antos.fliptris.title"), width - font.width(scoreText) - 21), x + 7, y + 4, Ui.TEXT_STRONG, false);
		g.drawString(font, scoreText, right - font.width(scoreText) - 7, y + 4, Ui.TEXT, false);
		g.drawString(font, fit(font, tr("computer.antos.fliptris.stats", this.lines, this.level()), width - font.width(bestText) - 21), x + 7, y + 15, Ui.TEXT_MUTED, false);
		g.drawString(font, bestText, right - font.width(bestText) - 7, y + 15, Ui.TEXT_MUTED, false);
		g.fill(x + 7, y + 23, right - 7, y + 24, Ui.LINE);

		int sideWidth = 44;
		// Cell size is the largest that fits the field height and the width left after the side
		// panel, held between 2 and 12 pixels; for example, a 200×300 area gives min(256/20,
		// 132/10) = 12.
		int cell = Math.max(2, Math.min(12, Math.min((fieldBottom - fieldTop - 4) / ROWS, (width - sideWidth - 24) / COLS)));
		int boardW = cell * COLS;
		int boardH = cell * ROWS;
		int left = x + (width - boardW - sideWidth) / 2;
		int top = fieldTop + 2 + Math.max(0, (fieldBottom - fieldTop - 4 - boardH) / 2);
		g.fill(left - 1, top - 1, left + boardW + 1, top + boardH + 1, Ui.alpha(Ui.BACKGROUND, 192));
		g.renderOutline(left - 2, top - 2, boardW + 4, boardH + 4, Ui.GAME_OUTLINE);
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				int value = this.board[row][col];
				if (value == 0) {
					g.fill(left + col * cell, top + row * cell, left + col * cell + cell - 1, top + row * cell + cell - 1, Ui.alpha(Ui.SURFACE_SUNKEN, 144));
				} else {
					drawCell(g, left, top, cell, col, row, pieceColor(value - 1));
				}
			}
		}
		if (!this.gameOver) {
			// The ghost is found by moving a copy of pieceY toward row 0 while the piece still
			// fits, the same way hardDrop finds its landing row.
			int ghostY = this.pieceY;
			while (this.valid(this.pieceX, ghostY - 1, this.piece, this.rotation)) {
				ghostY--;
			}
			for (int[] block : blocks(this.piece, this.rotation)) {
				int col = this.pieceX + block[0];
				int row = ghostY + block[1];
				if (this.inside(col, row)) {
					g.renderOutline(left + col * cell, top + row * cell, cell - 1, cell - 1, Ui.alpha(pieceColor(this.piece), 144));
				}
			}
			for (int[] block : blocks(this.piece, this.rotation)) {
				int col = this.pieceX + block[0];
				int row = this.pieceY + block[1];
				if (this.inside(col, row)) {
					drawCell(g, left, top, cell, col, row, pieceColor(this.piece));
				}
			}
		}
		int sideX = left + boardW + 10;
		// The next-piece box is drawn only when the side panel fits inside the right margin, so
		// narrow areas show just the board.
		if (sideX + sideWidth - 6 <= right - 4) {
			g.drawString(font, tr("computer.antos.fliptris.next"), sideX, top, Ui.TEXT_MUTED, false);
			int mini = Math.max(3, Math.min(7, cell - 2));
			int boxSize = mini * 4 + 6;
			g.fill(sideX, top + 11, sideX + boxSize, top + 11 + boxSize, Ui.alpha(Ui.BACKGROUND, 192));
			g.renderOutline(sideX, top + 11, boxSize, boxSize, Ui.GAME_OUTLINE);
			if (!this.gameOver) {
				drawMiniPiece(g, sideX + 3, top + 14, this.nextPiece, mini);
			}
		}
		if (!this.gameOver && !this.paused) {
			// For 30 ticks after a clear, the count of cleared lines replaces the controls hint,
			// with a separate message for four lines.
			String hint = this.clearTicks > 0
				? tr(this.lastCleared == 4 ? "computer.antos.fliptris.four_lines" : "computer.antos.fliptris.cleared", this.lastCleared)
				: tr("computer.antos.fliptris.hint");
			g.drawCenteredString(font, fit(font, hint, width - 14), x + width / 2, y + height - 11, this.clearTicks > 0 ? Ui.ACCENT : Ui.TEXT_MUTED);
		} else {
			// The pause or game-over box is at most 150 pixels wide, keeps 12 pixels of margin on
			// each side, and never shrinks below 20 pixels.
			int boxWidth = Math.max(20, Math.min(width - 24, 150));
			int boxX = x + (width - boxWidth) / 2;
			int boxY = Math.max(y + 2, y + height / 2 - 15);
			g.fill(boxX, boxY, boxX + boxWidth, boxY + 30, Ui.alpha(Ui.BACKGROUND, 232));
			g.renderOutline(boxX, boxY, boxWidth, 30, this.gameOver ? Ui.ERROR : Ui.ACCENT);
			g.drawCenteredString(font, fit(font, tr(this.gameOver ? "computer.antos.fliptris.game_over" : "computer.antos.fliptris.paused"), boxWidth - 8), x + width / 2, boxY + 5, this.gameOver ? Ui.ERROR : Ui.ACCENT);
			g.drawCenteredString(font, fit(font, tr(this.gameOver ? "computer.antos.fliptris.retry" : "computer.antos.fliptris.resume"), boxWidth - 8), x + width / 2, boxY + 17, Ui.TEXT_BRIGHT);
		}
	}

	@Override
	public boolean keyPressed(int keyCode) {
		// R always restarts, even while paused or after game over. P is always consumed, but it
		// toggles pause only during play.
		if (keyCode == 21) { // R
			this.reset();
			return true;
		}
		if (keyCode == 19) { // P
			if (!this.gameOver) {
				this.paused = !this.paused;
			}
			return true;
		}
		boolean confirm = keyCode == 44 || keyCode == 40 || keyCode == 88; // Space, Enter, keypad Enter
		if (this.gameOver) {
			// After game over only confirm keys are consumed, and they restart only once
			// RESTART_DELAY ticks have passed.
			if (confirm && this.overTicks >= RESTART_DELAY) {
				this.reset();
			}
			return confirm;
		}
		if (this.paused) {
			return false;
		}
		if (keyCode == 80 || keyCode == 4) { // Left, A
			return this.move(-1);
		}
		if (keyCode == 79 || keyCode == 7) { // Right, D
			return this.move(1);
		}
		// Pieces fall towards the top row, so "up" drops and "down" rotates.
		if (keyCode == 82 || keyCode == 26) { // Up, W
			this.softDrop();
			return true;
		}
		if (keyCode == 27 || keyCode == 81 || keyCode == 22 || keyCode == 29) { // X, Down, S, Z
			this.rotate(keyCode == 29 ? -1 : 1); // Z turns the other way
			return true;
		}
		if (confirm) {
			this.hardDrop();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Only the left button acts. A click restarts after the game-over delay or resumes a
		// paused game, and otherwise goes unhandled.
		if (button != 0) {
			return false;
		}
		if (this.gameOver && this.overTicks >= RESTART_DELAY) {
			this.reset();
			return true;
		}
		if (this.paused) {
			this.paused = false;
			return true;
		}
		return false;
	}

	/**
	 * Clears the board, counters and bag so the new game starts from a fresh shuffle. best is
	 * kept, and spawn picks the first piece and the preview.
	 */
	private void reset() {
		for (int[] row : this.board) {
			Arrays.fill(row, 0);
		}
		this.score = 0;
		this.lines = 0;
		this.ticks = 0;
		this.overTicks = 0;
		this.clearTicks = 0;
		this.paused = false;
		this.gameOver = false;
		this.bag = new int[0];
		this.nextPiece = -1;
		this.spawn();
	}

	private void spawn() {
		// Promotes the previewed piece, or draws one when none exists, then always draws a new
		// preview.
		this.piece = this.nextPiece < 0 ? this.drawPiece() : this.nextPiece;
		this.nextPiece = this.drawPiece();
		this.rotation = 0;
		this.pieceX = 3;
		this.pieceY = 18;
		// A new piece that overlaps locked cells at the spawn point ends the game; this is the
		// only way the stack overflowing ends play.
		if (!this.valid(this.pieceX, this.pieceY, this.piece, this.rotation)) {
			this.endGame();
		}
	}

	private void endGame() {
		this.gameOver = true;
		this.overTicks = 0;
		this.best = Math.max(this.best, this.score);
		sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 0.4F);
	}

	/**
	 * Refills an empty bag with all seven indices and shuffles it with Fisher–Yates, so each shape
	 * appears exactly once in every seven draws.
	 */
	private int drawPiece() {
		if (this.bag.length == 0) {
			this.bag = new int[] {0, 1, 2, 3, 4, 5, 6};
			for (int i = this.bag.length - 1; i > 0; i--) {
				int j = this.random.nextInt(i + 1);
				int value = this.bag[i];
				this.bag[i] = this.bag[j];
				this.bag[j] = value;
			}
		}
		// Takes the last index and copies the array one shorter, so the bag shrinks by one per
		// draw until a refill.
		int result = this.bag[this.bag.length - 1];
		this.bag = Arrays.copyOf(this.bag, this.bag.length - 1);
		return result;
	}

	private boolean move(int dx) {
		if (this.valid(this.pieceX + dx, this.pieceY, this.piece, this.rotation)) {
			this.pieceX += dx;
		}
		// Always reports the key as handled, even when the move is blocked.
		return true;
	}

	private void rotate(int direction) {
		// Shape 1 is the 2×2 square, which looks the same in every rotation, so it never rotates
		// or plays the sound.
		if (this.piece == 1) {
			return;
		}
		int next = Math.floorMod(this.rotation + direction, 4);
		// Tries the plain rotation first, then sideways shifts of 1 and 2, then vertical shifts;
		// the first spot that fits wins. If none fits, the rotation fails silently.
		for (int[] kick : new int[][] {{0, 0}, {-1, 0}, {1, 0}, {-2, 0}, {2, 0}, {0, 1}, {0, -1}, {0, 2}, {0, -2}}) {
			if (this.valid(this.pieceX + kick[0], this.pieceY + kick[1], this.piece, next)) {
				this.pieceX += kick[0];
				this.pieceY += kick[1];
				this.rotation = next;
				sound(SoundEvents.NOTE_BLOCK_PLING.value(), 1.18F, 0.18F);
				return;
			}
		}
	}

	private void stepGravity() {
		// A piece that cannot fall any further locks on this step, with no grace delay.
		if (this.valid(this.pieceX, this.pieceY - 1, this.piece, this.rotation)) {
			this.pieceY--;
		} else {
			this.lockPiece();
		}
	}

	private void softDrop() {
		if (this.valid(this.pieceX, this.pieceY - 1, this.piece, this.rotation)) {
			this.pieceY--;
			this.score++;
		} else {
			this.lockPiece();
		}
	}

	private void hardDrop() {
		int distance = 0;
		// Moves the piece as far toward row 0 as it fits, scoring 2 per row against 1 per row for
		// a soft drop.
		while (this.valid(this.pieceX, this.pieceY - 1, this.piece, this.rotation)) {
			this.pieceY--;
			distance++;
		}
		this.score += distance * 2;
		this.lockPiece();
	}

	private void lockPiece() {
		for (int[] block : blocks(this.piece, this.rotation)) {
			int col = this.pieceX + block[0];
			int row = this.pieceY + block[1];
			// A block outside the grid ends the game instead of being written.
			if (!this.inside(col, row)) {
				this.endGame();
				return;
			}
			this.board[row][col] = this.piece + 1;
		}
		int cleared = this.clearLines();
		// Only rows holding the newly locked piece can be full, so at most 4 lines clear. Points
		// scale with level; for example, 2 lines at level 3 give 300 × 3 = 900.
		if (cleared > 0) {
			int[] points = {0, 100, 300, 500, 800};
			this.score += points[cleared] * this.level();
			this.lines += cleared;
			this.lastCleared = cleared;
			this.clearTicks = 30;
			sound(SoundEvents.AMETHYST_BLOCK_CHIME, cleared == 4 ? 1.45F : 1.0F + cleared * 0.12F, 0.5F);
		} else {
			sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.9F, 0.2F);
		}
		// best is updated on every lock, not only at game over, so the header shows a new record
		// as soon as it is reached.
		this.best = Math.max(this.best, this.score);
		this.spawn();
	}

	private int clearLines() {
		int count = 0;
		for (int row = 0; row < ROWS; row++) {
			if (this.full(row)) {
				count++;
				// Shifts each higher row one index toward 0 by moving row references, then gives
				// the last row a fresh empty array so no two rows share storage.
				for (int move = row; move < ROWS - 1; move++) {
					this.board[move] = this.board[move + 1];
				}
				this.board[ROWS - 1] = new int[COLS];
				// Checks the same index again, because a full row may have shifted into it.
				row--;
			}
		}
		return count;
	}

	private boolean full(int row) {
		for (int value : this.board[row]) {
			if (value == 0) {
				return false;
			}
		}
		return true;
	}

	private int level() {
		// One level per 10 cleared lines, starting at 1 and capped at 15; for example, 23 lines
		// give level 3.
		return Math.min(15, 1 + this.lines / 10);
	}

	private boolean inside(int col, int row) {
		return col >= 0 && col < COLS && row >= 0 && row < ROWS;
	}

	private boolean valid(int x, int y, int type, int turn) {
		for (int[] block : blocks(type, turn)) {
			int col = x + block[0];
			int row = y + block[1];
			// The bounds check comes before the board read, so an offset outside the grid returns
			// false instead of throwing.
			if (!this.inside(col, row) || this.board[row][col] != 0) {
				return false;
			}
		}
		return true;
	}

	private static int[][] blocks(int type, int turn) {
		int[][] result = new int[4][2];
		for (int i = 0; i < 4; i++) {
			int px = SHAPES[type][i][0];
			int py = SHAPES[type][i][1];
			// Each quarter turn maps (px, py) to (3 - py, px) inside the 4×4 box; for example, the
			// straight piece's (0,1) becomes (2,0).
			for (int r = 0; r < turn; r++) {
				int next = 3 - py;
				py = px;
				px = next;
			}
			result[i][0] = px;
			result[i][1] = py;
		}
		return result;
	}

	private static void drawCell(ThemedGraphics g, int left, int top, int cell, int col, int row, int color) {
		int px = left + col * cell;
		int py = top + row * cell;
		g.fill(px, py, px + cell - 1, py + cell - 1, color);
		// Cells of at least 5 pixels get a light top edge and a dark bottom edge; the -1 in the
		// fills leaves a one-pixel grid gap.
		if (cell >= 5) {
			g.fill(px, py, px + cell - 1, py + 1, Ui.alpha(Ui.TEXT_BRIGHT, 64));
			g.fill(px, py + cell - 2, px + cell - 1, py + cell - 1, Ui.alpha(Ui.BACKGROUND, 96));
		}
	}

	private static void drawMiniPiece(ThemedGraphics g, int x, int y, int type, int size) {
		for (int[] block : blocks(type, 0)) {
			int px = x + block[0] * size;
			int py = y + block[1] * size;
			g.fill(px, py, px + size - 1, py + size - 1, pieceColor(type));
		}
	}

	private static String tr(String key, Object... args) {
		return Component.translatable(key, args).getString();
	}

	/**
	 * Cuts text to the width with an ellipsis, or returns an empty string when even the ellipsis
	 * does not fit.
	 */
	private static String fit(Font font, String text, int width) {
		if (font.width(text) <= width) {
			return text;
		}
		if (width <= font.width("...")) {
			return "";
		}
		return font.plainSubstrByWidth(text, width - font.width("...")) + "...";
	}

	private static int pieceColor(int type) {
		return switch (type) {
			case 0 -> Ui.ACCENT;
			case 1 -> Ui.mix(Ui.ACCENT, Ui.TEXT_BRIGHT, 0.30F);
			case 2 -> Ui.mix(Ui.ACCENT, Ui.TEXT_STRONG, 0.38F);
			case 3 -> Ui.mix(Ui.ACCENT, Ui.BOARD_SELECTED, 0.45F);
			case 4 -> Ui.mix(Ui.TEXT_STRONG, Ui.ACCENT, 0.24F);
			case 5 -> Ui.mix(Ui.ACCENT, Ui.TEXT, 0.48F);
			default -> Ui.mix(Ui.ACCENT, Ui.GAME_OUTLINE, 0.34F);
		};
	}

	private static void sound(SoundEvent event, float pitch, float volume) {
		AntOSSettings.Preferences preferences = AntOSSettings.preferences();
		// The play volume is the sound's volume scaled by the interface volume percentage, and
		// nothing plays when sounds are off or the volume is 0.
		if (preferences.interfaceSounds && preferences.interfaceVolume > 0) {
			Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume * preferences.interfaceVolume / 100.0F));
		}
	}
}
