/*
 * Builds a map from item id strings to the Archive entry that Look-up opens, recording which field
 * matched. build runs fixed-priority passes over the accessible entries: explicit item id, plain
 * lookup ids, lookup tags expanded through the item registry, then cover and gallery items owned
 * by a single entry. Because putIfAbsent is used, the earliest pass, and within a pass the
 * earliest entry, keeps an id. A final pass routes non-vanilla recipe outputs from
 * ArchiveRecipeOutputs to the station entry chosen by station().
 */
package com.eltelio.antos.content.guide;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Maps item ids to the accessible Archive page that Look-up opens for them, together with the field
 * that produced the match.
 */
public final class ArchiveLookupIndex {
    /**
     * field records the source of the match: "item", "lookup", "lookup #tag", "cover_item",
     * "gallery" or "lookup_recipes <type>". The command echoes it as is.
     */
    public record Match(ComputerGuideData.Entry entry, String field) {
    }

    private ArchiveLookupIndex() {
    }

    /** Builds the index without any recipe outputs. */
    public static Map<String, Match> build(Collection<ComputerGuideData.Entry> all,
                                           List<ComputerGuideData.Entry> accessible) {
        // EMPTY has no items, so the recipe-output pass adds nothing.
        return build(all, accessible, ArchiveRecipeOutputs.EMPTY);
    }

    /**
     * all decides cover and gallery ownership and which types are station types, while accessible
     * decides which entries can be returned.
     */
    public static Map<String, Match> build(Collection<ComputerGuideData.Entry> all,
                                           List<ComputerGuideData.Entry> accessible,
                                           ArchiveRecipeOutputs recipeOutputs) {
        // Cover and gallery ownership counts every entry, not only the accessible ones.
        Map<String, Set<Identifier>> coverOwners = new HashMap<>();
        Map<String, Set<Identifier>> galleryOwners = new HashMap<>();
        // Owner sets hold entry ids, so an entry that lists the same item twice still counts as
        // one owner.
        for (ComputerGuideData.Entry entry : all) {
            if (!entry.coverItemId().isBlank()) {
                coverOwners.computeIfAbsent(entry.coverItemId(), ignored -> new HashSet<>()).add(entry.id());
            }
            for (ComputerGuideData.GalleryItem item : entry.gallery()) {
                // Entity gallery items and blank ids are left out here, just as the gallery pass
                // below skips them.
                if (!item.entity() && !item.id().isBlank()) {
                    galleryOwners.computeIfAbsent(item.id(), ignored -> new HashSet<>()).add(entry.id());
                }
            }
        }
        Map<String, Match> index = new java.util.LinkedHashMap<>();
        for (ComputerGuideData.Entry entry : accessible) {
            if (!entry.itemId().isBlank()) {
                index.putIfAbsent(entry.itemId(), new Match(entry, "item"));
            }
        }
        for (ComputerGuideData.Entry entry : accessible) {
            for (String id : entry.lookup()) {
                // Ids starting with "#" are tags. They wait for the next pass, so an exact lookup
                // id from any accessible page outranks any tag expansion.
                if (!id.startsWith("#")) {
                    index.putIfAbsent(id, new Match(entry, "lookup"));
                }
            }
        }
        for (ComputerGuideData.Entry entry : accessible) {
            for (String id : entry.lookup()) {
                if (!id.startsWith("#")) {
                    continue;
                }
                // "#c:gems" becomes tagItems("c:gems"). An unparsable or empty tag adds nothing.
                for (String exact : tagItems(id.substring(1))) {
                    index.putIfAbsent(exact, new Match(entry, "lookup " + id));
                }
            }
        }
        // Cover and gallery items only match when a single entry owns them.
        for (ComputerGuideData.Entry entry : accessible) {
            String cover = entry.coverItemId();
            // If two pages use "mod:gear" as their cover, its owner set has size 2, so neither
            // page claims it here, even when both are accessible.
            if (!cover.isBlank() && coverOwners.getOrDefault(cover, Set.of()).size() == 1) {
                index.putIfAbsent(cover, new Match(entry, "cover_item"));
            }
        }
        for (ComputerGuideData.Entry entry : accessible) {
            for (ComputerGuideData.GalleryItem item : entry.gallery()) {
                // A gallery item matches only when exactly one entry shows it in a gallery and at
                // most one entry uses it as a cover. A cover shared by two pages therefore also
                // blocks its gallery match.
                if (!item.entity() && !item.id().isBlank()
                        && galleryOwners.getOrDefault(item.id(), Set.of()).size() == 1
                        && (!coverOwners.containsKey(item.id()) || coverOwners.get(item.id()).size() <= 1)) {
                    index.putIfAbsent(item.id(), new Match(entry, "gallery"));
                }
            }
        }
        // Pages with lookup_recipes claim non-vanilla recipe outputs of their station types.
        Map<String, Set<ComputerGuideData.Entry>> stationsByType = new HashMap<>();
        // Station types come from all entries. A locked station page still takes part in station()
        // and can stop another station from claiming a shared output.
        for (ComputerGuideData.Entry entry : all) {
            for (String type : entry.lookupRecipes()) {
                stationsByType.computeIfAbsent(type, ignored -> new HashSet<>()).add(entry);
            }
        }
        // With no lookup_recipes anywhere, recipe outputs are never consulted.
        if (stationsByType.isEmpty()) return index;
        Set<Identifier> accessibleIds = new HashSet<>();
        for (ComputerGuideData.Entry entry : accessible) accessibleIds.add(entry.id());
        for (String out : recipeOutputs.items()) {
            // Already claimed ids and "minecraft:" ids are skipped, so the put below never
            // replaces an earlier match.
            if (index.containsKey(out) || out.startsWith("minecraft:")) continue;
            // Every producing recipe must lead to the same station page.
            List<Set<String>> producers = recipeOutputs.producers(out);
            ComputerGuideData.Entry station = station(stationsByType, producers);
            // The chosen station must itself be accessible; otherwise the output stays unmapped
            // and does not fall back to another page.
            if (station != null && accessibleIds.contains(station.id())) {
                // The reported step is a key from the first producer set that the station lists,
                // or "" if none. Sets are unordered, so when both the type and the serializer are
                // listed, either may be reported.
                String step = producers.get(0).stream().filter(station.lookupRecipes()::contains)
                        .findFirst().orElse("");
                index.put(out, new Match(station, "lookup_recipes " + step));
            }
        }
        return index;
    }

