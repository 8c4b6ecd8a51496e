/*
 * The client's copy of the signed-in workspace's files, built from the replies to the file
 * requests. A listing reply (20) carries one row "TYPE\tpath[\tsize]" a line; success and error
 * tell whether the latest listing was served. An open reply (21) carries "path\ncontents" and
 * raises the open serial. Each change reply (22 to 27) carries the path it concerns (the target
 * of a move) and raises the mutation serial, whether it succeeded or not. get hands out one
 * immutable State until the next reply, so the apps can compare by identity; it starts over when
 * the signed-in workspace changes, keeping the serials rising.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.ComputerAccessResultPayload;

import java.util.List;

public final class ComputerFileSystemClientState {
    private static State state = empty(0, 0);
    private static String workspace = "";

    private ComputerFileSystemClientState() {
    }

    public static State get() {
        bind();
        return state;
    }

    public static void update(ComputerAccessResultPayload result) {
        String[] fields = result.data().split("\0", 3);
        if (fields.length < 3) return;
        int code;
        try {
            code = Integer.parseInt(fields[0]);
        } catch (NumberFormatException exception) {
            return;
        }
        if (code < ComputerAccessHandler.LIST_FILES || code > ComputerAccessHandler.DELETE_TREE) return;
        bind();
        String error = fields[1];
        String payload = fields[2];
        State s = state;
        if (code == ComputerAccessHandler.LIST_FILES) {
            List<String> files = !error.isEmpty() || payload.isEmpty() ? List.of() : List.of(payload.split("\n"));
            state = new State(files, error.isEmpty(), error, s.mutationSerial, s.lastMutationPath, s.lastMutationSuccess,
                    s.lastMutationError, s.openSerial, s.openedPath, s.openedContents);
        } else if (code == ComputerAccessHandler.OPEN_FILE) {
            int split = payload.indexOf('\n');
            if (!error.isEmpty() || split < 0) return;
            state = new State(s.files, s.success, s.error, s.mutationSerial, s.lastMutationPath, s.lastMutationSuccess,
                    s.lastMutationError, s.openSerial + 1, payload.substring(0, split), payload.substring(split + 1));
        } else {
            state = new State(s.files, s.success, s.error, s.mutationSerial + 1, payload, error.isEmpty(), error,
                    s.openSerial, s.openedPath, s.openedContents);
        }
    }

    public static void clear() {
        state = empty(state.mutationSerial, state.openSerial);
        workspace = "";
    }

    private static void bind() {
        String key = ComputerWorkspaceClientKey.of();
        if (!key.equals(workspace)) {
            state = empty(state.mutationSerial, state.openSerial);
            workspace = key;
        }
    }

    private static State empty(int mutationSerial, int openSerial) {
        return new State(List.of(), false, "", mutationSerial, "", false, "", openSerial, "", "");
    }

    public record State(List<String> files, boolean success, String error, int mutationSerial,
            String lastMutationPath, boolean lastMutationSuccess, String lastMutationError,
            int openSerial, String openedPath, String openedContents) {
    }
}
