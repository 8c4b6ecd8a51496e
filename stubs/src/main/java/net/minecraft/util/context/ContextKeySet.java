/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.util.context;

import java.util.HashSet;
import java.util.Set;

/** The keys a ContextMap must hold (required) and may hold (allowed, which includes required). */
public final class ContextKeySet {
    private final Set<ContextKey<?>> required;
    private final Set<ContextKey<?>> allowed;

    private ContextKeySet(Set<ContextKey<?>> required, Set<ContextKey<?>> allowed) {
        this.required = Set.copyOf(required);
        this.allowed = Set.copyOf(allowed);
    }

    public static Builder builder() { return new Builder(); }

    public Set<ContextKey<?>> required() { return required; }

    public Set<ContextKey<?>> allowed() { return allowed; }

    public static final class Builder {
        private final Set<ContextKey<?>> required = new HashSet<>();
        private final Set<ContextKey<?>> allowed = new HashSet<>();

        public Builder required(ContextKey<?> key) {
            required.add(key);
            allowed.add(key);
            return this;
        }

        public Builder optional(ContextKey<?> key) {
            allowed.add(key);
            return this;
        }

        public ContextKeySet build() { return new ContextKeySet(required, allowed); }
    }
}
