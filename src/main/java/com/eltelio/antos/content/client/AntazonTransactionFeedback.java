/*
 * Turns Antazon purchase, sale and checkout results into feedback cue kinds, where NONE means no
 * cue.
 */
package com.eltelio.antos.content.client;

/** Maps Antazon transaction results to feedback cues. */
enum AntazonTransactionFeedback {
    NONE,
    ORDER,
    SALE,
    ERROR;

    static AntazonTransactionFeedback purchase(boolean accepted) {
        return accepted ? ORDER : ERROR;
    }

    static AntazonTransactionFeedback sale(boolean accepted) {
        return accepted ? SALE : ERROR;
    }

    /**
     * For example, statuses ["failed", "accepted"] give ORDER, ["failed"] gives ERROR, and an
     * empty list gives NONE. A rejected checkout is always ERROR.
     */
    static AntazonTransactionFeedback checkout(boolean checkoutAccepted,
            Iterable<String> itemStatuses) {
        if (!checkoutAccepted) {
            return ERROR;
        }
        // Tracks whether any status was seen, so that an empty item list can be told apart from a
        // list where every item failed.
        boolean sawItem = false;
        for (String status : itemStatuses) {
            sawItem = true;
            if ("accepted".equals(status)) {
                return ORDER;
            }
        }
        return sawItem ? ERROR : NONE;
    }
}
