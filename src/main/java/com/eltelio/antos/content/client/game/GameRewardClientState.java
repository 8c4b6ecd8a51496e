/*
 * Holds the latest game reward reply in a static slot and stamps each accepted reply with a rising
 * revision, so readers can tell a new reply from one already seen even when the contents repeat.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.ComputerAccessResultPayload;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class GameRewardClientState {
    public record Update(String error, String data, long revision) {
    }

    private static final AtomicReference<Update> LATEST = new AtomicReference<>();
    private static final AtomicLong NEXT_REVISION = new AtomicLong();

    private GameRewardClientState() {
    }

    public static void clearAll() {
        LATEST.set(null);
    }

    public static void update(ComputerAccessResultPayload result) {
        // Payloads that lack the leading "62" and NUL marker are ignored; the rest are split into
        // marker, error and data, and the data keeps any further NULs.
        if (!result.data().startsWith(ComputerAccessHandler.CLAIM_GAME_REWARD + "\0")) return;
        String[] fields = result.data().split("\0", 3);
        LATEST.set(new Update(fields.length > 1 ? fields[1] : "",
                fields.length > 2 ? fields[2] : "", NEXT_REVISION.incrementAndGet()));
    }

    public static Update get() {
        return LATEST.get();
    }
}
