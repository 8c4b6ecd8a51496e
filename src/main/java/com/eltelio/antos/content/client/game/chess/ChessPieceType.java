/*
 * The six chess piece kinds with their material value in centipawns. The declaration order is
 * relied on by ordinal-indexed tables (pawn first, then the paired pieces, then queen and king).
 */
package com.eltelio.antos.content.client.game.chess;

public enum ChessPieceType {
    PAWN(100),
    KNIGHT(320),
    BISHOP(330),
    ROOK(500),
    QUEEN(900),
    /** Both sides always have one king, so its value only ranks king captures after the others in move ordering. */
    KING(1000);

    private final int value;

    ChessPieceType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
