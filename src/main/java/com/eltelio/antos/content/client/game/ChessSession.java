/*
 * Runs a chess match in which the player moves White by clicking squares and the computer answers
 * as Black. tick drives the match: once White has moved and a short delay has passed, it copies
 * the game and hands the copy to a single background thread, then applies the returned move on a
 * later tick. The render methods draw either the difficulty menu or the board, side panel and
 * promotion picker, and record the board geometry that mouse clicks are mapped against. start,
 * menu, resign and close each bump a shared generation counter, which makes any running search
 * give up and keeps its result from being applied.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.api.client.game.ComputerGame;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.game.chess.ChessAi;
import com.eltelio.antos.content.client.game.chess.ChessColor;
import com.eltelio.antos.content.client.game.chess.ChessDifficulty;
import com.eltelio.antos.content.client.game.chess.ChessGame;
import com.eltelio.antos.content.client.game.chess.ChessMove;
import com.eltelio.antos.content.client.game.chess.ChessPiece;
import com.eltelio.antos.content.client.game.chess.ChessPieceType;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * AntOS Chess against the AI. The AI thinks on a shared background thread so
 * the screen does not wait for it.
 */
public final class ChessSession implements ComputerGame.Session {

    /**
     * One daemon thread at minimum priority is shared by every session, so searches run one at a
     * time and never keep the client process alive on exit.
     */
    private static final ExecutorService AI_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AntOS Chess");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private static final Map<ChessColor, Map<ChessPieceType, Identifier>> TEXTURES =
            new EnumMap<>(ChessColor.class);

    static {
        // Builds one texture id per colour and piece type from the lowercased enum names, for
        // example WHITE and QUEEN give antos:textures/gui/chess/white_queen.png.
        for (ChessColor color : ChessColor.values()) {
            Map<ChessPieceType, Identifier> byType = new EnumMap<>(ChessPieceType.class);
            for (ChessPieceType type : ChessPieceType.values()) {
                String name = color.name().toLowerCase(Locale.ROOT) + "_"
                        + type.name().toLowerCase(Locale.ROOT);
                byType.put(type, Identifier.fromNamespaceAndPath("antos",
                        "textures/gui/chess/" + name + ".png"));
            }
            TEXTURES.put(color, byType);
        }
    }

    /**
     * Order of the boxes in the promotion picker, left to right.
     */
    private static final ChessPieceType[] PROMOTIONS = {
            ChessPieceType.QUEEN, ChessPieceType.ROOK, ChessPieceType.BISHOP, ChessPieceType.KNIGHT};
    /**
     * Order in which captured pieces are shown; there is no king entry, so kings never appear in
     * the tray.
     */
    private static final ChessPieceType[] CAPTURE_ORDER = {
            ChessPieceType.QUEEN, ChessPieceType.ROOK, ChessPieceType.BISHOP,
            ChessPieceType.KNIGHT, ChessPieceType.PAWN};
    /**
     * Indexed by ChessPieceType ordinal, so the entries must follow that enum's declaration order.
     */
    private static final int[] START_COUNTS = {8, 2, 2, 2, 1, 1};
    /**
     * Width of the left strip that holds the rank labels; the board starts this far right of the
     * session origin.
     */
    private static final int RANK_GUTTER = 9;
    private static final int PANEL_GAP = 10;
    private static final int PAD = 8;
    /**
     * Minimum pause after the player's move before the AI search starts, so the reply does not
     * appear instantly.
     */
    private static final long AI_DELAY_MILLIS = 350L;

    private final GameButtons buttons = new GameButtons();
    private final Random random = new Random();
    private final GameRewardTracker rewards = new GameRewardTracker();

