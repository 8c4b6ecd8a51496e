/*
 * An Antmail address: the lower-case internal username of an Anternet account, or of a system
 * sender such as "merchant" or "anternetsecurity". Usernames follow the account rule (3 to 16
 * letters, digits or underscores), so every address also makes a safe mailbox file name.
 */
package com.eltelio.antos.content.antmail;

import com.eltelio.antos.content.computer.ComputerWorkspaceData;

import java.util.Locale;

public record AntmailAddress(String username) {
    public AntmailAddress {
        if (!isValidUsername(username)) throw new IllegalArgumentException("Invalid Antmail username: " + username);
        username = username.toLowerCase(Locale.ROOT);
    }

    public static AntmailAddress ofUsername(String username) {
        return new AntmailAddress(username == null ? null : username.strip());
    }

    public static boolean isValidUsername(String username) {
        return ComputerWorkspaceData.validUsername(username);
    }

    @Override
    public String toString() {
        return username;
    }
}
