/*
 * Runs a brick-breaking game on a computer screen. tick moves the ball in small substeps, handles
 * wall, brick and paddle contacts, and moves a falling power-up. render draws the field and also
 * feeds the mouse position into the paddle. Every layout helper reads width and height, and render
 * overwrites them each frame, so brick and paddle geometry follows the last panel size. The flags
 * gameOver, waveCleared, paused and launched gate most methods, and keyPressed and mouseClicked
 * send the "continue" input through action.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.api.client.game.ComputerGame;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class NetherBreakoutSession implements ComputerGame.Session {
    /**
     * BEDROCK is both the index of the last brick row and the hit-point value of an unbreakable
     * brick, which is also its slot in BRICK_BLOCKS.
     */
    private static final int COLS = 10, ROWS = 6, BEDROCK = 5, BRICK_TOP = 30, CEILING = 25, BALL_RADIUS = 4, MAX_LIVES = 5, RESTART_DELAY = 12;
    private static final double MAX_BOUNCE_ANGLE = Math.toRadians(60);
    /**
     * Indexed by a brick's hit points, so slot 0 stands for an empty cell and slot 5 for bedrock.
     */
    private static final ItemStack[] BRICK_BLOCKS = {ItemStack.EMPTY, new ItemStack(Blocks.NETHERRACK), new ItemStack(Blocks.NETHER_GOLD_ORE), new ItemStack(Blocks.NETHER_QUARTZ_ORE), new ItemStack(Blocks.ANCIENT_DEBRIS), new ItemStack(Blocks.BEDROCK)};
    private static final ItemStack TNT = new ItemStack(Blocks.TNT), SLIME = new ItemStack(Blocks.SLIME_BLOCK), EXTRA_LIFE = new ItemStack(Items.GHAST_TEAR), PICKAXE = new ItemStack(Items.NETHERITE_PICKAXE);
    private final Random random = new Random();
    /**
     * Each cell holds the brick's remaining hit points: 0 is empty, 1 to 4 are breakable, and
     * BEDROCK is never damaged.
     */
    private final int[][] bricks = new int[ROWS][COLS];
    private double ballX, ballY, velocityX, velocityY, paddleX, dropX, dropY;
    /**
     * dropType 0 means no falling power-up, and 1, 2 and 3 select TNT, slime and extra life.
     * dropBrickRow and dropBrickColumn record the brick that released the drop, because TNT
     * explodes there and not where it is caught. cleared counts the bricks broken this wave and
     * decides when drops appear.
     */
    private int dropType, dropBrickRow, dropBrickColumn, paddleTicks, serveTicks, score, lives, wave, cleared;
    /**
     * These defaults give a layout before the first render supplies the real size. lastMouseX
     * starts at a value that no on-screen position can equal.
     */
    private int width = 374, height = 190, lastMouseX = Integer.MIN_VALUE, overTicks;
    private boolean launched, paused, gameOver, waveCleared, soundEnabled = true, widePaddle;
    private int hitFlash, messageTicks;
    private String message = "";

    public NetherBreakoutSession() { reset(); }

    @Override public void tick() {
        // After a game over or a cleared wave, only the delay counter advances, up to
        // RESTART_DELAY, which action checks before it accepts a restart.
        if (gameOver || waveCleared) { if (overTicks < RESTART_DELAY) overTicks++; return; }
        if (paused) return;
        if (hitFlash > 0) hitFlash--;
        if (messageTicks > 0) messageTicks--;
        // When the slime timer reaches zero, the paddle goes back from 58 to 38 pixels and is
        // clamped against the narrow width.
        if (paddleTicks > 0 && --paddleTicks == 0) { widePaddle = false; clampPaddle(); }
        if (dropType != 0) {
            dropY += 1.2;
            int paddleTop = paddleTop();
            // A drop is caught when its 20-pixel box overlaps the paddle band vertically and its
            // centre is within half the paddle width plus 7 pixels of the paddle centre. Otherwise
            // it vanishes once its top passes the same line that loses a ball.
            if (dropY + 10 >= paddleTop && dropY - 10 <= paddleTop + 4 && Math.abs(dropX - paddleX - paddleWidth() / 2.0) < paddleWidth() / 2.0 + 7) {
                activateDrop();
                dropType = 0;
            } else if (dropY - 10 > height - 15) {
                dropType = 0;
            }
        }
        // Catching TNT can break the last bricks, and activateDrop then sets waveCleared, so the
        // ball must not move this tick.
        if (waveCleared) return;
        if (!launched) {
            restBall();
            // After a lost ball, serveTicks counts down and relaunches on its own. A value of zero
            // waits for player input instead.
            if (serveTicks > 0 && --serveTicks == 0) launch();
            return;
        }
        double speed = Math.hypot(velocityX, velocityY);
        // The move is split so no substep exceeds 2 pixels. At the wave-1 speed of 3.9 that gives
        // two substeps of 1.95, so the ball cannot pass through the 8-pixel minimum brick height.
        // The loop stops early if a substep loses the ball or clears the wave.
        int steps = Math.max(1, (int) Math.ceil(speed / 2.0));
        for (int i = 0; i < steps && launched && !waveCleared; i++) {
            step(velocityX / steps, velocityY / steps);
        }
    }

    @Override public void render(ThemedGraphics g, Font font, int x, int y, int width, int height) {
        render(g, font, x, y, width, height, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override public void render(ThemedGraphics g, Font font, int x, int y, int width, int height,
            int mouseX, int mouseY) {
        // The panel size drives every layout helper, so the physics in tick uses whatever size was
        // last rendered.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        boolean mouseInside = mouseX >= 0 && mouseX < width && mouseY >= 0 && mouseY < height;
        // The paddle follows the mouse only when the pointer's x has changed, so a resting pointer
        // does not undo keyboard movement. Mouse coordinates are tested against 0 to width, so
        // they are relative to the panel origin.
        if (mouseInside && mouseX != lastMouseX && !paused && !gameOver) paddleX = mouseX - paddleWidth() / 2.0;
        if (mouseInside) lastMouseX = mouseX;
        clampPaddle();
        if (!launched) restBall();
        int right = x + width - 1;
        g.fill(x, y, right, y + height, Ui.GAME_FILL);
        g.renderOutline(x, y, width - 1, height - 1, Ui.GAME_OUTLINE);

        String scoreText = tr("computer.antos.nether_breakout.score", score);
        String sfx = tr(soundEnabled
                ? "computer.antos.nether_breakout.sfx_on"
                : "computer.antos.nether_breakout.sfx_off");
        g.drawString(font, fit(font, tr("computer.antos.nether_breakout.title"),
                width - font.width(scoreText) - 21), x + 7, y + 4, Ui.TEXT_STRONG, false);
        g.drawString(font, scoreText, right - font.width(scoreText) - 7, y + 4, Ui.TEXT, false);
        g.drawString(font, fit(font, tr("computer.antos.nether_breakout.stats", wave, lives,
                remainingBricks()), width - font.width(sfx) - 21), x + 7, y + 15, Ui.TEXT_MUTED, false);
        g.drawString(font, sfx, right - font.width(sfx) - 7, y + 15,
                soundEnabled ? Ui.TEXT_MUTED : Ui.ERROR, false);
        g.fill(x + 7, y + 23, right - 7, y + 24, Ui.LINE);

        int brickWidth = brickWidth(), brickHeight = rowHeight() - 2;
        // Item icons are 16 pixels, so they replace the colour fill only when a brick is at least
        // 18 by 16. Smaller bricks show their hit points as a colour instead.
        boolean icons = brickWidth >= 18 && brickHeight >= 16;
        for (int r = 0; r < ROWS; r++) for (int c = 0; c < COLS; c++) {
            int hp = bricks[r][c];
            if (hp == 0) continue;
            int bx = x + brickX(c), by = y + brickY(r);
            g.fill(bx, by, bx + brickWidth, by + brickHeight, Ui.GAME_OUTLINE);
            g.fill(bx + 1, by + 1, bx + brickWidth - 1, by + brickHeight - 1,
                    icons ? Ui.PANEL : brickColor(hp));
            if (icons) g.renderItem(BRICK_BLOCKS[hp], bx + (brickWidth - 16) / 2, by + (brickHeight - 16) / 2);
            // The hit-point badge appears only on breakable bricks with more than one hit left,
            // which means values 2 to 4.
            if (hp > 1 && hp < BEDROCK && brickWidth >= 18 && brickHeight >= 10) {
                g.fill(bx + brickWidth - 9, by + 1, bx + brickWidth - 1, by + 9, Ui.PANEL_ALT);
                g.drawCenteredString(font, Integer.toString(hp), bx + brickWidth - 5, by + 1,
                        Ui.TEXT_STRONG);
            }
        }
        int paddleTop = paddleTop(), px = x + (int) paddleX;
        g.fill(px - 2, y + paddleTop + 2, px + paddleWidth() + 2, y + paddleTop + 6, Ui.GAME_OUTLINE);
        g.fill(px, y + paddleTop, px + paddleWidth(), y + paddleTop + 4, Ui.ACCENT);
        g.fill(px + 2, y + paddleTop, px + paddleWidth() - 2, y + paddleTop + 1,
                Ui.alpha(Ui.TEXT_BRIGHT, 80));
        // The pickaxe is scaled up from its 16-pixel item size and placed so its bottom edge sits
        // 4 pixels below the paddle top, centred on the paddle.
        float pickaxeScale = widePaddle ? 2.0F : 1.4F;
        g.pose().pushPose();
        g.pose().translate(x + paddleX + paddleWidth() / 2.0 - 8 * pickaxeScale,
                y + paddleTop + 4 - 16 * pickaxeScale, 0.0);
        g.pose().scale(pickaxeScale, pickaxeScale, 1);
        g.renderItem(PICKAXE, 0, 0);
        g.pose().popPose();

        int bx = x + (int) Math.round(ballX), by = y + (int) Math.round(ballY);
        g.fill(bx - 4, by - 4, bx + 4, by + 4, Ui.TEXT_STRONG);
        g.fill(bx - 2, by - 2, bx + 2, by + 2, hitFlash > 0 ? Ui.TEXT_BRIGHT : Ui.TEXT);
        if (dropType != 0) drawDrop(g, x, y);

        if (paused || gameOver || waveCleared) {
            int boxWidth = Math.max(20, Math.min(width - 24, 150));
            int boxX = x + (width - boxWidth) / 2;
            int boxY = Math.max(y + 2, y + height / 2 - 15);
            int accent = gameOver ? Ui.ERROR : Ui.ACCENT;
            g.fill(boxX, boxY, boxX + boxWidth, boxY + 30, Ui.alpha(Ui.BACKGROUND, 232));
            g.renderOutline(boxX, boxY, boxWidth, 30, accent);
            String title = tr(gameOver ? "computer.antos.nether_breakout.game_over"
                    : waveCleared ? "computer.antos.nether_breakout.cleared"
                    : "computer.antos.nether_breakout.paused");
            String hint = tr(gameOver ? "computer.antos.nether_breakout.restart"
                    : waveCleared ? "computer.antos.nether_breakout.next_wave"
                    : "computer.antos.nether_breakout.resume");
            g.drawCenteredString(font, fit(font, title, boxWidth - 8), x + width / 2,
                    boxY + 5, accent);
            g.drawCenteredString(font, fit(font, hint, boxWidth - 8), x + width / 2, boxY + 17,
                    Ui.TEXT_BRIGHT);
        } else {
            boolean showingMessage = messageTicks > 0;
            String hint = showingMessage ? message
                    : !launched ? tr("computer.antos.nether_breakout.launch")
                    : tr("computer.antos.nether_breakout.controls");
            g.drawCenteredString(font, fit(font, hint, width - 14), x + width / 2, y + height - 11,
                    showingMessage ? Ui.ACCENT : !launched ? Ui.TEXT : Ui.TEXT_MUTED);
        }
    }

    @Override public boolean keyPressed(int keyCode) {
        if (keyCode == 21) { reset(); return true; } // R restarts
        if (keyCode == 16) {
            soundEnabled = !soundEnabled;
            if (soundEnabled) AntOSUiSounds.play(AntOSUiSounds.Cue.BREAKOUT_POWERUP);
            return true;
        }
        if (keyCode == 19) {
            // Pausing is ignored on the end screens, so the overlay cannot switch to the paused
            // text.
            if (gameOver || waveCleared) return true;
            paused = !paused;
            if (soundEnabled) AntOSUiSounds.play(paused
                    ? AntOSUiSounds.Cue.CLICK : AntOSUiSounds.Cue.BREAKOUT_POWERUP);
            return true;
        }
        // These keys share the continue action with a left click: launch, unpause, restart or next
        // wave.
        if (keyCode == 44 || keyCode == 40 || keyCode == 88) { action(); return true; }
        if (keyCode == 80 || keyCode == 4 || keyCode == 79 || keyCode == 7) {
            if (paused || gameOver || waveCleared) return true;
            // Each key press moves the paddle 14 pixels, and while the ball rests it is carried
            // along with the paddle.
            paddleX += keyCode == 80 || keyCode == 4 ? -14 : 14;
            clampPaddle();
            if (!launched) restBall();
            return true;
        }
        return false;
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        // In any waiting state, a left click continues the game instead of moving the paddle.
        if (paused || gameOver || waveCleared || !launched) { action(); return true; }
        paddleX = mouseX - paddleWidth() / 2.0;
        clampPaddle();
        return true;
    }

    private void action() {
        // Waiting RESTART_DELAY ticks of overTicks stops a click or key held at the moment of
        // losing or clearing from skipping the end screen at once.
        if (gameOver) { if (overTicks >= RESTART_DELAY) reset(); }
        else if (waveCleared) { if (overTicks >= RESTART_DELAY) nextWave(); }
        else if (paused) paused = false;
        else if (!launched) launch();
    }

    private void reset() {
        score = 0;
        lives = 3;
        wave = 1;
        gameOver = false;
        paused = false;
        widePaddle = false;
        paddleTicks = messageTicks = 0;
        // Centres the paddle in the current width but never closer than 5 pixels to the left edge.
        paddleX = Math.max(5, (width - paddleWidth()) / 2.0);
        buildWave();
    }

    private void nextWave() {
        wave++;
        message = tr("computer.antos.nether_breakout.wave", wave);
        messageTicks = 40;
        buildWave();
    }

    private void buildWave() {
        for (int r = 0; r < ROWS; r++) for (int c = 0; c < COLS; c++) {
            // Row 5 is bedrock, with gaps at columns 1, 5 and 9. The other rows get 4 - r/2 hit
            // points, so rows 0 and 1 have 4, rows 2 and 3 have 3, and row 4 has 2.
            if (r == BEDROCK) bricks[r][c] = c % 4 == 1 ? 0 : BEDROCK;
            else bricks[r][c] = Math.max(1, 4 - r / 2);
        }
        cleared = 0;
        waveCleared = launched = false;
        // Clearing the drop and the counters here means no leftover power-up, serve timer or
        // end-screen delay carries into the new wave.
        dropType = serveTicks = overTicks = 0;
        clampPaddle();
        restBall();
    }

    private void launch() {
        launched = true;
        double speed = baseSpeed();
        // The serve leaves at 30 degrees left or right of straight up, at the wave's base speed.
        double angle = Math.toRadians(30) * (random.nextBoolean() ? 1 : -1);
        velocityX = speed * Math.sin(angle);
        velocityY = -speed * Math.cos(angle);
        if (soundEnabled) AntOSUiSounds.play(AntOSUiSounds.Cue.BREAKOUT_PADDLE);
    }

    /**
     * X and Y are moved and tested separately. A brick contact on one axis reflects only that
     * velocity component and undoes only that part of the move, and each axis damages at most one
     * brick per substep.
     */
    private void step(double dx, double dy) {
        double previousBottom = ballY + BALL_RADIUS;
        ballX += dx;
        if (ballX - BALL_RADIUS < 3) {
            ballX = 3 + BALL_RADIUS;
            velocityX = Math.abs(velocityX);
        }
        if (ballX + BALL_RADIUS > width - 3) {
            ballX = width - 3 - BALL_RADIUS;
            velocityX = -Math.abs(velocityX);
        }
        // The brick test is skipped when a component is zero, so an axis that did not move cannot
        // report a hit.
        if (dx != 0 && hitBrick()) {
            ballX -= dx;
            velocityX = -velocityX;
        }

        ballY += dy;
        if (ballY - BALL_RADIUS < CEILING) {
            ballY = CEILING + BALL_RADIUS;
            velocityY = Math.abs(velocityY);
        }
        if (dy != 0 && hitBrick()) {
            ballY -= dy;
            velocityY = -velocityY;
        }

        int paddleTop = paddleTop();
        // The paddle catches the ball only if its bottom was at or above the paddle top before
        // this substep and is at or below it now, while it moves down. A ball already past the
        // surface is never pulled back.
        if (velocityY > 0 && previousBottom <= paddleTop && ballY + BALL_RADIUS >= paddleTop
                && ballX + BALL_RADIUS >= paddleX && ballX - BALL_RADIUS <= paddleX + paddleWidth()) {
            ballY = paddleTop - BALL_RADIUS;
            // The bounce angle depends only on where the ball strikes. offset runs from -1 at the
            // left end to 1 at the right end and is multiplied by 60 degrees. Striking a 38-pixel
            // paddle 9.5 pixels right of centre gives offset 0.5 and a 30-degree rightward bounce.
            // Each paddle hit adds 0.05 to the speed, up to maxSpeed.
            double offset = Math.max(-1, Math.min(1,
                    (ballX - (paddleX + paddleWidth() / 2.0)) / (paddleWidth() / 2.0)));
            double speed = Math.min(maxSpeed(), Math.hypot(velocityX, velocityY) + 0.05);
            double angle = offset * MAX_BOUNCE_ANGLE;
            velocityX = speed * Math.sin(angle);
            velocityY = -speed * Math.cos(angle);
            if (soundEnabled) AntOSUiSounds.play(AntOSUiSounds.Cue.BREAKOUT_PADDLE);
        }
        if (ballY - BALL_RADIUS > height - 15) loseBall();
    }

    private void loseBall() {
        lives--;
        launched = false;
        // Lives never go below zero. If any are left, a short serve delay and a message come
        // before the automatic relaunch.
        if (lives <= 0) { lives = 0; gameOver = true; overTicks = 0; }
        else {
            serveTicks = 16;
            message = tr("computer.antos.nether_breakout.next_ball");
            messageTicks = 30;
        }
        if (soundEnabled) AntOSUiSounds.play(AntOSUiSounds.Cue.BREAKOUT_MISS);
    }

    /**
     * Tests the ball's square against each non-empty brick for overlap. The first overlap in
     * row-major order is damaged and the scan stops. Edges that only touch do not count, because
     * the tests use <= and >=.
     */
    private boolean hitBrick() {
        int brickWidth = brickWidth(), brickHeight = rowHeight() - 2;
        double left = ballX - BALL_RADIUS, right = ballX + BALL_RADIUS;
        double top = ballY - BALL_RADIUS, bottom = ballY + BALL_RADIUS;
        for (int r = 0; r < ROWS; r++) {
            int by = brickY(r);
            if (bottom <= by || top >= by + brickHeight) continue;
            for (int c = 0; c < COLS; c++) {
                if (bricks[r][c] == 0) continue;
                int bx = brickX(c);
                if (right <= bx || left >= bx + brickWidth) continue;
                damage(r, c);
                hitFlash = 3;
                return true;
            }
        }
        return false;
    }

    private void damage(int r, int c) {
        // Bedrock absorbs the hit and only plays a sound. It never changes and never counts toward
        // clearing.
        if (bricks[r][c] == BEDROCK) {
            if (soundEnabled) AntOSUiSounds.play(AntOSUiSounds.Cue.BREAKOUT_HIT);
            return;
        }
        bricks[r][c]--;
        if (bricks[r][c] > 0) {
            if (soundEnabled) AntOSUiSounds.play(AntOSUiSounds.Cue.BREAKOUT_HIT);
            return;
        }
        breakBrick(r);
        // cleared has just been incremented, so a drop appears on the 5th, 10th and 15th broken
        // brick, but only if none is already falling. TNT breaks also raise cleared and so shift
        // this count.
        if (dropType == 0 && cleared % 5 == 0) {
            dropType = random.nextInt(3) + 1;
            dropBrickRow = r;
            dropBrickColumn = c;
            dropX = brickX(c) + brickWidth() / 2.0;
            dropY = brickY(r) + (rowHeight() - 2) / 2.0;
        }
        if (soundEnabled) AntOSUiSounds.play(AntOSUiSounds.Cue.BREAKOUT_BRICK);
        checkCleared();
    }

    private void breakBrick(int r) {
        // Higher rows are worth more: row 0 gives 60 points and row 4 gives 20.
        score += (ROWS - r) * 10;
        cleared++;
    }

    private void checkCleared() {
        if (remainingBricks() > 0) return;
        waveCleared = true;
        launched = false;
        overTicks = 0;
        dropType = 0;
    }

    private void activateDrop() {
        if (dropType == 1) {
            int row = dropBrickRow, col = dropBrickColumn;
            // TNT empties the 3 by 3 block around the brick that released it, clipped at the grid
            // edges. Each breakable brick scores regardless of its hit points, and bedrock is left
            // in place.
            for (int r = Math.max(0, row - 1); r <= Math.min(ROWS - 1, row + 1); r++) {
                for (int c = Math.max(0, col - 1); c <= Math.min(COLS - 1, col + 1); c++) {
                    if (bricks[r][c] != 0 && bricks[r][c] != BEDROCK) {
                        bricks[r][c] = 0;
                        breakBrick(r);
                    }
                }
            }
            message = tr("computer.antos.nether_breakout.tnt");
        } else if (dropType == 2) {
            widePaddle = true;
            paddleTicks = 600;
            clampPaddle();
            message = tr("computer.antos.nether_breakout.slime");
        } else {
            // At MAX_LIVES the tear gives 50 points instead of a life.
            if (lives < MAX_LIVES) lives++;
            else score += 50;
            message = tr("computer.antos.nether_breakout.extra_life");
        }
        messageTicks = 50;
        if (soundEnabled) AntOSUiSounds.play(AntOSUiSounds.Cue.BREAKOUT_POWERUP);
        checkCleared();
    }

    private void drawDrop(ThemedGraphics g, int x, int y) {
        int cx = x + (int) dropX, cy = y + (int) dropY;
        g.fill(cx - 10, cy - 10, cx + 10, cy + 10, Ui.PANEL);
        g.renderOutline(cx - 10, cy - 10, 20, 20, Ui.GAME_OUTLINE);
        g.renderItem(dropType == 1 ? TNT : dropType == 2 ? SLIME : EXTRA_LIFE, cx - 8, cy - 8);
    }

    /**
     * The unlaunched ball sits centred on the paddle, with its bottom touching the paddle top.
     */
    private void restBall() { ballX = paddleX + paddleWidth() / 2.0; ballY = paddleTop() - BALL_RADIUS; }
    /**
     * Keeps a 5-pixel margin on both sides.
     */
    private void clampPaddle() { paddleX = Math.max(5, Math.min(width - paddleWidth() - 5, paddleX)); }

    private static int brickColor(int hp) {
        return switch (hp) {
            case 1 -> Ui.mix(Ui.ERROR, Ui.PANEL, 0.35F);
            case 2 -> Ui.mix(Ui.ACCENT, Ui.ERROR, 0.45F);
            case 3 -> Ui.mix(Ui.TEXT_BRIGHT, Ui.PANEL, 0.25F);
            case 4 -> Ui.mix(Ui.GAME_OUTLINE, Ui.TEXT_STRONG, 0.35F);
            default -> Ui.mix(Ui.BACKGROUND, Ui.TEXT_MUTED, 0.30F);
        };
    }

    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Truncates text to the pixel width and adds an ellipsis. It returns an empty string when not
     * even the ellipsis fits.
     */
    private static String fit(Font font, String text, int width) {
        if (font.width(text) <= width) return text;
        if (width <= font.width("...")) return "";
        return font.plainSubstrByWidth(text, width - font.width("...")) + "...";
    }

    /**
     * The base speed rises 0.35 per wave from 3.9 and reaches its 5.5 cap at wave 6, where 3.9 + 5
     * × 0.35 = 5.65 is clamped.
     */
    private double baseSpeed() { return Math.min(5.5, 3.9 + (wave - 1) * 0.35); }
    /**
     * Paddle hits can speed the ball up to this limit: 5.6 at wave 1, capped at 7.5 from wave 6
     * on.
     */
    private double maxSpeed() { return Math.min(7.5, 5.6 + (wave - 1) * 0.4); }
    private int paddleTop() { return height - 26; }
    /**
     * Row height is (height - 90) / 6, clamped to 10 to 18. The default height of 190 gives 16, so
     * bricks are 14 pixels tall with a 2-pixel gap.
     */
    private int rowHeight() { return Math.max(10, Math.min(18, (height - 90) / ROWS)); }
    /**
     * Ten columns with 2-pixel gaps share the width minus 16. At width 374 that is (374 - 16 - 18)
     * / 10 = 34.
     */
    private int brickWidth() { return Math.max(10, (width - 16 - (COLS - 1) * 2) / COLS); }
    /**
     * The grid is centred. At width 374 it spans 10 × 36 - 2 = 358 pixels, which gives a left
     * offset of 8, and it never starts closer than 7 pixels to the edge.
     */
    private int brickX(int c) { return Math.max(7, (width - (COLS * (brickWidth() + 2) - 2)) / 2) + c * (brickWidth() + 2); }
    private int brickY(int r) { return BRICK_TOP + r * rowHeight(); }
    private int paddleWidth() { return widePaddle ? 58 : 38; }

    private int remainingBricks() {
        int remaining = 0;
        // Bedrock is excluded, so a wave counts as cleared when only bedrock remains.
        for (int[] row : bricks) for (int brick : row) if (brick > 0 && brick != BEDROCK) remaining++;
        return remaining;
    }
}
