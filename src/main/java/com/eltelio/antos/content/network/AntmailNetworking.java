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
    /** first: the message id; marks it read. */
    public static final int READ_MESSAGE = 3;
    /** first: the recipient's username, second: the subject, third: the body, fourth: a Base64 .antpaint drawing or "". */
    public static final int SEND = 4;
    /** first: the message id. */
    public static final int DELETE_MESSAGE = 5;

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

    public static void readMessage(String id) {
        send(READ_MESSAGE, id, "");
    }

    public static void sendMail(String to, String subject, String body, String drawing) {
        sender.accept(new AntmailAnternetPayload(SEND, to, subject, body, drawing, "", 0L, 0L));
    }

    public static void deleteMessage(String id) {
        send(DELETE_MESSAGE, id, "");
    }

    private static void send(int action, String first, String second) {
        sender.accept(new AntmailAnternetPayload(action, first, second, "", "", "", 0L, 0L));
    }
}