    private ChessDifficulty difficulty;
    private ChessGame game;
    /**
     * Both -1 means no square is selected; the panel hint checks selectedX < 0 for this.
     */
    private int selectedX = -1;
    private int selectedY = -1;
    /**
     * Legal moves from the selected square, replaced on each selection and emptied by
     * clearSelection.
     */
    private List<ChessMove> targets = List.of();
    /**
     * Non-empty only while the promotion picker is open; holds every promotion variant of the
     * chosen move.
     */
    private List<ChessMove> promotionChoices = List.of();
    private ChessMove lastMove;
    /**
     * Pending AI search; non-null also blocks player input through playerCanMove.
     */
    private CompletableFuture<ChessMove> thinking;
    /**
     * Read by the AI thread in its cancel check, hence volatile; any change makes an in-flight
     * search stop.
     */
    private volatile int generation;
    /**
     * Starts at 0, so the first Black turn after a fresh game is not delayed by a stale timestamp
     * beyond the normal delay.
     */
    private long playerMovedAt;
    private boolean resigned;
    private boolean finished;

    // Geometry of the last laid-out game, for hit and hover testing.
    private int cell = 20;
    /**
     * Stored relative to the session origin, matching the mouse coordinates mouseClicked receives.
     */
    private int boardLeft = RANK_GUTTER;
    private int boardTop;

    @Override
    public void tick() {
        // Rewards are ticked even with no game running, so their display keeps updating on the
        // menu.
        rewards.tick();
        if (game == null || finished) {
            return;
        }
        if (thinking != null) {
            if (!thinking.isDone()) {
                return;
            }
            // The future is done, so getNow returns the move, or null if the search failed or was
            // cancelled.
            ChessMove reply = thinking.getNow(null);
            thinking = null;
            // play returning false leaves the board untouched and lastMove unchanged.
            if (reply != null && game.play(reply)) {
                lastMove = reply;
            }
            // A null reply means the search was cancelled or failed; either way,
            // re-derive the game's state instead of assuming the AI's move stuck.
            checkFinished();
            return;
        }
        // Only after the player's delay has elapsed; with the delay at 350 ms, a move at time T
        // starts the search on the first tick at T+350 or later.
        if (game.turn() == ChessColor.BLACK
                && System.currentTimeMillis() - playerMovedAt >= AI_DELAY_MILLIS) {
            // The search works on a copy, so the UI thread can keep reading and rendering the live
            // game.
            ChessGame snapshot = game.copy();
            ChessDifficulty level = difficulty;
            // Captured so the cancel predicate can compare it with the live generation; start,
            // menu, resign or close change it and stop the search.
            int expected = generation;
            // Each search gets its own Random seeded from the session's, so the AI thread never
            // shares the session's Random.
            Random searchRandom = new Random(random.nextLong());
            thinking = CompletableFuture
                    .supplyAsync(
                            () -> ChessAi.choose(snapshot, level, searchRandom, () -> generation != expected),
                            AI_THREAD)
                    // A failed search yields no move instead of throwing from getNow.
                    .exceptionally(error -> null);
        }
    }

    @Override
    public void render(ThemedGraphics graphics, Font font, int x, int y, int width, int height) {
        // Renders with the mouse at (-1, -1), off the board, so no square or button is shown as
        // hovered.
        render(graphics, font, x, y, width, height, -1, -1);
    }

    @Override
    public void render(ThemedGraphics graphics, Font font, int x, int y, int width, int height,
            int mouseX, int mouseY) {
        // Resets the button list for this frame; clicks are later tested against the buttons laid
        // out here.
        buttons.begin(x, y);
        if (game == null) {
            renderMenu(graphics, font, x, y, width, mouseX, mouseY);
        } else {
            renderGame(graphics, font, x, y, width, height, mouseX, mouseY);
        }
        rewards.render(graphics, font, x, y, width, height);
    }

