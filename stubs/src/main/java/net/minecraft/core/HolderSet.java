/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

/** Several registry entries: a named tag or a plain list. */
public interface HolderSet<T> {
    Stream<Holder<T>> stream();

    /** The tag's key for a named set, empty for a plain list. */
    Optional<TagKey<T>> unwrapKey();

    static <T> HolderSet<T> direct(List<Holder<T>> contents) {
        List<Holder<T>> copy = List.copyOf(contents);
        return new HolderSet<>() {
            @Override public Stream<Holder<T>> stream() { return copy.stream(); }
            @Override public Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
        };
    }

    /** The members of a tag. */
    record Named<T>(TagKey<T> key, List<Holder<T>> contents) implements HolderSet<T> {
        @Override public Stream<Holder<T>> stream() { return contents.stream(); }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
