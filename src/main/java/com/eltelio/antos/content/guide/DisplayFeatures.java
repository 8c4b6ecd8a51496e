/*
 * Pure helpers that check, lay out and evaluate guide display documents held as Gson JSON trees,
 * failing through IllegalArgumentException on bad input. normalize gives every element a unique
 * id, checks scenes, construction steps, materials and layouts, and fills in layout sizes;
 * resolveLayouts turns layout "ref" entries into placed copies; presentation then chooses a
 * variant and a layout for a given width. At runtime, restoreStep, selectedBlocks, stateAt,
 * visibility and materials work out which scene blocks show at a construction step and what they
 * cost, all keyed by the block ids that identities writes. lint, expandRepeats and preset check
 * geometry, turn "repeat" templates into groups and build whole documents from preset values.
 */
package com.eltelio.antos.content.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * Pure support for guide display features: diagnostics, responsive
 * presentations, construction reveal state, materials and reusable presets.
 */
public final class DisplayFeatures {
    /**
     * Axis-aligned box in canvas units with x and y at the top-left corner; lint tests it against
     * the canvas edges with half a unit of slack.
     */
    public record Bounds(double x, double y, double width, double height) {}
    /**
     * One lint finding. This class only ever creates "warning" entries, and json() writes the four
     * fields as string properties.
     */
    public record Diagnostic(String severity, String source, String path, String message) {
        public JsonObject json() {
            JsonObject value = new JsonObject();
            value.addProperty("severity", severity);
            value.addProperty("source", source);
            value.addProperty("path", path);
            value.addProperty("message", message);
            return value;
        }
    }
    /**
     * One aggregated materials row: count is the summed per-block quantity, blocks is how many
     * selected blocks fed the row (zero-count ones included), contributors holds their block ids,
     * and unresolved marks rows whose item could not be found.
     */
    public record Material(String key, String item, String label, long count,
            int blocks, Set<String> contributors, boolean unresolved) {}

    /**
     * Values accepted for an element's "role"; preset defaults input slots to "input" and always
     * sets output slots to "output".
     */
    public static final Set<String> ROLES = Set.of("generic", "input", "output",
            "tool", "catalyst", "optional", "material");
    /**
     * Preset names that preset accepts once an "antos:presets/" prefix is removed.
     */
    public static final Set<String> PRESETS = Set.of("crafting", "shapeless",
            "cooking", "machine", "radial", "structure", "chain");
    private DisplayFeatures() {}
    /**
     * Works out an element's box from its authored geometry, with per-type defaults, so lint can
     * test whether it fits its canvas. Circles, lines, arrows, polygons and non-empty groups get
     * their box from their shape instead of width and height.
     */
    public static Bounds bounds(JsonObject element) {
        String type = CustomDisplays.string(element, "type", "");
        double x = CustomDisplays.number(element, "x", 0);
        double y = CustomDisplays.number(element, "y", 0);
        // Explicit width or height wins, then "size", then the type default: scene 180x140,
        // materials 100x140, text 100x11, anything else 18x18.
        double width = CustomDisplays.number(element, "width", CustomDisplays.number(
                element, "size", type.equals("scene") ? 180 : type.equals("materials")
                || type.equals("text") ? 100 : 18));
        double height = CustomDisplays.number(element, "height", CustomDisplays.number(
                element, "size", type.equals("scene") || type.equals("materials") ? 140
                : type.equals("text") ? 11 : 18));
        if (type.equals("circle")) {
            double radius = CustomDisplays.number(element, "radius", 20);
            // x and y are the centre, and the +1 makes the edge pixels inclusive. For example
            // x=50, y=40 with the default radius 20 gives (30, 20, 41, 41).
            return new Bounds(x - radius, y - radius, radius * 2 + 1, radius * 2 + 1);
        }
        if (type.equals("line") || type.equals("arrow")) {
            double endX = CustomDisplays.number(element, "x2", x + width);
            double endY = CustomDisplays.number(element, "y2", y);
            // The end point defaults to a horizontal run of the element's width. An arrow gains 7
            // units above and 15 units of height for its head: x=10, y=40, x2=38 gives (10, 33,
            // 29, 15).
            return new Bounds(Math.min(x, endX), Math.min(y, endY) - (type.equals(
                    "arrow") ? 7 : 0), Math.abs(endX - x) + 1,
                    Math.abs(endY - y) + (type.equals("arrow") ? 15 : 1));
        }
        // Points are offsets from x and y, so the box is their extent moved by the element origin,
        // with +1 for inclusive edges.
        if (type.equals("polygon")) {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (JsonElement value : element.getAsJsonArray("points")) {
                JsonArray point = value.getAsJsonArray();
                minX = Math.min(minX, point.get(0).getAsDouble());
                maxX = Math.max(maxX, point.get(0).getAsDouble());
                minY = Math.min(minY, point.get(1).getAsDouble());
                maxY = Math.max(maxY, point.get(1).getAsDouble());
            }
            return new Bounds(x + minX, y + minY, maxX - minX + 1, maxY - minY + 1);
        }
        // An empty group, or one without elements, falls through to the plain default-size box
        // below.
        if (type.equals("group") && element.has("elements")
                && element.getAsJsonArray("elements").size() > 0) {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (JsonElement value : element.getAsJsonArray("elements")) {
                // Child boxes are in group-local coordinates. They are unioned without the +1 used
                // for single shapes, then moved by the group origin.
                Bounds child = bounds(value.getAsJsonObject());
                minX = Math.min(minX, child.x);
                minY = Math.min(minY, child.y);
                maxX = Math.max(maxX, child.x + child.width);
                maxY = Math.max(maxY, child.y + child.height);
            }
            return new Bounds(x + minX, y + minY, maxX - minX, maxY - minY);
        }
        return new Bounds(x, y, width, height);
    }

