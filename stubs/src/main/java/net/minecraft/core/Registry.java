/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;

/**
 * Maps ids to values and back, in registration order. Tags are read once, on first use, from
 * {@code data/<namespace>/tags/<registry path>/<path>.json} on the classpath: a "values" list of ids,
 * {@code #tag} references and {"id": ...} objects; unknown ids are left out.
 */
public class Registry<T> implements HolderLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Runnable bootstrap;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private Map<TagKey<T>, HolderSet.Named<T>> tags;

    /** bootstrap (may be null) runs before every lookup, so built-in entries exist when first asked for. */
    public Registry(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.add(id, value);
    }

    private synchronized Holder.Reference<T> add(Identifier id, T value) {
        if (byId.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.identifier());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        tags = null;
        return holder;
    }

    private Map<Identifier, Holder.Reference<T>> entries() {
        if (bootstrap != null) bootstrap.run();
        return byId;
    }

    /** The value, or null when the id is not registered. */
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = entries().get(id);
        return holder == null ? null : holder.value();
    }

    public Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder::value);
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(entries().get(id));
    }

    /** The entry of a registered value, or null. */
    public Holder.Reference<T> holderOf(T value) {
        entries();
        return byValue.get(value);
    }

    /** The id of a registered value, or null. */
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = holderOf(value);
        return holder == null ? null : holder.key().identifier();
    }

    public boolean containsKey(Identifier id) {
        return entries().containsKey(id);
    }

    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(entries().keySet());
    }

    @Override
    public Iterator<T> iterator() {
        Iterator<Holder.Reference<T>> holders = entries().values().iterator();
        return new Iterator<>() {
            @Override public boolean hasNext() { return holders.hasNext(); }
            @Override public T next() { return holders.next().value(); }
        };
    }

    /** The tag's members, or empty when no tag file names it. */
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags().get(tag));
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        HolderSet.Named<T> named = tags().get(tag);
        return named == null ? List.of() : named.contents();
    }

    private Map<TagKey<T>, HolderSet.Named<T>> tags() {
        entries();
        synchronized (this) {
            if (tags == null) tags = loadTags();
            return tags;
        }
    }

    private Map<TagKey<T>, HolderSet.Named<T>> loadTags() {
        String folder = "tags/" + key.identifier().getPath() + "/";
        Map<Identifier, List<String>> raw = new HashMap<>();
        Map<Identifier, Resource> files = new ResourceManager(PackType.SERVER_DATA)
                .listResources(folder.substring(0, folder.length() - 1), id -> id.getPath().endsWith(".json"));
        files.forEach((file, resource) -> {
            String path = file.getPath().substring(folder.length(), file.getPath().length() - ".json".length());
            List<String> values = new ArrayList<>();
            try (Reader reader = resource.openAsReader()) {
                for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                    values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            raw.put(Identifier.fromNamespaceAndPath(file.getNamespace(), path), values);
        });
        Map<Identifier, List<Holder<T>>> resolved = new HashMap<>();
        Map<TagKey<T>, HolderSet.Named<T>> result = new HashMap<>();
        for (Identifier id : raw.keySet()) {
            TagKey<T> tag = TagKey.create(key, id);
            result.put(tag, new HolderSet.Named<>(tag, resolve(id, raw, resolved, new HashSet<>())));
        }
        return result;
    }

    private List<Holder<T>> resolve(Identifier tag, Map<Identifier, List<String>> raw, Map<Identifier, List<Holder<T>>> resolved, Set<Identifier> visiting) {
        List<Holder<T>> done = resolved.get(tag);
        if (done != null) return done;
        // A cycle or a missing #tag reference gives an empty list here, and an unknown or
        // unreadable id is simply dropped. Minecraft fails to load the tag unless the entry is
        // marked as not required.
        if (!raw.containsKey(tag) || !visiting.add(tag)) return List.of();
        Set<Holder<T>> members = new LinkedHashSet<>();
        for (String value : raw.get(tag)) {
            boolean nested = value.startsWith("#");
            Identifier id = Identifier.tryParse(nested ? value.substring(1) : value);
            if (id == null) continue;
            if (nested) members.addAll(resolve(id, raw, resolved, visiting));
            else if (byId.containsKey(id)) members.add(byId.get(id));
        }
        List<Holder<T>> list = List.copyOf(members);
        resolved.put(tag, list);
        return list;
    }
}
