/*
 * Keeps the custom task objective types that other mods declare. A datapack objective names its
 * type by the same id, and TaskObjectiveApi accepts reports only for declared types.
 */
package com.eltelio.antos.api.task;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class TaskObjectiveRegistry {
    private static final Set<Identifier> TYPES = ConcurrentHashMap.newKeySet();

    private TaskObjectiveRegistry() {
    }

    /** Declaring the same type twice throws, as two mods would otherwise share one counter. */
    public static void register(Identifier type) {
        if (!TYPES.add(Objects.requireNonNull(type))) {
            throw new IllegalArgumentException("Duplicate task objective type " + type);
        }
    }

    public static boolean isRegistered(Identifier type) {
        return type != null && TYPES.contains(type);
    }
}
