/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** The criteria a player has been awarded, per advancement. */
public final class PlayerAdvancements {
    private final Map<Identifier, Set<String>> done = new HashMap<>();

    public boolean award(AdvancementHolder advancement, String criterion) {
        return done.computeIfAbsent(advancement.id(), id -> new HashSet<>()).add(criterion);
    }

    public boolean isDone(AdvancementHolder advancement) {
        return done.getOrDefault(advancement.id(), Set.of()).containsAll(advancement.value().criteria().keySet());
    }
}