    /**
     * Walks every producer set. All candidate entries for its keys must share one entry id, and
     * every set must hold at least one station type. Example: with "mod:press" mapped to page P,
     * producers [{"mod:press"},{"mod:press","mod:press_ser"}] return P, while adding
     * {"minecraft:crafting_shaped"} returns null. An empty producer list returns null.
     */
    private static ComputerGuideData.Entry station(Map<String, Set<ComputerGuideData.Entry>> stationsByType,
                                                   List<Set<String>> producers) {
        ComputerGuideData.Entry selected = null;
        for (Set<String> keys : producers) {
            for (String key : keys) for (ComputerGuideData.Entry candidate : stationsByType.getOrDefault(key, Set.of())) {
                if (selected != null && !selected.id().equals(candidate.id())) return null;
                selected = candidate;
            }
            // This check runs after each producer set, so a single set without any station type
            // rejects the item even when earlier sets agreed.
            if (selected == null || keys.stream().noneMatch(stationsByType::containsKey)) return null;
        }
        return selected;
    }

    /** Item ids in the given tag, read from the live registry. */
    private static List<String> tagItems(String tagId) {
        // tryParse gives null for a malformed id, which yields an empty list.
        Identifier id = Identifier.tryParse(tagId);
        if (id == null) return List.of();
        // getTagOrEmpty reads the registry's current tag bindings, so results follow whatever tags
        // are loaded.
        return java.util.stream.StreamSupport.stream(
                        BuiltInRegistries.ITEM.getTagOrEmpty(net.minecraft.tags.TagKey.create(
                                net.minecraft.core.registries.Registries.ITEM, id)).spliterator(), false)
                .map(holder -> BuiltInRegistries.ITEM.getKey(holder.value()).toString())
                .toList();
    }
}
