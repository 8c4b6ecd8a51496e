/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A typed key of a ContextMap; keys compare by identity. */
public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    public Identifier name() { return name; }

    @Override
    public String toString() { return "<" + name + ">"; }
}
