/*
 * Picks a computer chess move with a depth-limited minimax search that uses alpha-beta pruning.
 * choose handles the top ply itself: it shuffles and orders the root moves, then calls search on
 * each resulting position. search recurses through game.after until depth runs out and scores each
 * leaf with evaluate, which adds piece values, positional bonuses, mobility and check terms from
 * the AI's side. Difficulty sets the depth, a chance to play a random legal move instead, and
 * random noise added to root scores. The cancelled supplier is polled so a caller can abort, and
 * choose then returns null.
 */
package com.eltelio.antos.content.client.game.chess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

public final class ChessAi {
    private static final int MATE = 1_000_000;

    private ChessAi() {
    }

    /**
     * Returns null when there are no legal moves or when cancelled. Shuffling before the stable
     * sort randomizes the order of moves with equal order scores. Only the root lower bound alpha
     * tightens across moves; beta stays at 2*MATE.
     */
    public static ChessMove choose(ChessGame game, ChessDifficulty difficulty, Random random, BooleanSupplier cancelled) {
        List<ChessMove> moves = new ArrayList<>(game.legalMoves());
        if (moves.isEmpty()) {
            return null;
        }
        // With EASY's 0.30 chance, about three in ten calls skip the search entirely.
        if (random.nextDouble() < difficulty.blunderChance()) {
            return moves.get(random.nextInt(moves.size()));
        }

        ChessColor ai = game.turn();
        Collections.shuffle(moves, random);
        order(game, moves);

        ChessMove best = moves.get(0);
        int bestScore = Integer.MIN_VALUE;
        int alpha = -MATE * 2;
        for (ChessMove move : moves) {
            if (cancelled.getAsBoolean()) {
                return null;
            }
            int score = search(
                    game.after(move), difficulty.depth() - 1, alpha, MATE * 2, ai, 1, cancelled);
            if (difficulty.noise() > 0) {
                // NORMAL noise 25 draws nextInt(51) - 25, so each score shifts by -25..25 before
                // the comparison.
                score += random.nextInt(difficulty.noise() * 2 + 1) - difficulty.noise();
            }
            if (score > bestScore) {
                bestScore = score;
                best = move;
            }
            alpha = Math.max(alpha, bestScore - difficulty.noise());
        }
        return best;
    }

    private static int search(
            ChessGame game,
            int depth,
            int alpha,
            int beta,
            ChessColor ai,
            int ply,
            BooleanSupplier cancelled
    ) {
        if (depth <= 0) {
            return evaluate(game, ai);
        }
        List<ChessMove> moves = game.legalMoves();
        if (moves.isEmpty()) {
            if (!game.inCheck(game.turn())) {
                return 0;
            }
            // This is checkmate, and the side to move has lost. Offsetting by ply prefers faster
            // mates and delays being mated: a mate found at ply 1 scores 999,999 for the AI, and
            // one at ply 3 scores 999,997.
            return game.turn() == ai ? -MATE + ply : MATE - ply;
        }
        // A halfmove clock of 100 or insufficient material scores as a draw.
        if (game.halfmoveClock() >= 100 || game.insufficientMaterial()) {
            return 0;
        }
        // A cancelled search returns a neutral 0. choose sees the flag before its next root move
        // and returns null.
        if (cancelled.getAsBoolean()) {
            return 0;
        }

        order(game, moves);
        boolean maximizing = game.turn() == ai;
        int best = maximizing ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        for (ChessMove move : moves) {
            int score = search(
                    game.after(move), depth - 1, alpha, beta, ai, ply + 1, cancelled);
            if (maximizing) {
                best = Math.max(best, score);
                alpha = Math.max(alpha, best);
            } else {
                best = Math.min(best, score);
                beta = Math.min(beta, best);
            }
            // Cut off once the window closes, because the other side already has a better option
            // elsewhere.
            if (beta <= alpha) {
                break;
            }
        }
        return best;
    }

    private static int evaluate(ChessGame game, ChessColor ai) {
        int score = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                ChessPiece piece = game.piece(x, y);
                if (piece == null) {
                    continue;
                }
                int value = piece.type().value() + positional(piece, x, y);
                score += piece.color() == ai ? value : -value;
            }
        }
        // Each unit of pseudo-mobility difference is worth 3, and giving check is worth 35.
        score += (game.pseudoMobility(ai) - game.pseudoMobility(ai.opposite())) * 3;
        if (game.inCheck(ai.opposite())) {
            score += 35;
        }
        if (game.inCheck(ai)) {
            score -= 35;
        }
        return score;
    }

    private static int positional(ChessPiece piece, int x, int y) {
        // centerDistance counts half-squares from the middle of the board: 2 on the four
        // central squares and 14 in a corner. So a knight scores 24 in the centre and -12 in a
        // corner.
        int centerDistance = Math.abs(2 * x - 7) + Math.abs(2 * y - 7);
        return switch (piece.type()) {
            case PAWN -> {
                // White pawns advance toward y 0 from y 6, and black pawns toward y 7 from y 1. A
                // white pawn on y 4 in file 3 gets 2*8+6 = 22.
                int forward = piece.color() == ChessColor.WHITE ? 6 - y : y - 1;
                int centralFile = x >= 2 && x <= 5 ? 6 : 0;
                yield forward * 8 + centralFile;
            }
            case KNIGHT -> 30 - centerDistance * 3;
            case BISHOP -> 20 - centerDistance * 2;
            case ROOK -> 5;
            case QUEEN -> 10 - centerDistance;
            case KING -> y == piece.color().backRank() ? 12 : 0;
        };
    }

    /**
     * Sorts by orderScore in descending order so that likely strong moves are searched first and
     * alpha-beta cutoffs come earlier. The scores read the board before the move.
     */
    private static void order(ChessGame game, List<ChessMove> moves) {
        moves.sort((first, second) -> Integer.compare(
                orderScore(game, second), orderScore(game, first)));
    }

    private static int orderScore(ChessGame game, ChessMove move) {
        ChessPiece moving = game.piece(move.fromX(), move.fromY());
        ChessPiece captured = game.piece(move.toX(), move.toY());
        int score = 0;
        if (captured != null && moving != null) {
            // Most valuable victim first, and among those, the cheapest attacker first.
            score += captured.type().value() * 10 - moving.type().value();
        }
        if (move.isPromotion()) {
            score += move.promotion().value();
        }
        if (move.isCastle(moving)) {
            score += 75;
        }
        return score;
    }
}
