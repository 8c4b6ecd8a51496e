/*
 * Sends the client's Antmail requests as AntmailAnternetPayloads. The action numbers below are
 * shared with AntmailServerHandler. The sender takes any object because each platform filters or
 * wraps what it can send; until one is installed requests go nowhere.
 */
package com.eltelio.antos.content.network;

import java.util.function.Consumer;

public final class AntmailNetworking {
    /** The mailbox state of the signed-in account; every field empty. */
    public static final int REQUEST_STATE = 1;
    /** first: the display name, second: the avatar item id. */
    public static final int UPDATE_PROFILE = 2;

    private static Consumer<Object> sender = payload -> {
    };

    private AntmailNetworking() {
    }

    public static void setSender(Consumer<Object> value) {
        sender = value == null ? payload -> {
        } : value;
    }

    public static void requestState() {
        send(REQUEST_STATE, "", "");
    }

    public static void updateProfile(String displayName, String avatarItem) {
        send(UPDATE_PROFILE, displayName, avatarItem);
    }

    private static void send(int action, String first, String second) {
        sender.accept(new AntmailAnternetPayload(action, first, second, "", "", "", 0L, 0L));
    }
}
