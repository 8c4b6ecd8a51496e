/*
 * Sends the client's Anternet account requests. Each method builds one AnternetAccountPayload with
 * its action (the constants of AnternetAccountHandler); a request that changes the password or
 * the hint carries the new value first and the current password second. Strings are cut to the
 * payload's 256 characters. The platform's client networking installs the sender; until then
 * requests go nowhere.
 */
package com.eltelio.antos.content.network;

import java.util.function.Consumer;

public final class AnternetAccountNetworking {
    private static Consumer<? super AnternetAccountPayload> sender = payload -> {
    };

    private AnternetAccountNetworking() {
    }

    public static void setSender(Consumer<? super AnternetAccountPayload> value) {
        sender = value == null ? payload -> {
        } : value;
    }

    public static void login(String username, String password) {
        send(AnternetAccountHandler.LOGIN, username, password);
    }

    public static void createAccount(String username, String password) {
        send(AnternetAccountHandler.CREATE, username, password);
    }

    public static void faceIdLogin() {
        send(AnternetAccountHandler.FACE_ID_LOGIN, "", "");
    }

    public static void logout() {
        send(AnternetAccountHandler.LOGOUT, "", "");
    }

    public static void changePassword(String currentPassword, String newPassword) {
        send(AnternetAccountHandler.CHANGE_PASSWORD, newPassword, currentPassword);
    }

    public static void setHint(String currentPassword, String hint) {
        send(AnternetAccountHandler.SET_HINT, hint, currentPassword);
    }

    /** Links the player's face to the signed-in account. */
    public static void linkFaceId() {
        send(AnternetAccountHandler.LINK_FACE_ID, "", "");
    }

    public static void unlinkFaceId() {
        send(AnternetAccountHandler.UNLINK_FACE_ID, "", "");
    }

    public static void checkFaceId() {
        send(AnternetAccountHandler.CHECK_FACE_ID, "", "");
    }

    private static void send(int action, String first, String password) {
        sender.accept(new AnternetAccountPayload(action, clip(first), clip(password)));
    }

    private static String clip(String value) {
        return value.length() > 256 ? value.substring(0, 256) : value;
    }
}
