/*
 * The key the client keeps per-workspace state under: "workspace:<id>" for the workspace of the
 * signed-in Anternet account, "workspace:unbound" while no account is signed in.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.network.AnternetAccountResultPayload;

public final class ComputerWorkspaceClientKey {
    private ComputerWorkspaceClientKey() {
    }

    public static String of() {
        AnternetAccountResultPayload session = AnternetAccountClientState.latest();
        return session == null ? "workspace:unbound" : "workspace:" + session.workspaceId();
    }
}
