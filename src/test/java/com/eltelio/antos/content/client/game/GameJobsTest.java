/*
 * Tests the built-in computer games. It checks the registry's game list and drives each session
 * straight with host key codes and mouse buttons. It checks that a Minesweeper first click is
 * safe, that Fliptris scores a line clear, and that daily Antcoin rewards are claimed through the
 * server. Sessions are rendered into an offscreen image at the fixed X, Y, W, H area before being
 * clicked, because the click coordinates assume that layout. Private session fields are read and
 * set by reflection.
 */
package com.eltelio.antos.content.client.game;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.antos.RunnerHarness;
import com.eltelio.antos.api.client.game.ComputerGame;
import com.eltelio.antos.api.client.game.ComputerGameRegistry;
import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.AntOSPlayerText;
import com.eltelio.antos.content.client.AntazonClientState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.game.chess.*;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.ComputerNetworking;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameJobsTest {
    /** The game area GamesApp hands a session: drawn at (X, Y), mouse given relative to it. */
    private static final int X = 10, Y = 36, W = 400, H = 200;

    @TempDir
    Path dir;

    @Test
    void gamesListOffersTheFiveBuiltInGames() {
        try (RunnerHarness.Game ignored = RunnerHarness.connect(dir, "Dev", false)) {
            // Registry order is checked too, so the list must come back in this exact order.
            List<ComputerGame> games = List.copyOf(ComputerGameRegistry.all());
            assertEquals(List.of("chess", "minesweeper", "fliptris", "cake_stack", "nether_breakout"),
                    games.stream().map(game -> game.id().getPath()).toList());
            // create() is expected to return a session of each game's own class.
            assertEquals(List.of(ChessSession.class, MinesweeperSession.class, FliptrisProgram.class,
                    CakeStackProgram.class, NetherBreakoutSession.class), games.stream().map(game -> game.create().getClass()).toList());
            // GamesApp lists a game that needs no disk only when it is included by default.
            assertTrue(games.stream().allMatch(game -> game.includedByDefault() && game.diskId() == null));
        }
    }

    @Test
    void eachSessionTakesHostKeysAndLeftClicks() throws Exception {
        // Chess: 30 ('1') starts Easy; left clicks e2, e4 push the pawn; the AI answers.
        ChessSession chess = new ChessSession();
        assertTrue(chess.keyPressed(30));
        // Rendering first gives the session the 400x200 area that the click coordinates below are
        // worked out for.
        draw(chess);
        // Column 4, row 6 to row 4 is e2 to e4; rows count from the top, with white at the bottom.
        chessMove(chess, 4, 6, 4, 4);
        ChessGame board = get(chess, "game");
        assertEquals(new ChessPiece(ChessColor.WHITE, ChessPieceType.PAWN), board.piece(4, 4));
        // The AI answers away from the test thread, so the test polls tick() every 20 ms for up to
        // 20 seconds while black is to move.
        for (long end = System.currentTimeMillis() + 20_000; board.turn() == ChessColor.BLACK
                && System.currentTimeMillis() < end; Thread.sleep(20)) chess.tick();
        assertEquals(ChessColor.WHITE, board.turn());

        // Minesweeper: a left click on the first menu row starts SMALL; left reveals, right flags.
        MinesweeperSession mines = new MinesweeperSession();
        draw(mines);
        // (20, 26) falls inside the first menu row.
        assertTrue(mines.mouseClicked(20, 26, 0));
        draw(mines);
        assertTrue(clickCell(mines, 4, 4, 0));
        boolean[][] revealed = get(mines, "revealed");
        int hidden = 0;
        while (revealed[hidden % 9][hidden / 9]) hidden++;
        clickCell(mines, hidden % 9, hidden / 9, 1);
        assertTrue(revealed[4][4] && this.<boolean[][]>get(mines, "flagged")[hidden % 9][hidden / 9]);

        // Fliptris: Left (80) moves, Space (44) hard-drops, P (19) pauses, a left click resumes.
        FliptrisProgram fliptris = new FliptrisProgram();
        draw(fliptris);
        assertTrue(fliptris.keyPressed(80));
        // After one Left press, the piece is expected at x 2.
        assertEquals(2, (int) get(fliptris, "pieceX"));
        assertTrue(fliptris.keyPressed(44) && (int) get(fliptris, "score") > 0);
        // The left click must both be handled and clear the pause.
        assertTrue(fliptris.keyPressed(19) && fliptris.mouseClicked(50, 50, 0));
        assertFalse((boolean) get(fliptris, "paused"));

        // Cake Stack: Space and a left click each drop a slab onto the tower.
        CakeStackProgram cake = new CakeStackProgram();
        draw(cake);
        assertTrue(cake.keyPressed(44) && cake.mouseClicked(50, 50, 0));
        // One slab from Space plus one from the click gives a score of 2.
        assertEquals(2, (int) get(cake, "score"));

        // Nether Breakout: Right (79) moves the paddle 14 px, Space launches the ball.
        NetherBreakoutSession breakout = new NetherBreakoutSession();
        draw(breakout);
        double paddle = get(breakout, "paddleX");
        assertTrue(breakout.keyPressed(79) && breakout.keyPressed(44));
        // The paddle must move by exactly 14 px.
        assertEquals(paddle + 14, (double) get(breakout, "paddleX"));
        assertTrue((boolean) get(breakout, "launched"));
    }

    @Test
    void minesweeperFirstClickIsAlwaysSafe() throws Exception {
        // The fixed seed makes the 200 random first clicks the same on every run.
        Random random = new Random(9);
        for (int round = 0; round < 200; round++) {
            MinesweeperSession session = new MinesweeperSession();
            assertTrue(session.keyPressed(30 + round % 2)); // SMALL 9x9, LARGE 16x10
            draw(session);
            boolean small = round % 2 == 0;
            // The cell size is read after rendering, so both the small and the large board are
            // clicked at their real scale.
            int cell = get(session, "cell"), column = random.nextInt(small ? 9 : 16), row = random.nextInt(small ? 9 : 10);
            // Aims at the middle of the chosen cell, past the 1 px outline.
            session.mouseClicked(1 + column * cell + cell / 2, 1 + row * cell + cell / 2, 0);
            assertFalse((boolean) get(session, "over"));
            boolean[][] mines = get(session, "mines");
            // No mine on the clicked cell or its neighbours.
            for (int c = Math.max(0, column - 1); c <= column + 1 && c < mines.length; c++)
                for (int r = Math.max(0, row - 1); r <= row + 1 && r < mines[c].length; r++) assertFalse(mines[c][r]);
        }
    }

    @Test
    void fliptrisLineClearScores() throws Exception {
        FliptrisProgram session = new FliptrisProgram();
        // The board is indexed board[row][column]. Row 0 is filled except for columns 3 to 6,
        // where the straight piece lands.
        int[][] board = get(session, "board");
        for (int column : new int[] {0, 1, 2, 7, 8, 9}) board[0][column] = 1;
        // The straight piece, flat on its box row 1, over the gap in columns 3-6.
        field(session, "piece").set(session, 0);
        field(session, "rotation").set(session, 0);
        field(session, "pieceX").set(session, 3);
        field(session, "pieceY").set(session, 18);
        // Space hard-drops the piece, which fills the gap and clears the row.
        assertTrue(session.keyPressed(44));
        // 19 rows hard-dropped at 2 each, plus 100 for one line at level 1.
        assertEquals(138, (int) get(session, "score"));
        assertEquals(1, (int) get(session, "lines"));
        // The cleared row is left fully empty.
        assertArrayEquals(new int[10], this.<int[][]>get(session, "board")[0]);
    }

    @Test
    void dailyRewardIsPaidOnceADayForAClearedBoardOrAChessWin() throws Exception {
        // The rewards come from settings, and they must be positive, or a paid claim and a refused
        // one would look the same in the wallet.
        long small = AntOSSettings.gameAntcoinReward("minesweeper_small");
        long easy = AntOSSettings.gameAntcoinReward("chess_easy");
        assertTrue(small > 0 && easy > 0);
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount("sweeper", "secret1");
            game.flush();
            ComputerGame.Session mines = ComputerGameRegistry.get(Identifier.parse("antos:minesweeper")).create();
            mines.keyPressed(30);
            clearBoard(mines, game);
            // The reward reply has the form "mode|amount".
            assertEquals("minesweeper_small|" + small, GameRewardClientState.get().data());
            assertEquals(small, wallet(game));
            assertShown(mines, Component.translatable("computer.antos.games.reward", small, AntOSPlayerText.currencyName()));

            mines.mouseClicked(10, 10, 0); // a click on the finished board starts it again
            clearBoard(mines, game);
            // A second clear on the same day is refused with "claimed", and the wallet does not
            // change.
            assertEquals("claimed", GameRewardClientState.get().error());
            assertEquals(small, wallet(game));
            assertShown(mines, Component.translatable("computer.antos.games.reward_claimed"));

            // A Chess win is its own mode: Scholar's mate against Easy.
            ChessSession chess = (ChessSession) ComputerGameRegistry.get(Identifier.parse("antos:chess")).create();
            chess.keyPressed(30);
            ChessGame position = new ChessGame();
            // The six moves are e4 e5 Bc4 Nc6 Qh5 Nf6, with each square written as (column, row
            // from the top). The move from (7, 3) to (5, 1) is then Qxf7 mate.
            for (int[] m : new int[][] {{4, 6, 4, 4}, {4, 1, 4, 3}, {5, 7, 2, 4}, {1, 0, 2, 2}, {3, 7, 7, 3}, {6, 0, 5, 2}})
                assertTrue(position.play(new ChessMove(m[0], m[1], m[2], m[3], null)));
            // Swaps the prepared position into the session, so the final move is played by clicks
            // as in a real game.
            field(chess, "game").set(chess, position);
            draw(chess);
            chessMove(chess, 7, 3, 5, 1);
            assertEquals(ChessGame.Status.WHITE_WON, position.status());
            game.flush();
            assertEquals("chess_easy|" + easy, GameRewardClientState.get().data());
            assertEquals(small + easy, wallet(game));

            // 24,000 overworld ticks are one Minecraft day, which makes the Minesweeper reward
            // claimable again.
            for (int tick = 0; tick < 24_000; tick++) game.server().overworld().tick();
            mines.mouseClicked(10, 10, 0);
            clearBoard(mines, game);
            assertEquals("minesweeper_small|" + small, GameRewardClientState.get().data());
            assertEquals(2 * small + easy, wallet(game));
        }
    }

    /** Reveals every safe cell of the small board by left clicks, then delivers the claim. */
    private void clearBoard(ComputerGame.Session session, RunnerHarness.Game game) throws Exception {
        draw(session);
        clickCell(session, 4, 4, 0);
        boolean[][] mines = get(session, "mines"), revealed = get(session, "revealed");
        // The revealed array is the session's live array, so cells opened by earlier reveals are
        // skipped.
        for (int c = 0; c < 9; c++) for (int r = 0; r < 9; r++) if (!mines[c][r] && !revealed[c][r]) clickCell(session, c, r, 0);
        assertTrue((boolean) get(session, "won"));
        // The flush delivers the win claim to the server and brings the reply back.
        game.flush();
    }

    /** A click on Minesweeper cell (column, row); at 400x200 a cell is 18 px, past a 1 px outline. */
    private static boolean clickCell(ComputerGame.Session session, int column, int row, int button) {
        // For example, column 4 is clicked at x = 1 + 4 * 18 + 9 = 82.
        return session.mouseClicked(1 + column * 18 + 9, 1 + row * 18 + 9, button);
    }

    private static void assertShown(ComputerGame.Session session, Component message) {
        // One tick before rendering, then the test looks for the translated message among the
        // drawn texts.
        session.tick();
        String text = message.getString();
        assertTrue(draw(session).texts().stream().anyMatch(drawn -> drawn.text().equals(text)), text);
    }

    private static long wallet(RunnerHarness.Game game) {
        // Asks the server for the current wallet, so the value does not depend on any earlier
        // reply.
        ComputerNetworking.requestAntazonWallet();
        game.flush();
        return AntazonClientState.wallet();
    }

    /** Left clicks on two squares; the board sits 9 px right and 1 px down, 20 px squares at 400x200. */
    private static void chessMove(ChessSession chess, int fromX, int fromY, int toX, int toY) {
        // For example, e2 at (4, 6) is clicked at x = 9 + 80 + 10 = 99 and y = 1 + 120 + 10 = 131.
        assertTrue(chess.mouseClicked(9 + fromX * 20 + 10, 1 + fromY * 20 + 10, 0));
        assertTrue(chess.mouseClicked(9 + toX * 20 + 10, 1 + toY * 20 + 10, 0));
    }

    private static GuiGraphicsExtractor draw(ComputerGame.Session session) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(960, 540,
                new BufferedImage(960, 540, BufferedImage.TYPE_INT_ARGB).createGraphics());
        session.render(new ThemedGraphics(graphics), Minecraft.getInstance().font, X, Y, W, H, -1, -1);
        return graphics;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(Object owner, String name) throws ReflectiveOperationException {
        // The cast is unchecked, so a wrong type parameter fails later, where the value is used,
        // with a ClassCastException.
        return (T) field(owner, name).get(owner);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
