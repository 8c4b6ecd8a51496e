/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** Names an entry of a registry: the registry's own id plus the entry id. */
public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return new ResourceKey<>(registryKey.identifier, id);
    }

    /** The key of a registry itself, e.g. {@code minecraft:item} under the root registry. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(ROOT, id);
    }

    public Identifier identifier() { return identifier; }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceKey<?> key && registry.equals(key.registry) && identifier.equals(key.identifier);
    }

    @Override
    public int hashCode() { return 31 * registry.hashCode() + identifier.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