    /**
     * Validates a document in place and fills in ids. The main element tree shares one id set,
     * while each layout gets its own set, so a layout may reuse ids from the main tree.
     */
    public static void normalize(JsonObject document) {
        Set<String> ids = new HashSet<>();
        identities(document.getAsJsonArray("elements"), "element", ids, 0);
        validateReferences(document.getAsJsonArray("elements"));
        // A document without layouts has only its main tree checked.
        if (!document.has("layouts")) return;
        JsonArray layouts = document.getAsJsonArray("layouts");
        // Each layout must have a non-blank id not used by an earlier layout, and a min_width from
        // 0 to 2048.
        check(layouts.size() <= 8, "layouts: maximum 8 presentations");
        Set<String> names = new HashSet<>();
        for (JsonElement value : layouts) {
            JsonObject layout = value.getAsJsonObject();
            check(names.add(CustomDisplays.string(layout, "id", ""))
                            && !CustomDisplays.string(layout, "id", "").isBlank(),
                    "layouts.id missing or duplicated");
            check(CustomDisplays.number(layout, "min_width", 0) >= 0
                    && CustomDisplays.number(layout, "min_width", 0) <= 2048,
                    "layouts.min_width out of range");
            // A layout with no size of its own takes the document's width and height, or 320x180
            // when those are missing too.
            if (!layout.has("width")) layout.addProperty("width", CustomDisplays.number(
                    document, "width", 320));
            if (!layout.has("height")) layout.addProperty("height", CustomDisplays.number(
                    document, "height", 180));
            // The prefix is "element" here as well, so generated ids such as "element/0" can
            // appear in both the main tree and a layout without clashing.
            identities(layout.getAsJsonArray("elements"), "element", new HashSet<>(), 0);
            validateReferences(layout.getAsJsonArray("elements"));
        }
    }

    /**
     * Checks that every materials element, even inside groups, points at a scene element in the
     * same tree, with a scope from the allowed set (default "scene") and a layout of grid or list
     * (default "grid").
     */
    private static void validateReferences(JsonArray elements) {
        Map<String, JsonObject> indexed = new HashMap<>();
        collect(elements, indexed);
        for (JsonObject element : indexed.values()) {
            if (!CustomDisplays.string(element, "type", "").equals("materials")) continue;
            JsonObject scene = indexed.get(CustomDisplays.string(element, "scene", ""));
            check(scene != null && CustomDisplays.string(scene, "type", "").equals("scene"),
                    "materials.scene must reference a scene in the same presentation");
            check(Set.of("scene", "visible", "cumulative", "added").contains(
                    CustomDisplays.string(element, "scope", "scene")),
                    "materials.scope is unsupported");
            check(Set.of("grid", "list").contains(CustomDisplays.string(
                    element, "layout", "grid")), "materials.layout must be grid or list");
        }
    }

    /**
     * Replaces each layout's elements with a new array. Entries carrying "ref" become deep copies
     * of the main-tree element with that id, found at any group depth, with the entry's own
     * geometry laid on top; other entries stay as they are.
     */
    public static void resolveLayouts(JsonObject document) {
        if (!document.has("layouts")) return;
        Map<String, JsonObject> source = new HashMap<>();
        collect(document.getAsJsonArray("elements"), source);
        for (JsonElement value : document.getAsJsonArray("layouts")) {
            JsonObject layout = value.getAsJsonObject();
            JsonArray elements = new JsonArray();
            for (JsonElement child : layout.getAsJsonArray("elements")) {
                JsonObject entry = child.getAsJsonObject();
                if (entry.has("ref")) {
                    // Only ref, x, y, width and height may appear on a reference. Since identities
                    // writes an "id" onto every entry, a reference that has already gone through
                    // normalize carries an id and is rejected here.
                    check(entry.keySet().stream().allMatch(key ->
                                    Set.of("ref", "x", "y", "width", "height").contains(key)),
                            "layout references accept presentation geometry only");
                    JsonObject original = source.get(CustomDisplays.string(entry, "ref", ""));
                    check(original != null, "layout.ref: missing element "
                            + CustomDisplays.string(entry, "ref", ""));
                    // The copy keeps the original's id and content, so each layout's geometry
                    // changes never reach the main tree or another layout.
                    JsonObject placed = original.deepCopy();
                    entry.entrySet().stream().filter(field -> !field.getKey().equals("ref"))
                            .forEach(field -> placed.add(field.getKey(),
                                    field.getValue().deepCopy()));
                    elements.add(placed);
                } else elements.add(entry);
            }
            // Swapping in a new array leaves the document's other fields on the layout untouched.
            layout.add("elements", elements);
        }
    }

