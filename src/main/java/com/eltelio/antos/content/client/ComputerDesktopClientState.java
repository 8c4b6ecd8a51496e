/*
 * Holds the latest desktop-state or wallpaper payload per workspace key until a caller takes it,
 * once.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.ComputerAccessResultPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ComputerDesktopClientState {
    private static final String STATE_PREFIX = ComputerAccessHandler.DESKTOP_STATE_PREFIX;
    private static final String WALLPAPER_PREFIX = ComputerAccessHandler.WALLPAPER_PREFIX;
    /**
     * Both prefixes share one slot per key, so a later message of either kind overwrites one not
     * yet taken.
     */
    private static final Map<String, String> PENDING = new ConcurrentHashMap<>();

    private ComputerDesktopClientState() {}

    public static void clearAll() {
        PENDING.clear();
    }

    public static void update(ComputerAccessResultPayload result) {
        var data = result.data();
        // The prefix is stripped before storing; data matching neither prefix is ignored.
        if (data.startsWith(STATE_PREFIX)) {
            PENDING.put(ComputerWorkspaceClientKey.of(), data.substring(STATE_PREFIX.length()));
        } else if (data.startsWith(WALLPAPER_PREFIX)) {
            PENDING.put(ComputerWorkspaceClientKey.of(), data.substring(WALLPAPER_PREFIX.length()));
        }
    }

    public static String take() {
        // Removing while returning delivers each payload at most once; the result is null when
        // nothing waits for the current key.
        return PENDING.remove(ComputerWorkspaceClientKey.of());
    }
}
