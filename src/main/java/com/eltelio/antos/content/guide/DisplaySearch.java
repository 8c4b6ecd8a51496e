/*
 * Walks a custom-display JSON document and collects two search indexes from it: ingredient records
 * and text labels. Ingredients start at the root with an empty variant id. visit reads the
 * document's element tree through elements and then recurses into each variant's sub-document,
 * tagging finds with that variant's id. labels does its own parallel walk over text fields. Both
 * walks skip variants that are hidden or whose requires_entry is missing from the accessible set.
 * They also cap recursion depth at 16 and stop adding results at about 4096.
 */
package com.eltelio.antos.content.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Deep search indexing for custom-display ingredients and labels. */
public final class DisplaySearch {
    /**
     * Records built here carry either an item or a tag, with the other left empty. Record equality
     * covers all four fields, so one item under two roles or two variants stays as two entries
     * after deduplication.
     */
    public record Ingredient(String role, String item, String tag, String variant) {}

    private DisplaySearch() {}

    public static List<Ingredient> ingredients(JsonObject display, Set<String> accessible) {
        // With the identity resolver, scene block ids reach DisplayFeatures.materials unchanged.
        return ingredients(display, accessible, id -> id);
    }

    public static List<Ingredient> ingredients(
            JsonObject display,
            Set<String> accessible,
            Function<String, String> itemResolver) {
        List<Ingredient> result = new ArrayList<>();
        visit(display, accessible, "", result, 0, itemResolver);
        // The LinkedHashSet drops duplicate records but keeps first-seen order. The size cap is
        // checked between additions, so the list can pass 4096 by the few entries one element
        // adds.
        return List.copyOf(new LinkedHashSet<>(result));
    }

    public static List<String> labels(JsonObject display, Set<String> accessible) {
        List<String> result = new ArrayList<>();
        labels(display, accessible, result, 0);
        return List.copyOf(result);
    }

    private static void labels(
            JsonObject document, Set<String> accessible, List<String> result, int depth) {
        // The walk is depth-first, so labels come out in document order. Parents come before their
        // children.
        if (depth > 16 || result.size() > 4096) return;
        for (String key : List.of("title", "text", "consumption"))
            if (document.has(key)) result.add(CustomDisplays.string(document, key, ""));
        // Only object entries of these arrays are descended into; other array entries are skipped.
        for (String key : List.of("elements", "entries", "steps", "rows"))
            if (document.has(key))
                for (JsonElement value : document.getAsJsonArray(key))
                    if (value.isJsonObject()) labels(value.getAsJsonObject(), accessible, result, depth + 1);
        if (document.has("variants"))
            for (JsonElement value : document.getAsJsonArray("variants")) {
                // Each variant must be a JSON object, or Gson's getAsJsonObject throws.
                JsonObject choice = value.getAsJsonObject();
                // A skipped variant takes its whole sub-document with it, so text behind a locked
                // entry is never indexed.
                if ((choice.has("hidden") && choice.get("hidden").getAsBoolean())
                        || (choice.has("requires_entry")
                                && !accessible.contains(CustomDisplays.string(choice, "requires_entry", "")))) continue;
                if (choice.has("document"))
                    labels(choice.getAsJsonObject("document"), accessible, result, depth + 1);
            }
    }

    private static void visit(
            JsonObject display,
            Set<String> accessible,
            String variant,
            List<Ingredient> result,
            int depth,
            Function<String, String> itemResolver) {
        // The root's own elements are recorded before any variant sub-document is visited.
        if (depth > 16 || result.size() >= 4096) return;
        // Gson's getAsJsonArray yields null when "elements" is absent, and elements returns at
        // once on null.
        elements(display.getAsJsonArray("elements"), variant, result, itemResolver);
        if (display.has("variants"))
            for (JsonElement value : display.getAsJsonArray("variants")) {
                JsonObject choice = value.getAsJsonObject();
                if ((choice.has("hidden") && choice.get("hidden").getAsBoolean())
                        || (choice.has("requires_entry")
                                && !accessible.contains(CustomDisplays.string(choice, "requires_entry", "")))
                        || !choice.has("document")) continue;
                visit(
                        choice.getAsJsonObject("document"),
                        accessible,
                        CustomDisplays.string(choice, "id", ""),
                        result,
                        depth + 1,
                        itemResolver);
            }
    }

