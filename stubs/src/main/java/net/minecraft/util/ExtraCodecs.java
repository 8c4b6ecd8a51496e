/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

/** Holds the id mapper that model property types are registered in. */
public final class ExtraCodecs {
    private ExtraCodecs() {
    }

    /** Ids and values added while the game starts; a later value for an id replaces the earlier. */
    public static final class LateBoundIdMapper<I, V> {
        private final Map<I, V> values = new HashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            values.put(id, value);
            return this;
        }
    }
}
