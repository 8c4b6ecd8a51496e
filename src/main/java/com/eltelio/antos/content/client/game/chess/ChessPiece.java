/*
 * Immutable pairing of a piece's color and type, compared by value.
 */
package com.eltelio.antos.content.client.game.chess;

public record ChessPiece(ChessColor color, ChessPieceType type) {
}
