/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry entry. */
public interface Holder<T> {
    T value();

    /** The entry's key. */
    Optional<ResourceKey<T>> unwrapKey();

    /** True when the entry is a member of the tag. */
    boolean is(TagKey<T> tag);

    /** A registered value with its key, made by its registry. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private final T value;

        Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public boolean is(TagKey<T> tag) {
            return owner.get(tag).map(members -> members.contents().contains(this)).orElse(false);
        }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