    /**
     * Indexes elements by id through any element that has a nested "elements" array, not only
     * groups. When an id repeats, the element seen later replaces the earlier one.
     */
    private static void collect(JsonArray elements, Map<String, JsonObject> source) {
        if (elements == null) return;
        for (JsonElement value : elements) {
            JsonObject element = value.getAsJsonObject();
            if (element.has("id")) source.put(element.get("id").getAsString(), element);
            if (element.has("elements")) collect(element.getAsJsonArray("elements"), source);
        }
    }
    /**
     * Walks an element tree, writes a unique id onto every element, and checks the scene, step,
     * marker, role, requirements and materials rules. A missing array or a depth of 12 or more
     * fails, which bounds recursion through groups.
     */
    private static void identities(JsonArray elements, String prefix, Set<String> ids, int depth) {
        check(elements != null && depth < 12, prefix + ": invalid elements or nesting");
        int index = 0;
        for (JsonElement value : elements) {
            JsonObject element = value.getAsJsonObject();
            // Unnamed elements get "prefix/index": the third top-level child becomes "element/2",
            // and the first child of group "g" becomes "g/0".
            String id = CustomDisplays.string(element, "id", prefix + "/" + index);
            index++;
            // The id set is shared through the whole walk, so ids must be unique across nested
            // groups as well as among siblings.
            check(!id.isBlank() && id.length() <= 128 && ids.add(id), "duplicate or invalid element id " + id);
            element.addProperty("id", id);
            String type = CustomDisplays.string(element, "type", "");
            if (type.equals("group")) identities(element.getAsJsonArray("elements"), id, ids, depth + 1);
            if (type.equals("scene")) {
                Set<String> blocks = new HashSet<>();
                // Block ids default to the "x,y,z" position text and must be unique within one
                // scene. They are collected before the steps are checked, since includes, markers
                // and states refer to them.
                JsonArray entries = element.has("blocks") ? element.getAsJsonArray("blocks") : new JsonArray();
                for (JsonElement blockValue : entries) {
                    JsonObject block = blockValue.getAsJsonObject();
                    String blockId = CustomDisplays.string(block, "id", positionId(block.getAsJsonArray("pos")));
                    check(blocks.add(blockId), id + ": duplicate block identity " + blockId);
                    block.addProperty("id", blockId);
                }
                if (element.has("steps")) {
                    JsonArray steps = element.getAsJsonArray("steps");
                    // Steps are capped at 64 and need unique non-blank ids, which restoreStep uses
                    // to find a step again.
                    check(steps.size() <= 64, id + ": too many construction steps");
                    Set<String> stepIds = new HashSet<>();
                    for (JsonElement stepValue : steps) {
                        JsonObject step = stepValue.getAsJsonObject();
                        check(!CustomDisplays.string(step, "id", "").isBlank()
                                && stepIds.add(CustomDisplays.string(step, "id", "")),
                                id + ": missing or duplicate step id");
                        // Steps may only add blocks or change states; selectedBlocks has no logic
                        // for taking anything away.
                        check(!step.has("remove") && !step.has("replace"), id + ": construction steps must be additive");
                        if (step.has("include")) {
                            check(step.getAsJsonArray("include").size() <= 4096, id + ": step selection too large");
                            for (JsonElement selected : step.getAsJsonArray("include"))
                                check(blocks.contains(selected.getAsString()), id + ": unknown step block " + selected.getAsString());
                        }
                        // Camera and timing fields must be JSON numbers; the range checks below
                        // then read them with defaults that only matter when the field is missing.
                        for (String field : List.of("yaw", "pitch", "zoom", "time"))
                            if (step.has(field)) check(step.get(field).isJsonPrimitive() && step.get(field).getAsJsonPrimitive().isNumber(), id + ": step " + field + " must be a number");
                        if (step.has("pitch")) check(Math.abs(CustomDisplays.number(step, "pitch", 0)) <= 90, id + ": step pitch out of range");
                        if (step.has("zoom")) check(CustomDisplays.number(step, "zoom", 1) >= 0.30 && CustomDisplays.number(step, "zoom", 1) <= 4, id + ": step zoom out of range");
                        if (step.has("time")) check(CustomDisplays.number(step, "time", 2.5) >= 0.5 && CustomDisplays.number(step, "time", 2.5) <= 30, id + ": step time out of range");
                        if (step.has("markers")) {
                            check(step.get("markers").isJsonArray() && step.getAsJsonArray("markers").size() <= 8, id + ": step markers must be an array of at most 8");
                            for (JsonElement markerValue : step.getAsJsonArray("markers")) {
                                JsonObject marker = markerValue.getAsJsonObject();
                                // The != works as exclusive-or: a marker with both block and pos,
                                // or with neither, fails.
                                check(marker.has("block") != marker.has("pos"), id + ": marker needs exactly one of block or pos");
                                if (marker.has("block")) check(blocks.contains(CustomDisplays.string(marker, "block", "")), id + ": unknown marker block " + CustomDisplays.string(marker, "block", ""));
                                if (marker.has("pos")) check(marker.get("pos").isJsonArray() && marker.getAsJsonArray("pos").size() == 3, id + ": marker pos needs three numbers");
                                // Icon defaults to "item" when the marker names an item, otherwise
                                // "right_click".
                                check(Set.of("right_click", "left_click", "item", "look", "drop", "warning", "sneak").contains(CustomDisplays.string(marker, "icon", marker.has("item") ? "item" : "right_click")), id + ": unsupported marker icon");
                                if (marker.has("item")) check(Identifier.tryParse(CustomDisplays.string(marker, "item", "")) != null, id + ": invalid marker item");
                            }
                        }
                        if (step.has("conditions")) CustomDisplays.validateConditions(step.getAsJsonArray("conditions"));
                        if (step.has("progress")) check(step.get("progress").isJsonObject(), id + ": step progress must be an object");
                        if (step.has("image")) check(step.get("image").isJsonObject() && Identifier.tryParse(CustomDisplays.string(step.getAsJsonObject("image"), "texture", "")) != null, id + ": step image needs a texture");
                        if (step.has("states")) {
                            check(step.get("states").isJsonObject() && step.getAsJsonObject("states").size() <= 4096, id + ": invalid step states");
                            for (Map.Entry<String, JsonElement> change : step.getAsJsonObject("states").entrySet()) {
                                check(blocks.contains(change.getKey()), id + ": unknown step block " + change.getKey());
                                String state = change.getValue().isJsonPrimitive() ? change.getValue().getAsString() : "";
                                // A state value must be a non-blank string of at most 512
                                // characters whose part before any "[" property list parses as an
                                // Identifier, e.g. "minecraft:oak_log[axis=y]" is checked as
                                // "minecraft:oak_log".
                                check(!state.isBlank() && state.length() <= 512 && Identifier.tryParse(state.split("\\[", 2)[0]) != null, id + ": invalid step state " + state);
                            }
                        }
                    }
                }
            }
            // Any element may carry a role, checked against ROLES.
            if (element.has("role")) check(ROLES.contains(CustomDisplays.string(element, "role", "")), id + ": unsupported ingredient role");
            if (type.equals("requirements")) {
                check(element.has("entries") && element.getAsJsonArray("entries").size() <= 64, id + ": invalid requirements");
                for (JsonElement entry : element.getAsJsonArray("entries")) check(entry.getAsJsonObject().has("text"), id + ": requirement text missing");
            }
            // Only presence is checked here; validateReferences later checks that the name points
            // at a scene.
            if (type.equals("materials")) check(!CustomDisplays.string(element, "scene", "").isBlank(), id + ": materials.scene missing");
        }
    }
    /**
     * Joins the three coordinates' JSON text with commas, so [0,1,2] becomes "0,1,2"; this is the
     * default block id.
     */
    public static String positionId(JsonArray position) {
        return position.get(0).getAsString() + "," + position.get(1).getAsString() + "," + position.get(2).getAsString();
    }
    /**
     * Maps a remembered step to an index in the current scene, where -1 means no step and so the
     * whole structure. A non-blank retained id wins and yields -1 if no step has that id; only
     * with a blank id is the previous index reused, and then only if it is still in range.
     */
    public static int restoreStep(JsonObject scene, String retainedId, int previous) {
        if (!scene.has("steps")) return -1;
        JsonArray steps = scene.getAsJsonArray("steps");
        if (!retainedId.isBlank()) {
            for (int i = 0; i < steps.size(); i++) if (CustomDisplays.string(steps.get(i).getAsJsonObject(), "id", "").equals(retainedId)) return i;
            return -1;
        }
        return previous >= 0 && previous < steps.size() ? previous : -1;
    }
    /**
     * Returns the blocks visible at a step: the union of every step's selection from 0 up to it.
     * With additions set it returns only what this step brings. A negative step or a scene without
     * steps yields every block.
     */
    public static Set<String> selectedBlocks(JsonObject scene, int step, boolean additions) {
        JsonArray blocks = scene.has("blocks") ? scene.getAsJsonArray("blocks") : new JsonArray();
        Set<String> result = new java.util.LinkedHashSet<>();
        if (step >= 0 && scene.has("steps")) {
            JsonArray steps = scene.getAsJsonArray("steps");
            Set<String> previous = new java.util.LinkedHashSet<>();
            Set<String> changed = new java.util.LinkedHashSet<>();
            // A step past the end stops at the last step, so the snapshot below is never taken and
            // additions returns the whole cumulative set.
            for (int i = 0; i <= Math.min(step, steps.size() - 1); i++) {
                // previous is taken before the current step adds anything, so it holds exactly
                // what the earlier steps showed.
                if (i == step) previous.addAll(result);
                JsonObject selection = steps.get(i).getAsJsonObject();
                if (i == step && selection.has("states")) changed.addAll(selection.getAsJsonObject("states").keySet());
                for (JsonElement value : blocks) {
                    JsonObject block = value.getAsJsonObject();
                    String id = blockId(block);
                    // A block is chosen by its y being at or below through_y, by its id being
                    // listed in include, or by sharing a group name. Any one of the three is
                    // enough.
                    boolean include = selection.has("through_y") && block.getAsJsonArray("pos").get(1).getAsDouble() <= CustomDisplays.number(selection, "through_y", 0);
                    if (selection.has("include")) for (JsonElement selected : selection.getAsJsonArray("include")) include |= selected.getAsString().equals(id);
                    if (selection.has("groups") && block.has("groups")) for (JsonElement group : selection.getAsJsonArray("groups")) include |= block.getAsJsonArray("groups").contains(group);
                    if (include) result.add(id);
                }
            }
            // Additions drop what earlier steps showed, then add back earlier blocks whose state
            // this step changes. Example: step 0 shows A and B; step 1 includes C and sets a state
            // for A, giving {C, A}.
            if (additions) {
                result.removeAll(previous);
                for (String id : changed) if (previous.contains(id)) result.add(id);
            }
            // Set.copyOf returns an immutable set with no defined order, unlike the ordered
            // all-blocks result below.
            return Set.copyOf(result);
        }
        for (JsonElement value : blocks) result.add(blockId(value.getAsJsonObject()));
        return result;
    }
    /**
     * Gives a block's state at a step by starting from its own "state" (default "minecraft:air")
     * and applying step state changes in order, so the latest change at or before the step wins.
     */
    public static String stateAt(JsonObject scene, int step, JsonObject block) {
        String state = CustomDisplays.string(block, "state", "minecraft:air");
        if (!scene.has("steps")) return state;
        JsonArray steps = scene.getAsJsonArray("steps");
        // A negative step applies every step, showing the finished build; a step past the end is
        // clamped to the last step.
        int last = step < 0 ? steps.size() - 1 : Math.min(step, steps.size() - 1);
        String id = blockId(block);
        for (int i = 0; i <= last; i++) {
            JsonObject selection = steps.get(i).getAsJsonObject();
            if (selection.has("states") && selection.getAsJsonObject("states").has(id)) state = selection.getAsJsonObject("states").get(id).getAsString();
        }
        return state;
    }
    /**
     * Uses the stored id, which identities always writes, and falls back to the position form for
     * blocks that were never normalized.
     */
    public static String blockId(JsonObject block) { return block.has("id") ? block.get("id").getAsString() : positionId(block.getAsJsonArray("pos")); }

