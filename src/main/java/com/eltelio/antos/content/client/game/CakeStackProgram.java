/*
 * Runs one round of a cake-stacking game: a slab slides back and forth above a growing tower, and
 * each action drops it and trims it to whatever overlaps the layer beneath. tick advances the slab
 * and the offcut and pulse timers, keyPressed and mouseClicked route into action, and drop updates
 * the layer list, score, streak and offcut state that render passes to CakeStackRenderer each
 * frame. The first miss ends the round, and reset rebuilds the base layer.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.api.client.game.ComputerGame;
import com.eltelio.antos.content.client.ThemedGraphics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * Positions and widths are in the renderer's field units (0 to FIELD_WIDTH), not pixels; best and
 * greenTint survive reset, so they last the whole session.
 */
public final class CakeStackProgram implements ComputerGame.Session {
    private static final int TRAVEL_LEFT = 8;
    private static final int TRAVEL_RIGHT = 206;
    private static final int RESTART_DELAY = 12;

    /**
     * Index 0 is the base laid by reset, so the list is never empty once constructed, which drop
     * relies on when it reads the top layer.
     */
    private final List<CakeStackRenderer.Layer> layers = new ArrayList<>();
    private int currentX;
    private int currentWidth;
    /**
     * Always +1 or -1; it flips when the slab reaches either travel limit.
     */
    private int direction;
    private int score;
    private int streak;
    private int best;
    private int ticks;
    private int offcutX;
    private int offcutWidth;
    /**
     * Counts down from 10 each tick; the renderer uses the remaining ticks to drop the trimmed
     * piece.
     */
    private int offcutTicks;
    private int perfectPulseTicks;
    private int overTicks;
    private boolean gameOver;
    private boolean greenTint;

    public CakeStackProgram() {
        reset();
    }

    @Override
    public void tick() {
        // After a miss only the restart delay and the falling offcut advance; the slab and tick
        // counter freeze.
        if (gameOver) {
            if (overTicks < RESTART_DELAY) {
                overTicks++;
            }
            if (offcutTicks > 0) {
                offcutTicks--;
            }
            return;
        }
        ticks++;
        currentX += direction * speed();
        // The right limit keeps the slab's right edge at or before TRAVEL_RIGHT; the max stops it
        // crossing the left limit, which could otherwise happen for slabs wider than 198.
        int right = Math.max(TRAVEL_LEFT, TRAVEL_RIGHT - currentWidth);
        if (currentX >= right) {
            currentX = right;
            direction = -1;
        }
        if (currentX <= TRAVEL_LEFT) {
            currentX = TRAVEL_LEFT;
            direction = 1;
        }
        if (offcutTicks > 0) {
            offcutTicks--;
        }
        if (perfectPulseTicks > 0) {
            perfectPulseTicks--;
        }
    }

    @Override
    public void render(
            ThemedGraphics graphics,
            Font font,
            int x,
            int y,
            int width,
            int height
    ) {
        CakeStackRenderer.render(
                graphics, font, x, y, width, height, layers, currentX, currentWidth,
                score, best, streak, gameOver, greenTint, ticks, offcutX, offcutWidth,
                offcutTicks, perfectPulseTicks
        );
    }

    @Override
    public boolean keyPressed(int keyCode) {
        // R restarts at once, while Space, Enter or a click during game over waits out
        // RESTART_DELAY.
        if (keyCode == 10) { // G
            greenTint = !greenTint;
            return true;
        }
        if (keyCode == 21) { // R
            reset();
            return true;
        }
        if (keyCode == 44 || keyCode == 40 || keyCode == 88) { // Space, Enter, keypad Enter
            action();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        action();
        return true;
    }

    private void action() {
        if (!gameOver) {
            drop();
        } else if (overTicks >= RESTART_DELAY) {
            reset();
        }
    }

    private int speed() {
        // Speeds up by one unit every 7 points and caps at 5: score 0 gives 2, score 14 gives 4,
        // and score 21 onward gives 5.
        return Math.min(5, 2 + score / 7);
    }

    private void drop() {
        CakeStackRenderer.Layer top = layers.get(layers.size() - 1);
        int left = Math.max(currentX, top.x());
        int right = Math.min(currentX + currentWidth, top.x() + top.width());
        int overlap = right - left;
        // A miss leaves the slab off the tower, so the whole slab becomes the offcut and best is
        // updated here because the normal path below is skipped.
        if (overlap <= 0) {
            gameOver = true;
            overTicks = 0;
            best = Math.max(best, score);
            offcutX = currentX;
            offcutWidth = currentWidth;
            offcutTicks = 10;
            CakeStackSounds.miss();
            return;
        }

        // A drop close enough to the layer below snaps into place without trimming.
        boolean perfect = Math.abs(currentX - top.x()) <= Math.max(2, (speed() + 1) / 2);
        if (perfect) {
            left = top.x();
            overlap = top.width();
            offcutTicks = 0;
            streak++;
        } else {
            // For an overhang on the left the offcut starts at the slab's own x; for the right it
            // starts where the overlap ends. Example: base at 43 width 128, slab at 50 gives
            // overlap 50..171, so the offcut is x 171 width 7.
            offcutX = currentX < top.x() ? currentX : right;
            offcutWidth = currentWidth - overlap;
            offcutTicks = offcutWidth > 0 ? 10 : 0;
            streak = 0;
        }
        perfectPulseTicks = perfect ? 18 : 0;
        layers.add(new CakeStackRenderer.Layer(left, overlap));
        score += perfect ? 2 : 1;
        CakeStackSounds.place(score, perfect);
        best = Math.max(best, score);
        // The next slab is only as wide as what stuck, so misses narrow the tower; a perfect drop
        // keeps the full width.
        currentWidth = overlap;
        currentX = TRAVEL_LEFT;
        direction = 1;
        // Resetting ticks restarts the renderer's glint cycle for each new slab.
        ticks = 0;
    }

    private void reset() {
        layers.clear();
        int baseWidth = 128;
        // Centres the 128-unit base in the field: (214 - 128) / 2 = 43.
        layers.add(new CakeStackRenderer.Layer((CakeStackRenderer.FIELD_WIDTH - baseWidth) / 2, baseWidth));
        currentWidth = baseWidth;
        currentX = TRAVEL_LEFT;
        direction = 1;
        score = 0;
        streak = 0;
        ticks = 0;
        offcutTicks = 0;
        perfectPulseTicks = 0;
        overTicks = 0;
        gameOver = false;
    }
}
