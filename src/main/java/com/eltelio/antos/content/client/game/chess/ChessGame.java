/*
 * A chess position with the full rules: legal move generation (no move may leave the mover's own
 * king attacked), castling with rights tracking, en passant, promotion to any of four pieces, and
 * the end states checkmate, stalemate, fifty-move rule, insufficient material and resignation.
 * The board is 64 squares indexed y * 8 + x, with y 0 = rank 8 (Black's back rank). Pieces are
 * immutable records, so copy only clones the array; copies share no mutable state and can be
 * searched on another thread.
 */
package com.eltelio.antos.content.client.game.chess;

import java.util.ArrayList;
import java.util.List;

public final class ChessGame {
    private static final int[][] STRAIGHT = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] DIAGONAL = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int[][] ALL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int[][] KNIGHT = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final ChessPieceType[] BACK_ROW = {
            ChessPieceType.ROOK, ChessPieceType.KNIGHT, ChessPieceType.BISHOP, ChessPieceType.QUEEN,
            ChessPieceType.KING, ChessPieceType.BISHOP, ChessPieceType.KNIGHT, ChessPieceType.ROOK};
    private static final ChessPieceType[] PROMOTIONS = {
            ChessPieceType.QUEEN, ChessPieceType.ROOK, ChessPieceType.BISHOP, ChessPieceType.KNIGHT};

    private final ChessPiece[] board;
    private ChessColor turn;
    /** Castling rights as bits: 1 White king side, 2 White queen side, 4 Black king side, 8 Black queen side. */
    private int castling;
    /** Square a pawn skipped over with its double step on the previous move, or -1. */
    private int enPassant;
    private int halfmoveClock;
    private int fullmoveNumber;
    /** Set by resign; null while the result is decided by the position alone. */
    private Status resignation;

    public ChessGame() {
        board = new ChessPiece[64];
        for (int x = 0; x < 8; x++) {
            board[x] = new ChessPiece(ChessColor.BLACK, BACK_ROW[x]);
            board[8 + x] = new ChessPiece(ChessColor.BLACK, ChessPieceType.PAWN);
            board[48 + x] = new ChessPiece(ChessColor.WHITE, ChessPieceType.PAWN);
            board[56 + x] = new ChessPiece(ChessColor.WHITE, BACK_ROW[x]);
        }
        turn = ChessColor.WHITE;
        castling = 15;
        enPassant = -1;
        fullmoveNumber = 1;
    }

    private ChessGame(ChessGame other) {
        board = other.board.clone();
        turn = other.turn;
        castling = other.castling;
        enPassant = other.enPassant;
        halfmoveClock = other.halfmoveClock;
        fullmoveNumber = other.fullmoveNumber;
        resignation = other.resignation;
    }

    public ChessColor turn() {
        return turn;
    }

    public ChessPiece piece(int x, int y) {
        return board[y * 8 + x];
    }

    public int halfmoveClock() {
        return halfmoveClock;
    }

    public int fullmoveNumber() {
        return fullmoveNumber;
    }

    public ChessGame copy() {
        return new ChessGame(this);
    }

    /** Returns a new, mutable list of every legal move for the side to move. */
    public List<ChessMove> legalMoves() {
        List<ChessMove> moves = new ArrayList<>();
        pseudoMoves(turn, moves);
        moves.removeIf(move -> !keepsKingSafe(move));
        return moves;
    }

    /** Legal moves of the piece on the square; empty unless it belongs to the side to move. */
    public List<ChessMove> legalMovesFrom(int x, int y) {
        List<ChessMove> moves = new ArrayList<>();
        ChessPiece piece = inside(x, y) ? board[y * 8 + x] : null;
        if (piece != null && piece.color() == turn) {
            pieceMoves(x, y, piece, moves);
            moves.removeIf(move -> !keepsKingSafe(move));
        }
        return moves;
    }

    /** The position after the move, which is assumed legal; this game is left unchanged. */
    public ChessGame after(ChessMove move) {
        ChessGame next = new ChessGame(this);
        next.apply(move);
        return next;
    }

    /** Applies the move if the game is still running and the move is legal here. */
    public boolean play(ChessMove move) {
        if (status().over() || !legalMovesFrom(move.fromX(), move.fromY()).contains(move)) {
            return false;
        }
        apply(move);
        return true;
    }

    public void resign(ChessColor color) {
        resignation = color == ChessColor.WHITE ? Status.BLACK_WON : Status.WHITE_WON;
    }

    public boolean inCheck(ChessColor color) {
        return attacked(kingIndex(color), color.opposite());
    }

    public int[] kingSquare(ChessColor color) {
        int index = kingIndex(color);
        return new int[]{index % 8, index / 8};
    }

    /** Number of moves the colour could make ignoring checks, whoever is to move. */
    public int pseudoMobility(ChessColor color) {
        List<ChessMove> moves = new ArrayList<>();
        pseudoMoves(color, moves);
        return moves.size();
    }

    /**
     * True when neither side can ever mate: only kings, plus at most one knight or bishop, or any
     * number of bishops that all stand on squares of one colour.
     */
    public boolean insufficientMaterial() {
        int minors = 0;
        boolean knight = false;
        int shades = 0;
        for (int index = 0; index < 64; index++) {
            ChessPiece piece = board[index];
            if (piece == null || piece.type() == ChessPieceType.KING) {
                continue;
            }
            switch (piece.type()) {
                case KNIGHT -> knight = true;
                case BISHOP -> shades |= 1 << ((index % 8 + index / 8) % 2);
                default -> {
                    return false;
                }
            }
            minors++;
        }
        return minors <= 1 || (!knight && shades != 3);
    }

    public Status status() {
        if (resignation != null) {
            return resignation;
        }
        if (legalMoves().isEmpty()) {
            if (!inCheck(turn)) {
                return Status.STALEMATE;
            }
            return turn == ChessColor.WHITE ? Status.BLACK_WON : Status.WHITE_WON;
        }
        if (insufficientMaterial()) {
            return Status.INSUFFICIENT_MATERIAL;
        }
        return halfmoveClock >= 100 ? Status.FIFTY_MOVES : Status.PLAYING;
    }

    private void apply(ChessMove move) {
        int from = move.fromY() * 8 + move.fromX();
        int to = move.toY() * 8 + move.toX();
        ChessPiece moving = board[from];
        boolean pawn = moving.type() == ChessPieceType.PAWN;
        boolean capture = board[to] != null;
        if (pawn && to == enPassant) {
            board[move.fromY() * 8 + move.toX()] = null;
            capture = true;
        }
        board[to] = move.isPromotion() ? new ChessPiece(moving.color(), move.promotion()) : moving;
        board[from] = null;
        if (move.isCastle(moving)) {
            int row = move.fromY() * 8;
            boolean kingSide = move.toX() > move.fromX();
            board[row + (kingSide ? 5 : 3)] = board[row + (kingSide ? 7 : 0)];
            board[row + (kingSide ? 7 : 0)] = null;
        }
        enPassant = pawn && Math.abs(move.toY() - move.fromY()) == 2 ? (from + to) / 2 : -1;
        castling &= ~(rightsAt(from) | rightsAt(to));
        halfmoveClock = pawn || capture ? 0 : halfmoveClock + 1;
        if (turn == ChessColor.BLACK) {
            fullmoveNumber++;
        }
        turn = turn.opposite();
    }

    /** Castling rights lost when a piece leaves or arrives on the square: the king's or a rook's home. */
    private static int rightsAt(int square) {
        return switch (square) {
            case 63 -> 1;
            case 56 -> 2;
            case 60 -> 3;
            case 7 -> 4;
            case 0 -> 8;
            case 4 -> 12;
            default -> 0;
        };
    }

    /** Tries the move on this board, tests the mover's king, and restores the board. */
    private boolean keepsKingSafe(ChessMove move) {
        int from = move.fromY() * 8 + move.fromX();
        int to = move.toY() * 8 + move.toX();
        ChessPiece moving = board[from];
        ChessPiece captured = board[to];
        int passed = moving.type() == ChessPieceType.PAWN && to == enPassant ? move.fromY() * 8 + move.toX() : -1;
        ChessPiece passedPawn = passed >= 0 ? board[passed] : null;
        if (passed >= 0) {
            board[passed] = null;
        }
        board[to] = moving;
        board[from] = null;
        boolean safe = !inCheck(moving.color());
        board[from] = moving;
        board[to] = captured;
        if (passed >= 0) {
            board[passed] = passedPawn;
        }
        return safe;
    }

    private void pseudoMoves(ChessColor color, List<ChessMove> moves) {
        for (int index = 0; index < 64; index++) {
            ChessPiece piece = board[index];
            if (piece != null && piece.color() == color) {
                pieceMoves(index % 8, index / 8, piece, moves);
            }
        }
    }

    private void pieceMoves(int x, int y, ChessPiece piece, List<ChessMove> moves) {
        ChessColor color = piece.color();
        switch (piece.type()) {
            case PAWN -> pawnMoves(x, y, color, moves);
            case KNIGHT -> steps(x, y, color, KNIGHT, false, moves);
            case BISHOP -> steps(x, y, color, DIAGONAL, true, moves);
            case ROOK -> steps(x, y, color, STRAIGHT, true, moves);
            case QUEEN -> steps(x, y, color, ALL, true, moves);
            case KING -> {
                steps(x, y, color, ALL, false, moves);
                castles(x, y, color, moves);
            }
        }
    }

    private void steps(int x, int y, ChessColor color, int[][] directions, boolean slide, List<ChessMove> moves) {
        for (int[] direction : directions) {
            int tx = x + direction[0];
            int ty = y + direction[1];
            while (inside(tx, ty)) {
                ChessPiece target = board[ty * 8 + tx];
                if (target == null || target.color() != color) {
                    moves.add(new ChessMove(x, y, tx, ty, null));
                }
                if (target != null || !slide) {
                    break;
                }
                tx += direction[0];
                ty += direction[1];
            }
        }
    }

    private void pawnMoves(int x, int y, ChessColor color, List<ChessMove> moves) {
        int forward = forward(color);
        int ty = y + forward;
        if (!inside(x, ty)) {
            return;
        }
        if (board[ty * 8 + x] == null) {
            pawnMove(x, y, x, ty, color, moves);
            int twoY = ty + forward;
            if (y == color.backRank() + forward && board[twoY * 8 + x] == null) {
                moves.add(new ChessMove(x, y, x, twoY, null));
            }
        }
        for (int tx = x - 1; tx <= x + 1; tx += 2) {
            if (!inside(tx, ty)) {
                continue;
            }
            ChessPiece target = board[ty * 8 + tx];
            // The en passant square only counts for the side to move, whose turn it was made for.
            if (target != null ? target.color() != color : color == turn && ty * 8 + tx == enPassant) {
                pawnMove(x, y, tx, ty, color, moves);
            }
        }
    }

    /** Adds one move, or one per promotion piece when the pawn reaches the far rank. */
    private static void pawnMove(int x, int y, int tx, int ty, ChessColor color, List<ChessMove> moves) {
        if (ty != color.opposite().backRank()) {
            moves.add(new ChessMove(x, y, tx, ty, null));
            return;
        }
        for (ChessPieceType type : PROMOTIONS) {
            moves.add(new ChessMove(x, y, tx, ty, type));
        }
    }

    /**
     * The king may not castle out of check or across an attacked square; the landing square is
     * tested by the legality filter like any other king move. Rights imply king and rook are home.
     */
    private void castles(int x, int y, ChessColor color, List<ChessMove> moves) {
        int row = y * 8;
        ChessColor enemy = color.opposite();
        int shift = color == ChessColor.WHITE ? 0 : 2;
        if (x != 4 || y != color.backRank() || (castling >> shift & 3) == 0 || attacked(row + 4, enemy)) {
            return;
        }
        if ((castling >> shift & 1) != 0 && board[row + 5] == null && board[row + 6] == null
                && !attacked(row + 5, enemy)) {
            moves.add(new ChessMove(4, y, 6, y, null));
        }
        if ((castling >> shift & 2) != 0 && board[row + 3] == null && board[row + 2] == null
                && board[row + 1] == null && !attacked(row + 3, enemy)) {
            moves.add(new ChessMove(4, y, 2, y, null));
        }
    }

    private boolean attacked(int square, ChessColor by) {
        int x = square % 8;
        int y = square / 8;
        int pawnY = y - forward(by);
        if (holds(x - 1, pawnY, by, ChessPieceType.PAWN) || holds(x + 1, pawnY, by, ChessPieceType.PAWN)) {
            return true;
        }
        for (int[] offset : KNIGHT) {
            if (holds(x + offset[0], y + offset[1], by, ChessPieceType.KNIGHT)) {
                return true;
            }
        }
        for (int[] offset : ALL) {
            if (holds(x + offset[0], y + offset[1], by, ChessPieceType.KING)) {
                return true;
            }
        }
        return slider(x, y, STRAIGHT, by, ChessPieceType.ROOK) || slider(x, y, DIAGONAL, by, ChessPieceType.BISHOP);
    }

    /** True when the first piece along any direction is the enemy's given slider or queen. */
    private boolean slider(int x, int y, int[][] directions, ChessColor by, ChessPieceType type) {
        for (int[] direction : directions) {
            int tx = x + direction[0];
            int ty = y + direction[1];
            while (inside(tx, ty)) {
                ChessPiece piece = board[ty * 8 + tx];
                if (piece != null) {
                    if (piece.color() == by && (piece.type() == type || piece.type() == ChessPieceType.QUEEN)) {
                        return true;
                    }
                    break;
                }
                tx += direction[0];
                ty += direction[1];
            }
        }
        return false;
    }

    private boolean holds(int x, int y, ChessColor color, ChessPieceType type) {
        if (!inside(x, y)) {
            return false;
        }
        ChessPiece piece = board[y * 8 + x];
        return piece != null && piece.color() == color && piece.type() == type;
    }

    private int kingIndex(ChessColor color) {
        for (int index = 0; index < 64; index++) {
            ChessPiece piece = board[index];
            if (piece != null && piece.color() == color && piece.type() == ChessPieceType.KING) {
                return index;
            }
        }
        throw new IllegalStateException("No " + color + " king on the board");
    }

    private static int forward(ChessColor color) {
        return color == ChessColor.WHITE ? -1 : 1;
    }

    private static boolean inside(int x, int y) {
        return x >= 0 && x < 8 && y >= 0 && y < 8;
    }

    /** Draw constants name the lang keys computer.antos.chess.draw.<lowercase name>. */
    public enum Status {
        PLAYING(false),
        WHITE_WON(false),
        BLACK_WON(false),
        STALEMATE(true),
        FIFTY_MOVES(true),
        INSUFFICIENT_MATERIAL(true);

        private final boolean draw;

        Status(boolean draw) {
            this.draw = draw;
        }

        public boolean over() {
            return this != PLAYING;
        }

        public boolean draw() {
            return draw;
        }
    }
}
