/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.core;

/** Something entries can be looked up in; a registry is one. */
public interface HolderLookup<T> {
    /** Gives access to the registries (RegistryAccess is one). */
    interface Provider {
    }
}
