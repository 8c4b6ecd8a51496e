/*
 * The client's copy of its Anternet account state, built from the AnternetAccountResultPayload
 * replies (result codes of AnternetAccountHandler). latest is the reply that signed the player in,
 * null while signed out; its workspace id keys every per-workspace client state through
 * ComputerWorkspaceClientKey. Password results, hint results and Face ID status replies each raise
 * their own revision, so a waiting screen can tell a new reply from one it has seen even when the
 * code repeats; last and revision do the same for every reply (a login's outcome, and the hint
 * after a denied login). The revisions only rise, also across clear. The task and archive-unlock
 * snapshots and the Antmail state belong to one workspace, so they are dropped whenever the
 * signed-in workspace changes.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.AnternetAccountResultPayload;

import java.util.Objects;
import java.util.UUID;

public final class AnternetAccountClientState {
    private static AnternetAccountResultPayload latest;
    private static AnternetAccountResultPayload last;
    private static long revision;
    private static boolean mustChangePassword;
    private static UUID faceIdAccount;
    private static long faceIdStatusRevision;
    private static int passwordChangeResult;
    private static long passwordChangeRevision;
    private static int hintResult;
    private static long hintRevision;

    private AnternetAccountClientState() {
    }

    public static void update(AnternetAccountResultPayload payload) {
        last = payload;
        revision++;
        switch (payload.result()) {
            case AnternetAccountHandler.SIGNED_OUT -> {
                bind(null);
                mustChangePassword = false;
            }
            case AnternetAccountHandler.SIGNED_IN, AnternetAccountHandler.SIGNED_IN_MUST_CHANGE -> {
                bind(payload);
                mustChangePassword = payload.result() == AnternetAccountHandler.SIGNED_IN_MUST_CHANGE;
            }
            case AnternetAccountHandler.FACE_ID_STATUS -> {
                faceIdAccount = AnternetAccountResultPayload.NO_ID.equals(payload.accountId()) ? null : payload.accountId();
                faceIdStatusRevision++;
            }
            case AnternetAccountHandler.PASSWORD_CHANGED, AnternetAccountHandler.PASSWORD_DENIED,
                    AnternetAccountHandler.PASSWORD_INVALID, AnternetAccountHandler.PASSWORD_RATE_LIMITED -> {
                if (payload.result() == AnternetAccountHandler.PASSWORD_CHANGED) mustChangePassword = false;
                passwordChangeResult = payload.result();
                passwordChangeRevision++;
            }
            case AnternetAccountHandler.HINT_SAVED, AnternetAccountHandler.HINT_DENIED,
                    AnternetAccountHandler.HINT_INVALID, AnternetAccountHandler.HINT_RATE_LIMITED -> {
                hintResult = payload.result();
                hintRevision++;
            }
            default -> {
            }
        }
    }

    /** The signed-in session's reply, or null while signed out. */
    public static AnternetAccountResultPayload latest() {
        return latest;
    }

    public static AnternetAccountResultPayload last() {
        return last;
    }

    public static long revision() {
        return revision;
    }

    public static boolean mustChangePassword() {
        return mustChangePassword;
    }

    public static boolean faceIdLinked() {
        return faceIdAccount != null;
    }

    /** The account this player's face is linked to, or null. */
    public static UUID faceIdAccount() {
        return faceIdAccount;
    }

    public static long faceIdStatusRevision() {
        return faceIdStatusRevision;
    }

    public static int passwordChangeResult() {
        return passwordChangeResult;
    }

    public static long passwordChangeRevision() {
        return passwordChangeRevision;
    }

    public static int hintResult() {
        return hintResult;
    }

    public static long hintRevision() {
        return hintRevision;
    }

    public static void clear() {
        bind(null);
        last = null;
        mustChangePassword = false;
        faceIdAccount = null;
    }

    private static void bind(AnternetAccountResultPayload session) {
        UUID before = latest == null ? null : latest.workspaceId();
        latest = session;
        if (!Objects.equals(before, session == null ? null : session.workspaceId())) {
            ComputerTasksClientState.clear();
            ComputerArchiveUnlockClientState.clear();
            AntmailClientState.clear();
        }
    }
}
