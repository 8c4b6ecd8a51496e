/*
 * One chess move as board coordinates (x = file 0..7 from a, y = row 0..7 from rank 8) plus the
 * promotion piece, which is null for every move that does not promote. Compared by value, so a
 * move found on a copy of the game can be played on the original.
 */
package com.eltelio.antos.content.client.game.chess;

public record ChessMove(int fromX, int fromY, int toX, int toY, ChessPieceType promotion) {

    public boolean isPromotion() {
        return promotion != null;
    }

    /** A castle is the only king move that crosses two files. */
    public boolean isCastle(ChessPiece moving) {
        return moving != null && moving.type() == ChessPieceType.KING && Math.abs(toX - fromX) == 2;
    }
}
