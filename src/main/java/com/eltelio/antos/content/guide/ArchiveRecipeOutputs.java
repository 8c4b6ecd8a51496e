/*
 * Collects, for each item id some recipe can produce, one set of recipe type and serializer ids
 * per producing recipe, so Look-up can route modded outputs to station pages. of scans the recipe
 * manager once per cache key. It resolves outputs from recipe displays and, for recipes of
 * opted-in types, also from the encoded recipe JSON, keeping the result in static fields under the
 * class lock. sync narrows that result with stations, serializes it with toJson, and reuses the
 * JSON while of keeps returning the same cached instance. fromJson rebuilds an instance from that
 * JSON form.
 */
package com.eltelio.antos.content.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * Server-resolved recipe outputs for the optional {@code "lookup_recipes"} station entries. The cache key
 * is the recipe manager, its recipe count and every opted-in type.
 */
public final class ArchiveRecipeOutputs {
    /**
     * A shared empty instance, returned by every early exit below.
     */
    public static final ArchiveRecipeOutputs EMPTY = new ArchiveRecipeOutputs(Map.of());
    private final Map<String, List<Set<String>>> producers;
    private ArchiveRecipeOutputs(Map<String, List<Set<String>>> producers) { this.producers = producers; }
    /** Recipe type/serializer origin sets, one per producing recipe for an item. */
    public List<Set<String>> producers(String item) { return producers.getOrDefault(item, List.of()); }
    /**
     * The key set of a Map.copyOf map has no specified iteration order.
     */
    public Set<String> items() { return producers.keySet(); }

    /** Encodes each item as an array of sorted key arrays, one per producing recipe. */
    public JsonObject toJson() {
        // Example output: {"mod:gear":[["mod:press","mod:press_ser"]]}. Keys are sorted, so equal
        // content always encodes the same way.
        JsonObject root = new JsonObject();
        producers.forEach((item, sources) -> {
            JsonArray array = new JsonArray();
            for (Set<String> keys : sources) {
                JsonArray source = new JsonArray();
                keys.stream().sorted().forEach(source::add);
                array.add(source);
            }
            root.add(item, array);
        });
        return root;
    }

    public static ArchiveRecipeOutputs fromJson(JsonObject root) {
        // Null or empty input gives EMPTY.
        if (root == null || root.isEmpty()) return EMPTY;
        Map<String, List<Set<String>>> result = new HashMap<>();
        for (var entry : root.entrySet()) {
            // Non-array values and non-array sources are skipped rather than rejected. An item
            // left with no sources is dropped below.
            if (!entry.getValue().isJsonArray()) continue;
            List<Set<String>> sources = new ArrayList<>();
            for (JsonElement sourceValue : entry.getValue().getAsJsonArray()) {
                if (!sourceValue.isJsonArray()) continue;
                Set<String> keys = new LinkedHashSet<>();
                sourceValue.getAsJsonArray().forEach(key -> keys.add(key.getAsString()));
                sources.add(Set.copyOf(keys));
            }
            if (!sources.isEmpty()) result.put(entry.getKey(), List.copyOf(sources));
        }
        return new ArchiveRecipeOutputs(Map.copyOf(result));
    }

    /**
     * Keeps the non-vanilla items whose every producing recipe has an opted-in station type, with each
     * origin set reduced to those types.
     */
    public ArchiveRecipeOutputs stations(Collection<ComputerGuideData.Entry> entries) {
        // Station types are the union of lookup_recipes across the given entries.
        Set<String> stationTypes = new HashSet<>();
        for (ComputerGuideData.Entry entry : entries) stationTypes.addAll(entry.lookupRecipes());
        Map<String, List<Set<String>>> stationOwned = new HashMap<>();
        producers.forEach((item, sources) -> {
            // Returning from the lambda skips this item; vanilla items never reach the synced
            // form.
            if (item.startsWith("minecraft:")) return;
            List<Set<String>> reduced = new ArrayList<>();
            for (Set<String> keys : sources) {
                Set<String> overlapping = new HashSet<>(keys);
                overlapping.retainAll(stationTypes);
                // The whole item is dropped as soon as one producer set shares no station type.
                // With only "mod:press" opted in, [{"mod:press"},{"minecraft:crafting_shaped"}] is
                // dropped, while [{"mod:press","mod:press_ser"}] becomes [{"mod:press"}].
                if (overlapping.isEmpty()) return;
                reduced.add(Set.copyOf(overlapping));
            }
            stationOwned.put(item, List.copyOf(reduced));
        });
        return stationOwned.isEmpty() ? EMPTY : new ArchiveRecipeOutputs(Map.copyOf(stationOwned));
    }

    /**
     * These are the top-level field names probed in encoded recipe JSON. SINGLE fields hold one
     * output each, and LISTS fields are arrays of outputs.
     */
    private static final List<String> SINGLE = List.of(
            "result", "output", "output_item", "outputItem", "extraOutput", "result_item");
    private static final List<String> LISTS = List.of(
            "results", "outputs", "outputItems", "output_items");

    /**
     * The cache key is the manager object compared by reference, the recipe count and the set of
     * wanted types. It is written only after a full scan.
     */
    private static Object cachedSource;
    private static int cachedSize = -1;
    private static Set<String> cachedTypes = Set.of();
    private static ArchiveRecipeOutputs cached = EMPTY;
    /**
     * syncedSource is the instance last serialized. sync compares it by reference to decide
     * whether to re-encode.
     */
    private static ArchiveRecipeOutputs syncedSource;
    private static JsonObject synced = new JsonObject();

