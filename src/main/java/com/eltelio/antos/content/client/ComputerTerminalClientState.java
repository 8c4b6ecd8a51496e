/*
 * Holds the replies to terminal commands until the terminal takes them, one a tick, in the order
 * they came. A reply is any computer result whose data starts with the terminal action's code and
 * "\0"; the terminal reads the rest (and the result code, 5 for an error) itself. At most 16 wait;
 * older ones are dropped. The history and completion live in the terminal window and in
 * AntOSSettings.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.ComputerAccessResultPayload;

import java.util.ArrayDeque;
import java.util.Deque;

public final class ComputerTerminalClientState {
    private static final String PREFIX = ComputerAccessHandler.TERMINAL_COMMAND + "\0";
    private static final int MAX_PENDING = 16;
    private static final Deque<ComputerAccessResultPayload> PENDING = new ArrayDeque<>();

    private ComputerTerminalClientState() {
    }

    public static void update(ComputerAccessResultPayload result) {
        if (!result.data().startsWith(PREFIX)) return;
        PENDING.addLast(result);
        while (PENDING.size() > MAX_PENDING) PENDING.removeFirst();
    }

    /** The oldest waiting reply, or null. */
    public static ComputerAccessResultPayload consume() {
        return PENDING.pollFirst();
    }

    public static void clear() {
        PENDING.clear();
    }
}