    /**
     * Returns 0 to hide a block, 1 to show it, and 2 for a block on another layer in "context"
     * mode. Blocks outside stepBlocks are always hidden.
     */
    public static int visibility(JsonObject block, int layer, String mode,
                                 Set<String> stepBlocks) {
        if (!stepBlocks.contains(blockId(block))) return 0;
        // Integer.MIN_VALUE as the layer, or mode "all", turns off layer filtering.
        if (layer == Integer.MIN_VALUE || mode.equals("all")) return 1;
        // The y coordinate is floored, so a block at y=2.5 belongs to layer 2.
        int y = (int) Math.floor(block.getAsJsonArray("pos").get(1).getAsDouble());
        // "through" shows every layer up to the current one; any mode not listed shows only the
        // current layer.
        return switch (mode) {
            case "through" -> y <= layer ? 1 : 0;
            case "context" -> y == layer ? 1 : 2;
            default -> y == layer ? 1 : 0;
        };
    }
    /**
     * Builds a bill of materials for the selected blocks, merging them by key. The TreeMap returns
     * rows sorted by key.
     */
    public static List<Material> materials(JsonObject scene, Set<String> selection,
                                           Function<String, String> itemResolver) {
        Map<String, MutableMaterial> result = new TreeMap<>();
        JsonArray blocks = scene.has("blocks") ? scene.getAsJsonArray("blocks") : new JsonArray();
        for (JsonElement value : blocks) {
            JsonObject block = value.getAsJsonObject();
            String identity = blockId(block);
            String state = CustomDisplays.string(block, "state", "minecraft:air");
            // Blocks outside the selection, and those flagged decorative, are not counted.
            if (!selection.contains(identity) || block.has("decorative")
                    && block.get("decorative").getAsBoolean()) continue;
            // Rules and the item resolver see the id without its property list; the air variants
            // listed below are never counted.
            String base = state.split("\\[", 2)[0];
            if (Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air",
                    "minecraft:structure_void").contains(base)) continue;
            JsonObject rule = new JsonObject();
            // The last rule whose state equals either the full state or the base id wins, so a
            // later base rule can override an earlier exact-state rule.
            if (scene.has("material_rules")) for (JsonElement ruleValue :
                    scene.getAsJsonArray("material_rules")) {
                JsonObject candidate = ruleValue.getAsJsonObject();
                if (CustomDisplays.string(candidate, "state", "").equals(state)
                        || CustomDisplays.string(candidate, "state", "").equals(base)) rule = candidate;
            }
            // A block's own "material" fields are laid over a copy of the rule, so a per-block
            // override never changes the scene's shared rule.
            if (block.has("material")) { rule = rule.deepCopy(); for (Map.Entry<String, JsonElement> entry : block.getAsJsonObject("material").entrySet()) rule.add(entry.getKey(), entry.getValue()); }
            if (rule.has("exclude") && rule.get("exclude").getAsBoolean()) continue;
            // Upper halves and head parts count 0 unless a rule says otherwise. A door's lower and
            // upper blocks then give count 1 but blocks 2 on the same row.
            boolean secondary = state.contains("half=upper") || state.contains("part=head");
            // A rule's item takes priority over the resolver. A blank or air result makes the row
            // unresolved, keyed and labelled by the full state so different unknown states stay
            // apart.
            String item = CustomDisplays.string(rule, "item", itemResolver.apply(base));
            boolean unresolved = item.isBlank() || item.equals("minecraft:air");
            String key = CustomDisplays.string(rule, "key",
                    unresolved ? "unresolved:" + state : item);
            double authored = CustomDisplays.number(rule, "count", secondary ? 0 : 1);
            // The count must be a whole number from 0 to 1000000; fractions, negatives and NaN are
            // rejected before the int cast.
            check(Double.isFinite(authored) && authored >= 0 && authored <= 1_000_000 && authored == Math.floor(authored), "material count must be an integer from 0 to 1000000");
            int quantity = (int) authored;
            String label = CustomDisplays.string(rule, "label", unresolved ? state : item);
            // The first block that creates a key fixes the row's item, label and unresolved flag;
            // later blocks with the same key only add to its totals.
            MutableMaterial row = result.computeIfAbsent(key, ignored ->
                    new MutableMaterial(item, label, unresolved));
            // Math.addExact throws instead of letting the long total wrap around.
            row.count = Math.addExact(row.count, quantity);
            row.blocks++;
            row.contributors.add(identity);
        }
        List<Material> rows = new ArrayList<>();
        result.forEach((key, row) -> rows.add(new Material(key, row.item,
                row.label, row.count, row.blocks, Set.copyOf(row.contributors), row.unresolved)));
        return List.copyOf(rows);
    }
    /**
     * Accumulator for one row while materials runs; it is turned into an immutable Material with a
     * copied contributor set at the end.
     */
    private static final class MutableMaterial {
        final String item;
        final String label;
        final boolean unresolved;
        long count;
        int blocks;
        final Set<String> contributors = new java.util.LinkedHashSet<>();
        MutableMaterial(String item, String label, boolean unresolved) {
            this.item = item;
            this.label = label;
            this.unresolved = unresolved;
        }
    }
    /**
     * Chooses what to render: the first variant whose id matches and has a document, otherwise the
     * definition itself, then a layout. The result is a deep copy with the layout's fields written
     * over the top level.
     */
    public static JsonObject presentation(JsonObject definition, String variant,
                                          int width, String requested) {
        JsonObject result = definition;
        if (definition.has("variants")) for (JsonElement value : definition.getAsJsonArray("variants")) {
            JsonObject choice = value.getAsJsonObject();
            if (CustomDisplays.string(choice, "id", "").equals(variant) && choice.has("document")) {
                result = choice.getAsJsonObject("document");
                break;
            }
        }
        if (!result.has("layouts")) return result;
        JsonObject selected = null;
        for (JsonElement value : result.getAsJsonArray("layouts")) {
            JsonObject layout = value.getAsJsonObject();
            // A named request takes the last layout with that id (normalize keeps ids unique);
            // width is ignored in this case.
            if (!requested.equals("auto")) {
                if (CustomDisplays.string(layout, "id", "").equals(requested))
                    selected = layout;
                continue;
            }
            // In "auto" mode the widest min_width that still fits wins, and the first wins on a
            // tie. Layouts with min_width 0, 200 and 400 at width 300 pick 200.
            if (CustomDisplays.number(layout, "min_width", 0) <= width
                    && (selected == null || CustomDisplays.number(layout, "min_width", 0)
                    > CustomDisplays.number(selected, "min_width", 0))) selected = layout;
        }
        // With no match the chosen document is returned as it is, not copied, so callers that
        // change it change the definition.
        if (selected == null) return result;
        JsonObject merged = result.deepCopy();
        // Every layout field, including elements, width, height, id and min_width, replaces the
        // top-level field of the same name.
        selected.entrySet().forEach(entry -> merged.add(entry.getKey(), entry.getValue().deepCopy()));
        return merged;
    }
    /**
     * Collects layout warnings for the main element tree against the document's canvas, 320x180
     * when no size is given, and returns an immutable list.
     */
    public static List<Diagnostic> lint(String source, JsonObject definition) {
        List<Diagnostic> result = new ArrayList<>();
        lintElements(source, definition.getAsJsonArray("elements"), "elements", 0, 0,
                CustomDisplays.number(definition, "width", 320),
                CustomDisplays.number(definition, "height", 180), result);
        return List.copyOf(result);
    }
    private static void lintElements(String source, JsonArray elements, String path,
                                     double originX, double originY, double width,
                                     double height, List<Diagnostic> result) {
        if (elements == null) return;
        // Output stops at about 128 entries; the cap is checked per element, so one element and
        // its group can push the count a little past it.
        for (int i = 0; i < elements.size() && result.size() < 128; i++) {
            JsonObject e = elements.get(i).getAsJsonObject(); String field = path + "[" + i + "]";
            // Scenes flagged as hero are never checked for bounds or width.
            if (CustomDisplays.string(e, "type", "").equals("scene") && e.has("hero") && e.get("hero").getAsBoolean()) continue;
            // bounds is relative to the enclosing group, so the summed group origins turn it into
            // canvas coordinates.
            Bounds b = bounds(e); double x = originX + b.x; double y = originY + b.y; double w = b.width; double h = b.height;
            // Half a unit of slack keeps rounding on the edge from raising a warning.
            if (x < -0.5 || y < -0.5 || x + w > width + 0.5 || y + h > height + 0.5) result.add(new Diagnostic("warning", source, field, "Element extends outside its canvas; verify clipping at the intended viewport"));
            if (CustomDisplays.string(e, "type", "").equals("text") && w < 24) result.add(new Diagnostic("warning", source, field + ".width", "Narrow text area; verify translated text wrapping"));
            // Child boxes are checked against the same canvas with this group's x and y added to
            // the origin, matching how bounds unions group children.
            if (CustomDisplays.string(e, "type", "").equals("group") && e.has("elements")) lintElements(source, e.getAsJsonArray("elements"), field + ".elements", originX + CustomDisplays.number(e, "x", 0), originY + CustomDisplays.number(e, "y", 0), width, height, result);
        }
    }
    /**
     * Expands every "repeat" element in the tree in place. A single counter array is shared
     * through the recursion to cap the total number of elements produced.
     */
    public static void expandRepeats(JsonObject object) { expandRepeats(object, 0, new int[]{0}); }
    /**
     * Nesting must be less than 12 deep. The object's "elements" array is replaced with a rebuilt
     * one.
     */
    private static void expandRepeats(JsonObject object, int depth, int[] count) {
        check(depth < 12, "repeat/group nesting exceeds limit");
        JsonArray elements = object.getAsJsonArray("elements"); JsonArray expanded = new JsonArray();
        for (JsonElement value : elements) {
            JsonObject element = value.getAsJsonObject();
            if (CustomDisplays.string(element, "type", "").equals("repeat")) {
                JsonArray items = element.getAsJsonArray("items");
                check(items != null && items.size() <= 128, "repeat.items exceeds limit");
                JsonObject group = new JsonObject(); group.addProperty("type", "group");
                // The repeat becomes a group that keeps its id, position and arrangement fields;
                // its other fields, apart from the template and items, are dropped.
                for (String field : List.of("id", "x", "y", "layout", "columns", "cell_width", "cell_height", "radius", "start_angle")) if (element.has(field)) group.add(field, element.get(field).deepCopy());
                JsonArray children = new JsonArray();
                // Each item gets a fresh substituted copy of the template. A templated id gains
                // "/index", so an id "row" becomes "row/0", "row/1" and so on, keeping ids unique
                // for identities.
                for (int i = 0; i < items.size(); i++) { JsonObject child = replaceItem(element.getAsJsonObject("element"), items.get(i), i).getAsJsonObject(); if (child.has("id")) child.addProperty("id", child.get("id").getAsString() + "/" + i); children.add(child); }
                group.add("elements", children); element = group;
            }
            // Every element kept at every depth counts toward a total of 512, including generated
            // groups and, through the recursion, their children.
            check(++count[0] <= CustomDisplays.MAX_ELEMENTS, "generated elements exceed limit");
            // Recursing into the new group also expands repeats nested inside the template.
            if (element.has("elements")) expandRepeats(element, depth + 1, count);
            expanded.add(element);
            check(expanded.size() <= CustomDisplays.MAX_ELEMENTS, "generated elements exceed limit");
        }
        object.add("elements", expanded);
    }
    /**
     * Copies a template and substitutes placeholders, which must be a whole string value: "$item"
     * is the item itself, "$index" the position, and "$item.name" a field of an object item. With
     * item {"count":3}, "$item.count" becomes 3.
     */
    private static JsonElement replaceItem(JsonElement value, JsonElement item, int index) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            String text = value.getAsString();
            if (text.equals("$item")) return item.deepCopy();
            if (text.equals("$index")) return new JsonPrimitive(index);
            // A "$item." path naming a field the item lacks, or any text that only contains a
            // placeholder, is kept as a literal string.
            if (text.startsWith("$item.") && item.isJsonObject() && item.getAsJsonObject().has(text.substring(6))) return item.getAsJsonObject().get(text.substring(6)).deepCopy();
        }
        if (value.isJsonObject()) {
            JsonObject result = new JsonObject();
            value.getAsJsonObject().entrySet().forEach(entry -> result.add(entry.getKey(), replaceItem(entry.getValue(), item, index)));
            return result;
        }
        if (value.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement child : value.getAsJsonArray()) result.add(replaceItem(child, item, index));
            return result;
        }
        return value.deepCopy();
    }
    /**
     * Builds a complete display document from a preset name and its values. Slot sizes are 18
     * units on a 22-unit pitch, and everything starts at a 6-unit margin.
     */
    public static JsonObject preset(String name, JsonObject values) {
        name = name.replace("antos:presets/", ""); check(PRESETS.contains(name), "unknown display preset " + name);
        // Width 320 and height 200 or 150 are starting values; chain and the slot presets later
        // write their own size over them.
        JsonObject result = new JsonObject(); result.addProperty("version", 1); result.addProperty("title", CustomDisplays.string(values, "heading", name)); result.addProperty("width", 320); result.addProperty("height", name.equals("structure") ? 200 : 150);
        JsonArray elements = new JsonArray(); result.add("elements", elements);
        if (name.equals("structure")) {
            // The structure preset puts the authored scene on the left at a fixed size and a
            // materials list beside it, linked through the fixed scene id "structure".
            JsonObject scene = values.getAsJsonObject("scene").deepCopy(); scene.addProperty("type", "scene"); scene.addProperty("id", "structure"); scene.addProperty("width", 205); scene.addProperty("height", 192); elements.add(scene);
            JsonObject materials = new JsonObject(); materials.addProperty("type", "materials"); materials.addProperty("scene", "structure"); materials.addProperty("x", 214); materials.addProperty("width", 100); materials.addProperty("height", 190); elements.add(materials); return result;
        }
        if (name.equals("chain")) {
            JsonArray stages = values.getAsJsonArray("stages"); check(stages != null && stages.size() <= 12, "chain.stages requires at most 12 stages");
            // Each stage becomes a group 72 units below the previous one; zero stages still give a
            // height of 24.
            for (int i = 0; i < stages.size(); i++) { JsonObject group = stages.get(i).getAsJsonObject().deepCopy(); group.addProperty("type", "group"); group.addProperty("y", i * 72); elements.add(group); }
            result.addProperty("height", Math.max(24, stages.size() * 72)); return result;
        }
        JsonArray inputs = values.has("inputs") ? values.getAsJsonArray("inputs").deepCopy() : new JsonArray();
        JsonArray outputs = values.has("outputs") ? values.getAsJsonArray("outputs").deepCopy() : new JsonArray();
        check(inputs.size() <= 16 && outputs.size() <= 9, "preset ingredient capacity exceeded");
        // Inputs keep an authored role and default to "input"; outputs are always forced to
        // "output". Both arrays are deep copies, so the caller's values stay unchanged.
        for (JsonElement value : inputs) { JsonObject slot = value.getAsJsonObject(); slot.addProperty("type", "slot"); if (!slot.has("role")) slot.addProperty("role", "input"); }
        for (JsonElement value : outputs) { JsonObject slot = value.getAsJsonObject(); slot.addProperty("type", "slot"); slot.addProperty("role", "output"); }
        int x = 6; int y = 6; int right = x; int bottom = y; boolean radial = name.equals("radial");
        // Default columns is 4 above nine inputs, otherwise 3. After validation it is capped at
        // the input count and never drops below 1, so zero inputs still lay out one cell.
        double authoredColumns = CustomDisplays.number(values, "columns", inputs.size() > 9 ? 4 : 3);
        check(Double.isFinite(authoredColumns) && authoredColumns >= 1 && authoredColumns <= 6 && authoredColumns == Math.floor(authoredColumns), "preset.columns must be an integer from 1 to 6");
        int columns = Math.max(1, Math.min((int) authoredColumns, inputs.size())); int center;
        JsonObject inputGroup; int rows;
        // Radial: radius 44 above eight inputs, otherwise 36, with the centre on both axes at
        // 6+36+9=51 and right and bottom at 96. Grid example: 5 inputs in 3 columns give 2 rows,
        // right 6+66-4=68, bottom 6+44-4=46 and centre 26.
        if (radial) { int radius = inputs.size() > 8 ? 44 : 36; center = x + radius + 9; inputGroup = group("inputs", center, center, inputs); inputGroup.addProperty("layout", "radial"); inputGroup.addProperty("radius", radius); right = center + radius + 9; bottom = right; }
        else { rows = Math.max(1, (inputs.size() + columns - 1) / columns); inputGroup = group("inputs", x, y, inputs); inputGroup.addProperty("layout", "grid"); inputGroup.addProperty("columns", columns); right = x + columns * 22 - 4; bottom = y + rows * 22 - 4; center = (y + bottom) / 2; }
        int inputBottom = bottom;
        elements.add(inputGroup);
        // The focus slot is centred in the ring by moving its origin back half a slot.
        if (radial && values.has("focus")) { JsonObject focus = values.getAsJsonObject("focus").deepCopy(); focus.addProperty("type", "slot"); focus.addProperty("x", center - 9); focus.addProperty("y", center - 9); elements.add(focus); }
        // The arrow runs 28 units from 8 past the inputs, at the vertical centre.
        JsonObject arrow = new JsonObject(); arrow.addProperty("type", "arrow"); arrow.addProperty("x", right + 8); arrow.addProperty("y", center); arrow.addProperty("x2", right + 36); arrow.addProperty("y2", center); elements.add(arrow);
        int outputColumns = Math.max(1, Math.min(3, outputs.size())); int outputRows = Math.max(1, (outputs.size() + outputColumns - 1) / outputColumns);
        // Outputs use at most 3 columns, start 46 units past the inputs, and are centred on the
        // same line but never above the top margin. Continuing the grid example, one output sits
        // at (114, 17), making right 132 and bottom 46.
        int outputX = right + 46; int outputY = Math.max(y, center - (outputRows * 22 - 4) / 2); JsonObject outputGroup = group("outputs", outputX, outputY, outputs); outputGroup.addProperty("layout", "grid"); outputGroup.addProperty("columns", outputColumns); elements.add(outputGroup); right = outputX + outputColumns * 22 - 4; bottom = Math.max(bottom, outputY + outputRows * 22 - 4);
        // Up to four 18x40 fluid gauges sit 12 units below the inputs, 24 units apart, and widen
        // or lengthen the canvas if they reach past it.
        if (values.has("fluids")) { JsonArray fluids = values.getAsJsonArray("fluids"); check(fluids.size() <= 4, "preset fluid capacity exceeded"); int fluidY = inputBottom + 12; int fluidIndex = 0; for (JsonElement value : fluids) { JsonObject fluid = value.getAsJsonObject().deepCopy(); fluid.addProperty("type", "fluid"); fluid.addProperty("x", x + fluidIndex++ * 24); fluid.addProperty("y", fluidY); fluid.addProperty("width", 18); fluid.addProperty("height", 40); elements.add(fluid); } if (!fluids.isEmpty()) { bottom = Math.max(bottom, fluidY + 40); right = Math.max(right, x + fluids.size() * 24 - 6); } }
        // Width is never below 150; the grid example gives right 132 + 6 = 138, so 150 is used.
        int width = Math.max(150, right + x); y = bottom + 8;
        for (String key : List.of("duration", "energy")) if (values.has(key)) { JsonObject label = new JsonObject(); label.addProperty("type", "text"); label.addProperty("x", x); label.addProperty("y", y); label.addProperty("width", width - x * 2); label.addProperty("color", "muted"); label.addProperty("text", values.get(key).getAsString()); elements.add(label); y += 12; }
        result.addProperty("width", width); result.addProperty("height", Math.max(24, y + 2)); return result;
    }
    /**
     * Wraps the given array itself, not a copy, as a positioned group with a fixed id.
     */
    private static JsonObject group(String id, int x, int y, JsonArray elements) { JsonObject result = new JsonObject(); result.addProperty("type", "group"); result.addProperty("id", id); result.addProperty("x", x); result.addProperty("y", y); result.add("elements", elements); return result; }
    /**
     * Every validation failure here ends the current operation with an IllegalArgumentException
     * carrying the message.
     */
    private static void check(boolean value, String message) { if (!value) throw new IllegalArgumentException(message); }
}