    private void renderMenu(ThemedGraphics graphics, Font font, int x, int y, int width,
            int mouseX, int mouseY) {
        graphics.drawString(font, GameButtons.trim(font,
                Component.translatable("computer.antos.chess.pick"), width - PAD),
                x, y, Ui.TEXT, false);
        int top = y + 16;
        // Each difficulty gets a 36-pixel row whose action starts a game at that level.
        for (ChessDifficulty option : ChessDifficulty.values()) {
            buttons.row(graphics, font, x, top, width - PAD,
                    Component.translatable("computer.antos.chess.difficulty." + option.id()),
                    Component.translatable("computer.antos.chess.difficulty." + option.id() + ".hint"),
                    GameRewardTracker.dailyBonus(option.rewardMode()),
                    mouseX, mouseY, () -> start(option));
            top += 36;
        }
    }

    private void renderGame(ThemedGraphics graphics, Font font, int x, int y, int width, int height,
            int mouseX, int mouseY) {
        // Smaller squares when the area is too small for 20px ones.
        this.cell = height >= 173 && width >= 300 ? 20 : 18;
        // 160 pixels at the 20-pixel size, 144 at 18.
        int side = cell * 8;
        int boardX = x + RANK_GUTTER;
        int boardY = y + 1;
        this.boardLeft = boardX - x;
        this.boardTop = boardY - y;
        // King square is outlined only while the game is running and the side to move is in check.
        int[] king = !finished && game.inCheck(game.turn()) ? game.kingSquare(game.turn()) : null;
        // floorDiv keeps points left of or above the board negative, for example mouseX 5 with
        // boardLeft 9 and cell 20 gives -1 rather than 0.
        int hoverX = Math.floorDiv(mouseX - boardLeft, cell);
        int hoverY = Math.floorDiv(mouseY - boardTop, cell);
        // Hover outline is hidden while the picker is open or while the player cannot move.
        boolean canHover = promotionChoices.isEmpty() && playerCanMove();

        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                int left = boardX + col * cell;
                int top = boardY + row * cell;
                // Square (0,0), top left, is light; lightness alternates with col + row.
                boolean light = (col + row) % 2 == 0;
                boolean last = lastMove != null && ((lastMove.fromX() == col && lastMove.fromY() == row)
                        || (lastMove.toX() == col && lastMove.toY() == row));
                // Selection wins over the last-move highlight, which wins over the plain square
                // colour.
                int fill = col == selectedX && row == selectedY ? Ui.BOARD_SELECTED
                        : last ? (light ? Ui.BOARD_LAST_LIGHT : Ui.BOARD_LAST_DARK)
                        : (light ? Ui.BOARD_LIGHT : Ui.SURFACE_DEEP);
                graphics.fill(left, top, left + cell, top + cell, fill);
                if (king != null && king[0] == col && king[1] == row) {
                    graphics.renderOutline(left, top, cell, cell, Ui.FOCUS);
                    graphics.renderOutline(left + 1, top + 1, cell - 2, cell - 2, Ui.FOCUS);
                }
                if (canHover && col == hoverX && row == hoverY) {
                    graphics.renderOutline(left, top, cell, cell, Ui.ACCENT);
                }
            }
        }
        // Outline sits one pixel outside the board on the left and top and wraps both edges, hence
        // side + 2.
        graphics.renderOutline(boardX - 1, y, side + 2, side + 2, Ui.GAME_OUTLINE);

        // Centres the 16-pixel piece sprite: inset 2 at cell 20, 1 at cell 18.
        int inset = (cell - 16) / 2;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                ChessPiece piece = game.piece(col, row);
                if (piece != null) {
                    drawPiece(graphics, piece, boardX + col * cell + inset,
                            boardY + row * cell + inset);
                }
            }
        }

        // Legal targets: a ring on captures, a dot on quiet squares.
        for (ChessMove move : targets) {
            int left = boardX + move.toX() * cell;
            int top = boardY + move.toY() * cell;
            // An occupied target square means a capture, shown as a ring; empty targets get a 4x4
            // dot at the square's centre.
            if (game.piece(move.toX(), move.toY()) != null) {
                graphics.renderOutline(left + 1, top + 1, cell - 2, cell - 2, Ui.ACCENT);
            } else {
                graphics.fill(left + cell / 2 - 2, top + cell / 2 - 2,
                        left + cell / 2 + 2, top + cell / 2 + 2, Ui.ACCENT);
            }
        }

        for (int index = 0; index < 8; index++) {
            // File letters a to h go under the columns; rank numbers run 8 down to 1 from the top
            // row, so row 0 is rank 8.
            String file = Character.toString((char) ('a' + index));
            graphics.drawString(font, file,
                    boardX + index * cell + (cell - font.width(file)) / 2 + 1,
                    boardY + side + 3, Ui.TEXT_MUTED, false);
            String rank = Integer.toString(8 - index);
            // Rank digits are centred in the 8 pixels at the left of the gutter.
            graphics.drawString(font, rank,
                    x + (8 - font.width(rank)) / 2,
                    boardY + index * cell + (cell - 7) / 2, Ui.TEXT_MUTED, false);
        }

        // Panel starts PANEL_GAP right of the board outline and takes the rest of the width, with
        // the same height as the outlined board.
        int panelX = boardX + side + 1 + PANEL_GAP;
        renderPanel(graphics, font, panelX, y, x + width - panelX, side + 2, mouseX, mouseY);

        // Drawn last so the picker covers the board and pieces.
        if (!promotionChoices.isEmpty()) {
            renderPromotion(graphics, font, boardX, boardY, side);
        }
    }

    private void renderPanel(ThemedGraphics graphics, Font font, int x, int y, int width, int height,
            int mouseX, int mouseY) {
        GameButtons.panel(graphics, x, y, width, height, false);
        int inner = width - PAD * 2;
        Component difficultyLabel = Component.translatable("computer.antos.chess.difficulty." + difficulty.id());
        Component moveNumber = Component.translatable("computer.antos.chess.move",
                game.fullmoveNumber());
        // Move number is right-aligned first, so the difficulty label can be trimmed to the space
        // left of it with a 6-pixel gap.
        graphics.drawString(font, moveNumber, x + width - PAD - font.width(moveNumber),
                y + PAD, Ui.TEXT_MUTED, false);
        graphics.drawString(font, GameButtons.trim(font, difficultyLabel, inner - font.width(moveNumber) - 6),
                x + PAD, y + PAD, Ui.TEXT_STRONG, false);
        graphics.fill(x + PAD, y + PAD + 13, x + width - PAD, y + PAD + 14, Ui.GAME_OUTLINE);

        Component headline;
        Component hint = Component.empty();
        int headlineColor = Ui.TEXT;
        ChessGame.Status status = game.status();
        // Resignation is checked before the game status, so a resigned game always reads as lost.
        if (resigned) {
            headline = Component.translatable("computer.antos.chess.lost");
            hint = Component.translatable("computer.antos.chess.resigned");
        } else if (status == ChessGame.Status.WHITE_WON) {
            headline = Component.translatable("computer.antos.chess.won");
            hint = Component.translatable("computer.antos.chess.checkmate");
            headlineColor = Ui.ACCENT;
        } else if (status == ChessGame.Status.BLACK_WON) {
            headline = Component.translatable("computer.antos.chess.lost");
            hint = Component.translatable("computer.antos.chess.checkmate");
        } else if (status.draw()) {
            headline = Component.translatable("computer.antos.chess.draw");
            hint = Component.translatable(
                    "computer.antos.chess.draw." + status.name().toLowerCase(Locale.ROOT));
        } else if (game.turn() == ChessColor.BLACK) {
            headline = Component.translatable("computer.antos.chess.thinking");
            hint = Component.translatable("computer.antos.chess.thinking_hint");
        } else if (game.inCheck(ChessColor.WHITE)) {
            headline = Component.translatable("computer.antos.chess.check");
            hint = Component.translatable("computer.antos.chess.check_hint");
            headlineColor = Ui.ACCENT;
        } else {
            headline = Component.translatable("computer.antos.chess.your_move");
            hint = Component.translatable(selectedX < 0
                    ? "computer.antos.chess.select_hint"
                    : "computer.antos.chess.target_hint");
        }
        graphics.drawString(font, GameButtons.trim(font, headline, inner), x + PAD, y + PAD + 20,
                headlineColor, false);
        GameButtons.wrap(graphics, font, hint, x + PAD, y + PAD + 32, inner, Ui.TEXT_MUTED, 2);

        // One 18-pixel button row sits at the bottom, PAD above the panel's lower edge.
        int bottom = y + height - PAD - GameButtons.BUTTON_HEIGHT;
        int tray = y + PAD + 58;
        // The captured tray needs 45 pixels of room and 6 more above the button. At cell 20 the
        // panel is 162 tall, so the tray starts at y+66 and must end by y+130; it ends at y+111
        // and is drawn.
        if (tray + 45 <= bottom - 6) {
            graphics.drawString(font, Component.translatable("computer.antos.chess.captured"), x + PAD,
                    tray, Ui.TEXT_MUTED, false);
            // Black's lost pieces go on the upper row and White's on the lower, each 16 pixels
            // tall with room between.
            drawCaptured(graphics, ChessColor.BLACK, x + PAD, tray + 11, inner);
            drawCaptured(graphics, ChessColor.WHITE, x + PAD, tray + 29, inner);
        }

        if (finished) {
            int gap = 4;
            // Two buttons split the inner width; the second is right-aligned, so an odd width
            // leaves one spare pixel between them.
            int each = (inner - gap) / 2;
            buttons.button(graphics, font, x + PAD, bottom, each,
                    Component.translatable("computer.antos.games.again"), mouseX, mouseY,
                    () -> start(difficulty));
            buttons.button(graphics, font, x + PAD + inner - each, bottom, each,
                    Component.translatable("computer.antos.games.menu"), mouseX, mouseY, this::menu);
        } else {
            buttons.button(graphics, font, x + PAD, bottom, inner,
                    Component.translatable("computer.antos.chess.resign"), mouseX, mouseY,
                    this::resign);
        }
    }

    /**
     * Works out captures from the pieces still on the board rather than from a move log, counting
     * by type for one colour.
     */
    private void drawCaptured(ThemedGraphics graphics, ChessColor color, int x, int y, int width) {
        int[] counts = new int[ChessPieceType.values().length];
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                ChessPiece piece = game.piece(col, row);
                if (piece != null && piece.color() == color) {
                    counts[piece.type().ordinal()]++;
                }
            }
        }
        // Pieces beyond the starting count came from promoted pawns, which were not captured.
        int promotions = 0;
        for (ChessPieceType type : CAPTURE_ORDER) {
            promotions += Math.max(0, counts[type.ordinal()] - START_COUNTS[type.ordinal()]);
        }
        List<ChessPieceType> captured = new ArrayList<>();
        for (ChessPieceType type : CAPTURE_ORDER) {
            int gone = START_COUNTS[type.ordinal()] - counts[type.ordinal()];
            if (type == ChessPieceType.PAWN) {
                gone -= promotions;
            }
            for (int index = 0; index < gone; index++) {
                captured.add(type);
            }
        }
        if (captured.isEmpty()) {
            return;
        }
        // Spacing shrinks as the tray fills: five pieces in 100 pixels give (100 - 16) / 4 = 21,
        // capped to 14; fifteen pieces give 84 / 14 = 6; the floor of 4 lets sprites overlap.
        int step = captured.size() == 1 ? 16 : Math.max(4, Math.min(14, (width - 16) / (captured.size() - 1)));
        for (int index = 0; index < captured.size(); index++) {
            drawPiece(graphics, new ChessPiece(color, captured.get(index)), x + index * step, y);
        }
    }

    private void renderPromotion(ThemedGraphics graphics, Font font, int boardX, int boardY, int side) {
        // At cell 20 each box is 22 pixels, four boxes with 4-pixel gaps span 100, and the dialog
        // is 50 tall; it is at least as wide as the title plus padding and is centred on the
        // board.
        int box = cell + 2;
        int gap = 4;
        Component title = Component.translatable("computer.antos.chess.promote");
        int width = Math.max(PROMOTIONS.length * (box + gap) - gap + PAD * 2, font.width(title) + PAD * 2);
        int height = PAD + 12 + box + PAD;
        int left = boardX + (side - width) / 2;
        int top = boardY + (side - height) / 2;
        graphics.fill(left, top, left + width, top + height, Ui.alpha(Ui.SURFACE_SUNKEN, 240));
        graphics.renderOutline(left, top, width, height, Ui.BORDER_STRONG);
        graphics.drawString(font, title, left + (width - font.width(title)) / 2, top + PAD, Ui.TEXT, false);
        int inner = PROMOTIONS.length * (box + gap) - gap;
        int cursor = left + (width - inner) / 2;
        for (int index = 0; index < PROMOTIONS.length; index++) {
            int boxLeft = cursor + index * (box + gap);
            int boxTop = top + PAD + 12;
            ChessPieceType type = PROMOTIONS[index];
            GameButtons.panel(graphics, boxLeft, boxTop, box, box, false);
            drawPiece(graphics, new ChessPiece(ChessColor.WHITE, type),
                    boxLeft + (box - 16) / 2, boxTop + (box - 16) / 2);
            // Hit areas only; these are the sole buttons that mouseClicked can trigger while the
            // picker is open.
            buttons.hitOnly(boxLeft, boxTop, box, box, () -> promote(type));
        }
    }

    private static void drawPiece(ThemedGraphics graphics, ChessPiece piece, int x, int y) {
        // The preview tint is applied to the sprite and then reset to opaque white so later
        // drawing is not tinted.
        float[] tint = Ui.previewTint();
        graphics.setColor(tint[0], tint[1], tint[2], 1f);
        graphics.blit(TEXTURES.get(piece.color()).get(piece.type()), x, y, 16, 16, 0, 0, 16, 16, 16, 16);
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the picker is open every click is consumed, and any click that misses a picker box
        // closes it without moving.
        if (game != null && !promotionChoices.isEmpty()) {
            // Anything outside the picker cancels it.
            if (!buttons.click(mouseX, mouseY)) {
                promotionChoices = List.of();
            }
            return true;
        }
        // Only the left button (0) presses buttons; other buttons fall through to the board logic.
        if (button == 0 && buttons.click(mouseX, mouseY)) {
            return true;
        }
        if (game == null) {
            return false;
        }
        // Coordinates are relative to the session origin, like boardLeft and boardTop; Math.floor
        // keeps clicks just outside the top or left edge negative so they are rejected.
        int col = (int) Math.floor((mouseX - boardLeft) / cell);
        int row = (int) Math.floor((mouseY - boardTop) / cell);
        if (col < 0 || col > 7 || row < 0 || row > 7) {
            return false;
        }
        // A right click (1) on the board drops the selection even when it is not the player's turn.
        if (button == 1) {
            clearSelection();
            return true;
        }
        // Clicks while the AI is thinking, after the game ends, or with other buttons are consumed
        // but do nothing.
        if (button != 0 || !playerCanMove()) {
            return true;
        }

        // A promotion square yields one move per promotion piece, all with the same destination,
        // so several matches go to the picker; otherwise the first match is played.
        List<ChessMove> onSquare = new ArrayList<>();
        for (ChessMove move : targets) {
            if (move.toX() == col && move.toY() == row) {
                onSquare.add(move);
            }
        }
        if (!onSquare.isEmpty()) {
            if (onSquare.get(0).isPromotion()) {
                promotionChoices = onSquare;
            } else {
                playerMove(onSquare.get(0));
            }
            return true;
        }

        ChessPiece piece = game.piece(col, row);
        // Clicking a different white piece selects it; clicking the selected piece again, an empty
        // square or a black piece clears the selection.
        if (piece != null && piece.color() == ChessColor.WHITE
                && (col != selectedX || row != selectedY)) {
            selectedX = col;
            selectedY = row;
            targets = game.legalMovesFrom(col, row);
        } else {
            clearSelection();
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode) {
        if (game != null && !promotionChoices.isEmpty()) {
            // Picker keys are checked before anything else, so key 21 chooses a rook here instead
            // of restarting; any other key is left unhandled while the picker is open.
            ChessPieceType chosen = switch (keyCode) {
                case 20 -> ChessPieceType.QUEEN;
                case 21 -> ChessPieceType.ROOK;
                case 5 -> ChessPieceType.BISHOP;
                case 17 -> ChessPieceType.KNIGHT;
                default -> null;
            };
            if (chosen != null) {
                promote(chosen);
            }
            return chosen != null;
        }
        // Keys 30 upward map to difficulties in declaration order, only on the menu.
        if (game == null && keyCode >= 30
                && keyCode < 30 + ChessDifficulty.values().length) {
            start(ChessDifficulty.values()[keyCode - 30]);
            return true;
        }
        if (game != null && keyCode == 21) {
            start(difficulty);
            return true;
        }
        if (game != null && keyCode == 16) {
            menu();
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        // Bumping the generation makes a running search give up, and dropping the future means its
        // result is never applied.
        generation++;
        thinking = null;
    }

    private boolean playerCanMove() {
        // White may move only in a running game with no search pending and White to move.
        return game != null && !finished && thinking == null && game.turn() == ChessColor.WHITE;
    }

    private void promote(ChessPieceType type) {
        // Does nothing if no pending choice has that type, leaving the picker open.
        for (ChessMove move : promotionChoices) {
            if (move.promotion() == type) {
                promotionChoices = List.of();
                playerMove(move);
                return;
            }
        }
    }

    private void playerMove(ChessMove move) {
        // A move the game rejects changes nothing, so selection and timers stay as they were.
        if (!game.play(move)) {
            return;
        }
        lastMove = move;
        // Starts the delay that tick waits out before asking the AI.
        playerMovedAt = System.currentTimeMillis();
        clearSelection();
        checkFinished();
    }

    private void checkFinished() {
        // The finished flag ensures the reward is claimed at most once per game.
        if (finished || !game.status().over()) {
            return;
        }
        finished = true;
        // The reward goes only to a White win, and a resigned game never earns one.
        if (game.status() == ChessGame.Status.WHITE_WON && !resigned) {
            rewards.claim(difficulty.rewardMode());
        }
    }

    private void resign() {
        if (finished) {
            return;
        }
        // Cancels any search first, so the AI cannot move into a resigned game.
        generation++;
        thinking = null;
        resigned = true;
        // The game is resigned for White, then checkFinished records the end; the resigned flag
        // blocks any reward.
        game.resign(ChessColor.WHITE);
        clearSelection();
        promotionChoices = List.of();
        checkFinished();
    }

    private void start(ChessDifficulty level) {
        // A new generation discards any search still running for the previous game.
        generation++;
        difficulty = level;
        game = new ChessGame();
        thinking = null;
        lastMove = null;
        resigned = false;
        finished = false;
        promotionChoices = List.of();
        clearSelection();
    }

    private void menu() {
        // A null game sends rendering and input back to the difficulty menu.
        generation++;
        thinking = null;
        game = null;
        promotionChoices = List.of();
        clearSelection();
    }

    private void clearSelection() {
        // Both coordinates go back to -1 together, since the selection test needs both to match a
        // real square.
        selectedX = -1;
        selectedY = -1;
        targets = List.of();
    }
}