    private static void elements(
            JsonArray elements,
            String variant,
            List<Ingredient> result,
            Function<String, String> itemResolver) {
        if (elements == null) return;
        for (JsonElement value : elements) {
            if (result.size() >= 4096) return;
            // Every element must be a JSON object; any other entry throws.
            JsonObject e = value.getAsJsonObject();
            String type = CustomDisplays.string(e, "type", ""), role = CustomDisplays.string(e, "role", "generic");
            if (type.equals("slot") || type.equals("item")) {
                // One element can contribute item, tag, choices and stacks together, each as a
                // separate record with the same role.
                if (e.has("item")) result.add(new Ingredient(role, CustomDisplays.string(e, "item", ""), "", variant));
                if (e.has("tag")) result.add(new Ingredient(role, "", CustomDisplays.string(e, "tag", ""), variant));
                if (e.has("choices"))
                    for (JsonElement choice : e.getAsJsonArray("choices"))
                        result.add(new Ingredient(role, choice.getAsString(), "", variant));
                if (e.has("stack")) stack(e.getAsJsonObject("stack"), role, variant, result);
                if (e.has("stacks"))
                    for (JsonElement stack : e.getAsJsonArray("stacks"))
                        stack(stack.getAsJsonObject(), role, variant, result);
            }
            // The element's own role is ignored here: entries get the role "input" or "output" by
            // the array they sit in. For example, inputs ["minecraft:iron_ingot", "#c:ingots"]
            // adds one input; the "#"-prefixed entry is skipped.
            if (type.equals("recipe_list") && e.has("rows")) {
                for (JsonElement row : e.getAsJsonArray("rows")) {
                    JsonObject entry = row.getAsJsonObject();
                    for (String field : List.of("inputs", "outputs"))
                        if (entry.has(field)) {
                            for (JsonElement slot : entry.getAsJsonArray(field)) {
                                String item = slot.isJsonPrimitive()
                                        ? slot.getAsString()
                                        : CustomDisplays.string(slot.getAsJsonObject(), "item", "");
                                if (!item.isBlank() && !item.startsWith("#"))
                                    result.add(new Ingredient(field.equals("inputs") ? "input" : "output", item, "", variant));
                                // This return ends the whole element loop, not just the current
                                // row.
                                if (result.size() >= 4096) return;
                            }
                        }
                }
            }
            // Scene elements contribute their resolved block materials.
            if (type.equals("scene") && e.has("blocks")) {
                // Blank material rows and rows DisplayFeatures marks unresolved are dropped. The
                // rest all get the role "material".
                for (DisplayFeatures.Material row :
                        DisplayFeatures.materials(
                                e, DisplayFeatures.selectedBlocks(e, -1, false), itemResolver)) {
                    if (!row.item().isBlank() && !row.unresolved()) result.add(new Ingredient("material", row.item(), "", variant));
                    // The break leaves only this scene loop. Nested elements below still run, and
                    // the next element's size check stops further work.
                    if (result.size() >= 4096) break;
                }
            }
            // Nested elements inherit the variant id and have no depth cap of their own; only the
            // result count bounds them.
            if (e.has("elements")) elements(e.getAsJsonArray("elements"), variant, result, itemResolver);
        }
    }

    private static void stack(JsonObject stack, String role, String variant, List<Ingredient> result) {
        // Only the stack's "id" is indexed; its other fields are ignored.
        if (stack.has("id")) result.add(new Ingredient(role, CustomDisplays.string(stack, "id", ""), "", variant));
    }
}
