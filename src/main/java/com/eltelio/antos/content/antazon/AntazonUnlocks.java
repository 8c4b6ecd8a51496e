/*
 * Decides whether an unlock condition is met from lists of required tasks, disks and commands,
 * each checked with its own predicate. The mode "any" succeeds on the first satisfied requirement,
 * and any other mode requires all of them. The shorter overload requires no commands.
 */
package com.eltelio.antos.content.antazon;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public final class AntazonUnlocks {
    private AntazonUnlocks() {
    }

    public static boolean test(List<Identifier> tasks, List<Identifier> disks, String mode,
                               Predicate<Identifier> completedTask, Predicate<Identifier> activatedDisk) {
        return test(tasks, disks, List.of(), mode, completedTask, activatedDisk, command -> false);
    }

    public static boolean test(List<Identifier> tasks, List<Identifier> disks, List<Identifier> commands, String mode,
                               Predicate<Identifier> completedTask, Predicate<Identifier> activatedDisk,
                               Predicate<Identifier> ranCommand) {
        // With no requirements at all, the result is unlocked whatever the mode.
        if (tasks.isEmpty() && disks.isEmpty() && commands.isEmpty()) return true;

        // Any other mode, including null, means every requirement must hold.
        boolean any = "any".equals(mode);
        for (Identifier id : tasks) {
            boolean unlocked = completedTask.test(id);
            if (any && unlocked) return true;
            if (!any && !unlocked) return false;
        }
        for (Identifier id : disks) {
            boolean unlocked = activatedDisk.test(id);
            if (any && unlocked) return true;
            if (!any && !unlocked) return false;
        }
        for (Identifier id : commands) {
            boolean unlocked = ranCommand.test(id);
            if (any && unlocked) return true;
            if (!any && !unlocked) return false;
        }
        // Reaching this line means no early exit happened. In "all" mode every check passed, so
        // the result is true. In "any" mode nothing was satisfied, so it is false. For example,
        // with tasks [a, b], mode "all", and only a done, the method returns false at b.
        return !any;
    }
}
