/*
 * Checks ChessGame's rules by replaying games written in coordinate notation. The move helper
 * turns text such as "e2e4" into a ChessMove, and the play helper feeds a space-separated list
 * into one game, failing on the first move the game refuses. The tests cover castling, en passant,
 * promotion, mate, stalemate, resignation, the fifty-move rule and ChessAi's choices. They use
 * copy to try alternatives without changing the game they came from.
 */
package com.eltelio.antos.content.client.game.chess;

import static com.eltelio.antos.content.client.game.chess.ChessPieceType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import org.junit.jupiter.api.Test;

class ChessGameTest {
    /** A move in coordinate notation, e.g. "e2e4" or "b7b8n". */
    private static ChessMove move(String text) {
        // A fifth character names the promotion piece; any letter other than q, r or b gives
        // KNIGHT.
        ChessPieceType promotion = text.length() < 5 ? null : switch (text.charAt(4)) {
            case 'q' -> QUEEN; case 'r' -> ROOK; case 'b' -> BISHOP; default -> KNIGHT;
        };
        // The column counts from file a and the row counts down from rank 8, so "e2e4" becomes (4,
        // 6) to (4, 4).
        return new ChessMove(text.charAt(0) - 'a', '8' - text.charAt(1), text.charAt(2) - 'a', '8' - text.charAt(3), promotion);
    }

    private static ChessGame play(ChessGame game, String moves) {
        for (String text : moves.split(" ")) assertTrue(game.play(move(text)), text);
        return game;
    }

    private static ChessGame play(String moves) {
        return play(new ChessGame(), moves);
    }

    @Test
    void castlingNeedsAnUnattackedPath() {
        // Black's bishop on a6 covers f1, the square the king crosses.
        ChessGame game = play("e2e4 b7b6 g1f3 c8a6 g2g3 e7e6 f1g2 g8f6");
        assertFalse(game.play(move("e1g1")));
        play(game, "d2d3 f8e7 e1g1");
        // Column 5 and row 7 is f1, where the rook lands; (7, 7) is h1, which it left.
        assertEquals(new ChessPiece(ChessColor.WHITE, ROOK), game.piece(5, 7));
        assertNull(game.piece(7, 7));
        // A rook that left its square and came back has lost the right.
        ChessGame rookMoved = play("e2e4 e7e5 g1f3 g8f6 f1c4 f8c5 h1g1 b8c6 g1h1 c6b8");
        assertFalse(rookMoved.play(move("e1g1")));
    }

    @Test
    void enPassantOnlyRightAfterTheDoubleStep() {
        ChessGame game = play("e2e4 a7a6 e4e5 d7d5 e5d6");
        // d5 (3, 3) is empty because the pawn that double-stepped there was captured en passant.
        assertNull(game.piece(3, 3));
        // After a2a3 and a6a5, the double step is no longer the last move, so e5d6 is refused.
        assertFalse(play("e2e4 a7a6 e4e5 d7d5 a2a3 a6a5").play(move("e5d6")));
    }

    @Test
    void promotionToEachPiece() {
        ChessGame game = play("b2b4 a7a5 b4a5 b8c6 a5a6 g7g6 a6b7 g6g5");
        // The b7 pawn can push to b8 or take on a8 or c8, each with four promotion pieces: 3 × 4 =
        // 12 moves.
        assertEquals(12, game.legalMovesFrom(1, 1).size());
        // Reaching the last rank without a promotion piece is refused.
        assertFalse(game.copy().play(move("b7b8")));
        for (ChessPieceType type : new ChessPieceType[]{QUEEN, ROOK, BISHOP, KNIGHT}) {
            ChessGame promoted = game.copy();
            assertTrue(promoted.play(new ChessMove(1, 1, 0, 0, type)));
            assertEquals(new ChessPiece(ChessColor.WHITE, type), promoted.piece(0, 0));
        }
        // The promotions were played on copies, so the original game still has b8 empty.
        assertNull(game.piece(1, 0));
    }

    @Test
    void mateAndStalemateEndTheGame() {
        // Fool's mate: the queen on h4 checks a king that cannot escape.
        ChessGame mate = play("f2f3 e7e5 g2g4 d8h4");
        assertEquals(ChessGame.Status.BLACK_WON, mate.status());
        assertFalse(mate.status().draw());
        assertTrue(mate.inCheck(ChessColor.WHITE));
        assertFalse(mate.play(move("a2a3")));
        ChessGame stalemate = play("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6");
        assertEquals(ChessGame.Status.STALEMATE, stalemate.status());
        assertTrue(stalemate.status().draw());
        ChessGame resigned = new ChessGame();
        resigned.resign(ChessColor.WHITE);
        assertEquals(ChessGame.Status.BLACK_WON, resigned.status());
    }

    @Test
    void fiftyMoveRule() {
        ChessGame game = new ChessGame();
        // 24 rounds of four knight moves give 96 half-moves with no pawn move or capture.
        for (int i = 0; i < 24; i++) play(game, "g1f3 g8f6 f3g1 f6g8");
        // A pawn move resets the half-move clock to 0.
        assertEquals(0, play(game.copy(), "e2e4").halfmoveClock());
        // This makes 99 half-moves, one short of the draw.
        play(game, "g1f3 g8f6 f3g1");
        assertEquals(ChessGame.Status.PLAYING, game.status());
        play(game, "f6g8");
        assertEquals(ChessGame.Status.FIFTY_MOVES, game.status());
        assertFalse(game.play(move("e2e4")));
        // The full-move number starts at 1 and has grown by one for each of Black's 50 moves.
        assertEquals(51, game.fullmoveNumber());
    }

    @Test
    void aiPlaysLegalMovesAndFindsMate() {
        ChessGame game = play("e2e4 e7e5 g1f3");
        for (ChessDifficulty difficulty : ChessDifficulty.values())
            assertTrue(game.legalMoves().contains(ChessAi.choose(game, difficulty, new Random(1), () -> false)), difficulty.name());
        // From the position before Fool's mate, HARD finds the mate in one.
        assertEquals(move("d8h4"), ChessAi.choose(play("f2f3 e7e5 g2g4"), ChessDifficulty.HARD, new Random(1), () -> false));
        // A mated side has no legal move, so choose returns null.
        assertNull(ChessAi.choose(play("f2f3 e7e5 g2g4 d8h4"), ChessDifficulty.EASY, new Random(1), () -> false));
        // When the last argument already answers true, choose returns null even though moves
        // exist.
        assertNull(ChessAi.choose(game, ChessDifficulty.HARD, new Random(1), () -> true));
    }
}
