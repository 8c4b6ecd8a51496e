/*
 * Builds and caches a client-side search index over the custom displays embedded in guide entries.
 * For each entry it keeps lowercase searchable text, made from display labels and item or tag
 * names. It also keeps a flat list of ingredient records that point back to their entry, display,
 * variant and role. Every entry point calls ensure first. ensure rebuilds only when a revision,
 * the language, the set of available entries or the contents of an indexed tag has changed. All
 * state is static and shared. epoch counts rebuilds so callers can tell when cached results are
 * stale.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.eltelio.antos.content.guide.DisplaySearch;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

final class DisplayArchiveIndex {
    /**
     * label reads role as "output", "material" or "tool"; any other role is shown as "used in".
     */
    record Result(ComputerGuideData.Entry entry, String display, String variant, String role) {}
    private record Indexed(Result target, DisplaySearch.Ingredient ingredient) {}

    /**
     * Revisions start at -1 so they differ from live values on the first ensure; language is
     * compared by identity, not equality.
     */
    private static long revision = -1; private static long guideRevision = -1; private static Object language;
    private static Set<String> access = Set.of(); private static List<Indexed> index = List.of();
    private static Map<Identifier, String> terms = Map.of(); private static long epoch; private static long lastTagCheck;
    private static int tagHash; private static Set<String> tags = Set.of();
    private DisplayArchiveIndex() {}

    /**
     * Compares the recorded keys with the current ones and returns early if nothing changed.
     * Otherwise it rebuilds index, terms and tags and increments epoch.
     */
    private static void ensure(List<ComputerGuideData.Entry> entries) {
        long now = System.currentTimeMillis();
        // Once a second, rebuild if the contents of any indexed tag have changed.
        if (now - lastTagCheck >= 1_000L) {
            lastTagCheck = now;
            int next = 1;
            // Folds hashes of the first 128 item ids of each tag, 31-style; a tag that cannot be
            // resolved adds 0. A changed hash sets revision to -1, which forces the rebuild check
            // below to fail.
            for (String tag : tags) next = next * 31 + BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, Identifier.parse(tag))).map(tagged -> tagged.stream().limit(128).map(holder -> BuiltInRegistries.ITEM.getKey(holder.value())).toList().hashCode()).orElse(0);
            if (next != tagHash) { tagHash = next; revision = -1; }
        }
        Set<String> ids = new java.util.HashSet<>(); entries.forEach(entry -> ids.add(entry.id().toString())); Object currentLanguage = Language.getInstance();
        if (revision == CustomDisplays.revision() && guideRevision == ComputerGuideData.definitionRevision() && language == currentLanguage && access.equals(ids)) return;
        // Keys are recorded before rebuilding, so the next call with the same inputs returns
        // early.
        revision = CustomDisplays.revision(); guideRevision = ComputerGuideData.definitionRevision(); language = currentLanguage; access = Set.copyOf(ids); epoch++;
        Set<String> nextTags = new TreeSet<>(); List<Indexed> next = new ArrayList<>(); Map<Identifier, String> text = new HashMap<>();
        for (ComputerGuideData.Entry entry : entries) {
            StringBuilder searchable = new StringBuilder();
            for (String part : entry.descriptionKeys()) {
                // Only parts prefixed "@display:" name a display; the 9-character prefix is
                // stripped to get its id.
                if (!part.startsWith("@display:")) continue;
                String id = part.substring(9); JsonObject document = CustomDisplays.get(id);
                if (document == null) continue;
                // Labels prefixed "literal:" are used as raw text; any other label is a
                // translation key, so the index follows the current language.
                for (String label : DisplaySearch.labels(document, access)) searchable.append(' ').append(label.startsWith("literal:") ? label.substring(8) : Component.translatable(label).getString());
                // The resolver turns a block id into its item id, giving "" for unknown blocks or
                // ones whose item is minecraft:air.
                for (DisplaySearch.Ingredient ingredient : DisplaySearch.ingredients(document, access, block -> BuiltInRegistries.BLOCK.getOptional(Identifier.parse(block)).map(found -> BuiltInRegistries.ITEM.getKey(found.asItem()).toString()).filter(item -> !item.equals("minecraft:air")).orElse(""))) {
                    // Caps the index at 32,768 records. break leaves only this display's loop, so
                    // later displays still add label text.
                    if (next.size() >= 32_768) break;
                    next.add(new Indexed(new Result(entry, id, ingredient.variant(), ingredient.role()), ingredient));
                    if (!ingredient.item().isEmpty()) { Identifier item = Identifier.tryParse(ingredient.item()); if (item != null) BuiltInRegistries.ITEM.getOptional(item).ifPresent(found -> searchable.append(' ').append(found.getDefaultInstance().getHoverName().getString())); }
                    else {
                        // At most 256 tags are watched for changes, but every tag's member names
                        // are still added to the searchable text.
                        if (nextTags.size() < 256) nextTags.add(ingredient.tag());
                        Identifier tag = Identifier.tryParse(ingredient.tag()); if (tag != null) BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, tag)).ifPresent(items -> items.stream().limit(128).forEach(item -> searchable.append(' ').append(item.value().getDefaultInstance().getHoverName().getString())));
                    }
                }
            }
            text.put(entry.id(), searchable.toString().toLowerCase(Locale.ROOT));
        }
        // All three are replaced with immutable copies at the end of the build.
        index = List.copyOf(next); terms = Map.copyOf(text); tags = Set.copyOf(nextTags);
    }
    static long update(List<ComputerGuideData.Entry> available) { ensure(available); return epoch; }
    static String text(ComputerGuideData.Entry entry, List<ComputerGuideData.Entry> available) { ensure(available); return terms.getOrDefault(entry.id(), ""); }
    /**
     * Returns an empty list for an unparsable id. "generic" ingredients never match. A match is
     * either the exact item string or membership in the ingredient's tag. The LinkedHashSet drops
     * duplicate results and keeps index order.
     */
    static List<Result> related(String item, List<ComputerGuideData.Entry> available) { ensure(available); Set<Result> result = new LinkedHashSet<>(); Identifier itemId = Identifier.tryParse(item); if (itemId == null) return List.of(); Item value = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null); for (Indexed entry : index) { if (entry.ingredient.role().equals("generic")) continue; boolean matches = item.equals(entry.ingredient.item()); if (!entry.ingredient.tag().isBlank() && value != null) matches |= value.builtInRegistryHolder().is(TagKey.create(Registries.ITEM, Identifier.parse(entry.ingredient.tag()))); if (matches) result.add(entry.target); } return List.copyOf(result); }
    /**
     * For example, role "tool" gives key computer.antos.display.tool_for, followed by ": " and the
     * entry's archive title.
     */
    static String label(Result result) { String relation = result.role.equals("output") ? "produced_by" : result.role.equals("material") ? "structure_material" : result.role.equals("tool") ? "tool_for" : "used_in"; return Component.translatable("computer.antos.display." + relation).getString() + ": " + ComputerGuideData.archiveTitle(result.entry).getString(); }
}
