/*
 * Keeps a process-wide list of listeners; fire calls each one in registration order whenever a
 * player signs in to an Anternet account.
 */
package com.eltelio.antos.content.computer;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

/** Listeners notified when a player signs in to an account. */
public final class ComputerAccountLoginEvents {
    /**
     * Copy-on-write, so listeners can register while fire is iterating.
     */
    private static final CopyOnWriteArrayList<BiConsumer<ServerPlayer, ComputerWorkspaceData.AccountInfo>> LISTENERS =
            new CopyOnWriteArrayList<>();

    private ComputerAccountLoginEvents() {
    }

    public static void register(BiConsumer<ServerPlayer, ComputerWorkspaceData.AccountInfo> listener) {
        if (listener != null) {
            LISTENERS.addIfAbsent(listener);
        }
    }

    public static void fire(ServerPlayer player, ComputerWorkspaceData.AccountInfo account) {
        if (player == null || account == null) {
            return;
        }
        for (BiConsumer<ServerPlayer, ComputerWorkspaceData.AccountInfo> listener : LISTENERS) {
            listener.accept(player, account);
        }
    }
}
