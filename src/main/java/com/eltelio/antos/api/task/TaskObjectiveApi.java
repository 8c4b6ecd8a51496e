/*
 * Lets other code report progress on custom computer task objectives for a player, checking the
 * arguments before passing them to ComputerTasks.
 */
package com.eltelio.antos.api.task;

import com.eltelio.antos.content.block.entity.ComputerBlockEntity;
import com.eltelio.antos.content.computer.ComputerTasks;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class TaskObjectiveApi {
    private TaskObjectiveApi() {
    }

    public static boolean record(ServerPlayer player, ComputerBlockEntity computer, Identifier type, Identifier target, int amount) {
        // Rejects a null player, computer or target, an amount of zero or less, and any type that
        // TaskObjectiveRegistry does not report as registered.
        if (player == null || computer == null || target == null || amount <= 0 || !TaskObjectiveRegistry.isRegistered(type)) {
            return false;
        }
        ComputerTasks.recordCustomEvent(player, computer, type, target, amount);
        return true;
    }
}
