/*
 * Difficulty presets that feed ChessAi: the search depth in plies, the probability of playing a
 * random move, and the largest random score offset added to each root move.
 */
package com.eltelio.antos.content.client.game.chess;

public enum ChessDifficulty {
    /**
     * The arguments are id, depth, blunderChance and noise; rewardMode yields, for example,
     * "chess_hard".
     */
    EASY("easy", 1, 0.30D, 80),
    NORMAL("normal", 2, 0.06D, 25),
    HARD("hard", 3, 0.0D, 8),
    EXPERT("expert", 4, 0.0D, 0);

    private final String id;
    private final int depth;
    private final double blunderChance;
    private final int noise;

    ChessDifficulty(String id, int depth, double blunderChance, int noise) {
        this.id = id;
        this.depth = depth;
        this.blunderChance = blunderChance;
        this.noise = noise;
    }

    public String id() {
        return id;
    }

    public String rewardMode() {
        return "chess_" + id;
    }

    public int depth() {
        return depth;
    }

    public double blunderChance() {
        return blunderChance;
    }

    public int noise() {
        return noise;
    }
}
