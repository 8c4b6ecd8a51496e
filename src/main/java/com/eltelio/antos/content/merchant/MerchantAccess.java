/*
 * Who may do what in the MERCHANT app, decided the same way on client and server: anyone with a
 * session may browse, while publishing, buying, cancelling and taking delivery need a living
 * player who is not spectating.
 */
package com.eltelio.antos.content.merchant;

public final class MerchantAccess {
    private static final String DEAD = "dead";
    private static final String SPECTATOR = "spectator";

    private MerchantAccess() {
    }

    /**
     * "" when the action is allowed, else the error code: state is always allowed, every other
     * action is refused as dead or spectator.
     */
    public static String failure(String action, boolean alive, boolean spectator) {
        if (action.equals("state")) return "";
        return !alive ? DEAD : spectator ? SPECTATOR : "";
    }

    /**
     * Whether a later successful query ends a shown error: a restriction error once the player
     * may trade again, any other error only when it came from a query.
     */
    public static boolean clearAfterRefresh(String errorCode, boolean queryError, boolean alive, boolean spectator) {
        if (errorCode.equals(DEAD) || errorCode.equals(SPECTATOR)) return failure("buy", alive, spectator).isEmpty();
        return queryError;
    }
}
