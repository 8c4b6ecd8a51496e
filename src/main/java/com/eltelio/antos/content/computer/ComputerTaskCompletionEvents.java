/*
 * Keeps a process-wide list of listeners; fire calls each one in registration order whenever a
 * task completion is reported for a player.
 */
package com.eltelio.antos.content.computer;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Listeners notified when a player completes a computer task. */
public final class ComputerTaskCompletionEvents {
    /**
     * Copy-on-write, so listeners can register while fire is iterating.
     */
    private static final CopyOnWriteArrayList<BiConsumer<ServerPlayer, Identifier>> LISTENERS = new CopyOnWriteArrayList<>();

    private ComputerTaskCompletionEvents() {
    }

    public static void register(BiConsumer<ServerPlayer, Identifier> listener) {
        if (listener != null) {
            // Null listeners are ignored, and the same listener instance is kept only once.
            LISTENERS.addIfAbsent(listener);
        }
    }

    public static void fire(ServerPlayer player, Identifier task) {
        // Reports with a missing player or task reach no listener.
        if (player == null || task == null) {
            return;
        }
        for (BiConsumer<ServerPlayer, Identifier> listener : LISTENERS) {
            listener.accept(player, task);
        }
    }
}
