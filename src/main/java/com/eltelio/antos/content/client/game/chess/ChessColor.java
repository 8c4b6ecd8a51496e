/*
 * The two sides of a chess game. White's back rank is row 7 (rank 1) and its pawns move toward
 * row 0; Black's back rank is row 0 (rank 8).
 */
package com.eltelio.antos.content.client.game.chess;

public enum ChessColor {
    WHITE,
    BLACK;

    public ChessColor opposite() {
        return this == WHITE ? BLACK : WHITE;
    }

    public int backRank() {
        return this == WHITE ? 7 : 0;
    }
}
