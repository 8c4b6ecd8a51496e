/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.util.context;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/** Values by typed key, checked against a ContextKeySet when built. */
public final class ContextMap {
    private final Map<ContextKey<?>, Object> values;

    private ContextMap(Map<ContextKey<?>, Object> values) {
        this.values = Map.copyOf(values);
    }

    public static Builder builder() { return new Builder(); }

    /** The value, or null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T get(ContextKey<T> key) {
        return (T) values.get(key);
    }

    public <T> T getOrThrow(ContextKey<T> key) {
        T value = get(key);
        if (value == null) throw new NoSuchElementException("Missing context value " + key);
        return value;
    }

    public static final class Builder {
        private final Map<ContextKey<?>, Object> values = new HashMap<>();

        public <T> Builder set(ContextKey<T> key, T value) {
            values.put(key, value);
            return this;
        }

        /** Fails on a key the set does not allow or a required key that is missing. */
        public ContextMap buildAndValidate(ContextKeySet keys) {
            for (ContextKey<?> key : values.keySet()) {
                if (!keys.allowed().contains(key)) throw new IllegalArgumentException("Context key not allowed: " + key);
            }
            for (ContextKey<?> key : keys.required()) {
                if (!values.containsKey(key)) throw new IllegalArgumentException("Missing required context key: " + key);
            }
            return new ContextMap(values);
        }
    }
}