    /**
     * The reference check works because of returns the very same cached object while its key is
     * unchanged, and a rescan yields a new instance. Every caller gets a deep copy, so edits to
     * the returned JSON never reach the shared object.
     */
    public static synchronized JsonObject sync(RecipeManager manager, RegistryAccess access,
            ContextMap context, Collection<ComputerGuideData.Entry> entries) {
        ArchiveRecipeOutputs current = of(manager, access, context, entries);
        if (current != syncedSource) {
            syncedSource = current;
            synced = current.stations(entries).toJson();
        }
        return synced.deepCopy();
    }

    public static synchronized ArchiveRecipeOutputs of(RecipeManager manager, RegistryAccess access,
            ContextMap context, Collection<ComputerGuideData.Entry> entries) {
        // If any server piece is missing, no scan happens.
        if (manager == null || access == null || context == null) return EMPTY;
        Set<String> wanted = new HashSet<>();
        for (ComputerGuideData.Entry entry : entries) wanted.addAll(entry.lookupRecipes());
        // No opted-in types means no scan, and the cache is left untouched.
        if (wanted.isEmpty()) return EMPTY;
        Collection<RecipeHolder<?>> recipes = manager.getRecipes();
        // A hit needs the same manager object, the same number of recipes and an equal set of
        // wanted types.
        if (manager == cachedSource && recipes.size() == cachedSize && wanted.equals(cachedTypes)) return cached;

        Map<String, List<Set<String>>> result = new HashMap<>();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
        for (RecipeHolder<?> holder : recipes) {
            Recipe<?> recipe = holder.value();
            // The same key set is stored for every output of this recipe.
            Set<String> keys = keys(recipe);
            // Every recipe contributes its display outputs, whatever its type. A recipe of a type
            // no page opts into still becomes a producer and can keep station() from choosing a
            // page.
            boolean include = keys.stream().anyMatch(wanted::contains);
            Set<String> produced = new LinkedHashSet<>();
            try {
                for (var display : recipe.display()) {
                    // The context comes from the caller (the command passes
                    // SlotDisplayContext.fromLevel); empty stacks are ignored.
                    ItemStack stack = display.result().resolveForFirstStack(context);
                    if (stack != null && !stack.isEmpty()) {
                        produced.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                    }
                }
            } catch (RuntimeException ignored) {
                // A failing display must not break the scan; opted-in recipes still get their encoded outputs below.
            }
            // Encoded outputs are added only for opted-in recipes and merge with the display
            // outputs without duplicates.
            if (include) produced.addAll(encodedOutputs(recipe, ops));
            for (String id : produced) {
                // Air is never recorded as an output.
                if (id.equals("minecraft:air")) continue;
                // Each producing recipe appends one set, so an item made by three recipes has
                // three sets, which may be equal.
                result.computeIfAbsent(id, ignored -> new ArrayList<>()).add(keys);
            }
        }
        cachedSource = manager; cachedSize = recipes.size(); cachedTypes = Set.copyOf(wanted);
        cached = new ArchiveRecipeOutputs(Map.copyOf(result));
        return cached;
    }

    /**
     * Returns the type id and the serializer id, for example {"mod:press","mod:press_ser"}. It
     * holds one element when both ids are the same, and unregistered parts are left out.
     */
    private static Set<String> keys(Recipe<?> recipe) {
        Set<String> result = new HashSet<>(2);
        Identifier type = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        if (type != null) result.add(type.toString());
        Identifier serializer = BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer());
        if (serializer != null) result.add(serializer.toString());
        return Set.copyOf(result);
    }

    /** Best-effort output discovery from the recipe's encoded JSON. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Set<String> encodedOutputs(Recipe<?> recipe, RegistryOps<JsonElement> ops) {
        Set<String> result = new LinkedHashSet<>();
        try {
            RecipeSerializer serializer = recipe.getSerializer();
            // Encodes the recipe with its serializer's map codec used as a plain codec. A failed
            // encode leaves no element and so no outputs.
            JsonElement element = (JsonElement) serializer.codec().codec().encodeStart(ops, recipe).result().orElse(null);
            if (element == null || !element.isJsonObject()) return result;
            JsonObject object = element.getAsJsonObject();
            // Example: {"result":{"id":"mod:gear","count":2}} adds "mod:gear" through the object's
            // id key.
            for (String key : SINGLE) if (object.has(key)) collect(object.get(key), result, 0);
            for (String key : LISTS) if (object.has(key) && object.get(key).isJsonArray()) {
                object.getAsJsonArray(key).forEach(value -> collect(value, result, 0));
            }
        } catch (RuntimeException ignored) {
            // Recipes that fail to encode add no outputs.
        }
        return result;
    }

    /**
     * Trace: collect({"stack":{"item":"mod:x"}},0) finds no primitive id or item, so it follows
     * "stack" at depth 1, where "item" is a primitive and adds mod:x. Anything nested deeper than
     * depth 2 is ignored.
     */
    private static void collect(JsonElement element, Set<String> result, int depth) {
        if (element == null || depth > 2) return;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            add(element.getAsString(), result);
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(value -> collect(value, result, depth + 1));
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // A primitive "id" or "item" wins and ends the search. An "item" that is an object
            // falls through to the wrapper keys below.
            for (String key : List.of("id", "item")) {
                if (object.has(key) && object.get(key).isJsonPrimitive()) {
                    add(object.get(key).getAsString(), result);
                    return;
                }
            }
            for (String key : List.of("stack", "itemStack", "item_stack", "item")) {
                if (object.has(key)) collect(object.get(key), result, depth + 1);
            }
        }
    }

    private static void add(String raw, Set<String> result) {
        // Only ids of registered items count.
        Identifier id = Identifier.tryParse(raw);
        // Malformed ids and ids with no registered item are dropped.
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) result.add(id.toString());
    }
}
