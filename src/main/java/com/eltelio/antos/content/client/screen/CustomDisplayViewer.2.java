/*
 * Draws authored JSON display documents into a themed graphics context: variant tabs or a cycling
 * variant picker, scene-backed material summaries as a list or item grid, requirement checklists,
 * and child elements placed by authored bounds with optional downward reflow. Per-instance View
 * state (chosen variant, scene step, zoom, highlight, scroll offsets) is fetched by string keys
 * built from instanceKey plus element ids or child indices, so it persists across frames only
 * while those keys stay stable. While drawing, the code also records click hits, clipped scroll
 * regions and a hover tooltip for the caller to act on. collectScenes must fill activeScenes
 * before any materials element looks up its scene, and heights measured in one frame drive the
 * reflow of the next.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.eltelio.antos.content.guide.DisplayFeatures;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

final class CustomDisplayViewer {
    private final ComputerScreen screen;
    /**
     * Cache of resolved display strings; materialName stores localized item names under "item:"
     * plus the item id, so each name is resolved once per viewer.
     */
    private final Map<String, String> texts = new HashMap<>();
    /**
     * Scroll regions gathered during drawing, each tying a screen rectangle to the View whose
     * materialOffset it moves and the largest allowed offset.
     */
    private final List<ScrollHit> scrolls = new ArrayList<>();
    /**
     * Each hovered element overwrites this, so the last one drawn under the pointer supplies the
     * tooltip.
     */
    private String tooltip = "";
    /**
     * Reset to -1 whenever the variant picker is opened from the centre button.
     */
    private int focusIndex = -1;
    /**
     * Clip rectangle in screen coordinates; scroll regions are intersected with it so only the
     * visible part of a list reacts to the wheel.
     */
    private int clipLeft, clipRight, clipTop, clipBottom;

    // Currently drawn instance identity, scene registry, material summaries and variant picker.
    private String instanceKey = "";
    /**
     * Keyed by scene id; a later scene with a duplicate id replaces the earlier one.
     */
    private final Map<String, JsonObject> activeScenes = new HashMap<>();
    /**
     * Material rows per scene and view settings, cleared wholesale once it grows past 256 entries.
     */
    private final Map<MaterialKey, List<DisplayFeatures.Material>> materialCache = new HashMap<>();
    /**
     * Set together with pickerDocument by the centre button of the cycling variant control.
     */
    private String pickerKey, pickerQuery = "";
    private JsonObject pickerDocument;

    // Automatic reflow measurements keyed by stable child paths.
    private final Map<String, Integer> measured = new HashMap<>();
    /**
     * Reflow applies only to the top-level children (depth 0) in elements.
     */
    private boolean reflowActive;
    /**
     * Running maximum of child bottoms, including any reflow shift.
     */
    private int contentBottom;
    private int pickerOffset;
    // Height actually drawn by the current call.
    private int drawnHeight;

    /**
     * Rows depend on the scene metadata, scope, step, layer and mode, so a change to any of them
     * produces a fresh cache entry.
     */
    private record MaterialKey(SceneInfo scene, String scope, int step, int layer, String mode) {
    }

    /**
     * Up to three variants are drawn as pills; more are shown as previous and next buttons around
     * a centre button that opens the picker.
     */
    private void variants(ThemedGraphics g, JsonObject document, String key, int x, int y, int width) {
        if (!document.has("variants")) return;
        View state = view(key, document);
        List<JsonObject> options = accessibleVariants(document);
        if (options.isEmpty()) return;
        // Tabs share the width between at most three options, clamped to 35..100; for example,
        // width 80 with three options gives 70 / 3 = 23, which is raised to 35.
        int tabWidth = Math.min(100, Math.max(35, (width - 10) / Math.min(3, options.size())));
        if (options.size() <= 3) {
            for (int index = 0; index < options.size(); index++) {
                JsonObject variant = options.get(index);
                String id = CustomDisplays.string(variant, "id", "");
                pill(g, x + 4 + index * tabWidth, y, tabWidth - 3, text(CustomDisplays.string(variant, "title", id)),
                        id.equals(state.variant), () -> state.variant = id);
            }
            return;
        }
        // Falls back to the first option when state.variant matches none; if ids repeat, the last
        // match wins.
        int selected = 0;
        for (int index = 0; index < options.size(); index++) {
            if (CustomDisplays.string(options.get(index), "id", "").equals(state.variant)) selected = index;
        }
        // Effectively final copy so the button lambdas can capture the index.
        int current = selected;
        // floorMod wraps backwards, so with five options, index 0 goes to index 4.
        button(g, x + 4, y, 12, "<", () -> state.variant = CustomDisplays.string(options.get(Math.floorMod(current - 1, options.size())), "id", ""));
        JsonObject active = options.get(selected);
        String group = active.has("group") ? text(CustomDisplays.string(active, "group", "")) + ": " : "";
        button(g, x + 18, y, width - 36, group + text(CustomDisplays.string(active, "title", state.variant)) + "  (" + (selected + 1) + "/" + options.size() + ")",
                () -> { pickerKey = key; pickerDocument = document; pickerQuery = ""; pickerOffset = Math.max(0, current - 3); focusIndex = -1; });
        // Wraps forwards from the last option back to index 0.
        button(g, x + width - 16, y, 12, ">", () -> state.variant = CustomDisplays.string(options.get((current + 1) % options.size()), "id", ""));
    }

    /**
     * Depth-first walk through nested "elements" arrays; it adds to activeScenes but never clears
     * it, and every entry must be a JSON object.
     */
    private void collectScenes(JsonArray elements) {
        if (elements == null) return;
        for (JsonElement entry : elements) {
            JsonObject element = entry.getAsJsonObject();
            if (CustomDisplays.string(element, "type", "").equals("scene"))
                activeScenes.put(CustomDisplays.string(element, "id", ""), element);
            if (element.has("elements")) collectScenes(element.getAsJsonArray("elements"));
        }
    }

    // When the scene's model changes, zoom and block selection are reset. Steps are restored by
    // stable id first, with the old numeric index only as a fallback.
    private View sceneView(JsonObject scene) {
        // The key includes instanceKey, so two instances showing the same scene keep separate
        // state.
        View state = view(instanceKey + "/scene/" + CustomDisplays.string(scene, "id", ""), scene);
        state.defaults(scene);
        SceneInfo metadata = info(scene);
        String modelSignature = metadata.signature;
        // A new model signature invalidates view-dependent state; the selectionRevision bump makes
        // material lists re-reveal the (now empty) selection.
        if (!state.signature.equals(modelSignature)) {
            state.signature = modelSignature;
            state.zoom = state.initialZoom;
            state.highlighted = Set.of();
            state.selectedBlock = "";
            state.selectionRevision++;
        }
        // Integer.MIN_VALUE is the unset layer; a layer that no longer exists in the model falls
        // back to it.
        if (state.layer != Integer.MIN_VALUE && !metadata.layers.contains(state.layer)) state.layer = Integer.MIN_VALUE;
        // -1 means no step; it is used when the scene has no steps or the stored index is out of
        // range.
        if (!scene.has("steps") || state.step >= scene.getAsJsonArray("steps").size()) state.step = -1;
        String stepSignature = metadata.steps;
        if (!stepSignature.equals(state.stepsSignature)) {
            state.step = DisplayFeatures.restoreStep(scene, state.stepId, state.step);
            state.stepsSignature = stepSignature;
        }
        // The current step id is kept each call so a later change to the steps can restore by id.
        state.stepId = state.step >= 0 ? CustomDisplays.string(scene.getAsJsonArray("steps").get(state.step).getAsJsonObject(), "id", "") : "";
        // Runs once per view: autoplay needs both a true "autoplay" flag and a "steps" array.
        if (!state.started) {
            state.started = true;
            state.playing = scene.has("autoplay") && scene.get("autoplay").getAsBoolean() && scene.has("steps");
            state.stepChangedAt = Util.getMillis();
        }
        return state;
    }

    // Materials are aggregated from the scene's blocks for the chosen scope. Clicking a row
    // highlights all of its contributing positions; the list scrolls only while the pointer is over it.
    private void materials(ThemedGraphics g, JsonObject e, int x, int y, int w, int h,
                           float ox, float oy, float scale) {
        JsonObject scene = activeScenes.get(CustomDisplays.string(e, "scene", ""));
        // Reports a 10-pixel height so the reflow has a size even when the scene id is unknown.
        if (scene == null) { g.drawString(font(), label("missing_scene"), x, y, Ui.ERROR, false); drawnHeight = 10; return; }
        View stateView = sceneView(scene);
        View list = view(instanceKey + "/materials/" + CustomDisplays.string(e, "id", ""), e);
        String scope = CustomDisplays.string(e, "scope", "scene");
        SceneInfo metadata = info(scene);
        // The "scene" scope passes step -1; the other scopes use the current step, and "added"
        // sets the flag.
        Set<String> included = metadata.selection(scope.equals("scene") ? -1 : stateView.step, scope.equals("added"));
        // The "visible" scope narrows the selection to blocks whose visibility under the current
        // layer and mode is exactly 1.
        if (scope.equals("visible")) {
            Set<String> selected = new HashSet<>();
            for (JsonElement entry : scene.getAsJsonArray("blocks")) {
                JsonObject block = entry.getAsJsonObject();
                if (DisplayFeatures.visibility(block, stateView.layer, stateView.mode, included) == 1) selected.add(DisplayFeatures.blockId(block));
            }
            included = selected;
        }
        MaterialKey key = new MaterialKey(metadata, scope, stateView.step, stateView.layer, stateView.mode);
        List<DisplayFeatures.Material> rows = materialCache.get(key);
        if (rows == null) {
            // Maps each block id to its item id, giving an empty string when the block is not
            // registered or its item is air.
            rows = DisplayFeatures.materials(scene, included, blockId -> BuiltInRegistries.BLOCK
                    .getOptional(Identifier.parse(blockId)).map(block -> BuiltInRegistries.ITEM.getKey(block.asItem()).toString())
                    .filter(item -> !item.equals("minecraft:air")).orElse(""));
            // Clearing before the put bounds the cache at 257 entries.
            if (materialCache.size() > 256) materialCache.clear();
            materialCache.put(key, rows);
        }
        // Any layout other than "list" is drawn as a compact grid.
        if (!CustomDisplays.string(e, "layout", "grid").equals("list")) { materialGrid(g, e, rows, stateView, list, scope, x, y, w, h, ox, oy, scale); return; }
        // The scope caption needs 11 extra pixels and is shown only when the box is at least 56
        // tall.
        boolean explainScope = h >= 56;
        // Rows are 21 pixels high below a 16-pixel header; for example, h 100 with caption gives
        // (100 - 16 - 11) / 21 = 3 rows, and tiny boxes still get 1.
        int perPage = Math.max(1, (h - 16 - (explainScope ? 11 : 0)) / 21);
        // The player may select a 3D block while the materials size or window changes. Bring that
        // block's summary row into view once per selection, rather than fighting the user's wheel.
        if (list.revealedSelection != stateView.selectionRevision) {
            list.revealedSelection = stateView.selectionRevision;
            // An empty selection scrolls back to the top; otherwise the first row containing the
            // block is revealed, and if no row contains it the offset is left alone.
            if (stateView.selectedBlock.isEmpty()) list.materialOffset = 0;
            for (int row = 0; row < rows.size(); row++) {
                if (rows.get(row).contributors().contains(stateView.selectedBlock)) {
                    list.materialOffset = row;
                    break;
                }
            }
        }
        // Clamps to 0..rows - perPage; for example, 10 rows with 3 per page allows offsets 0..7.
        list.materialOffset = Math.max(0, Math.min(Math.max(0, rows.size() - perPage), list.materialOffset));
        g.drawString(font(), label("materials"), x + 2, y + 2, Ui.TEXT_STRONG, false);
        int visibleRows = Math.min(perPage, rows.size() - list.materialOffset);
        // Scope caption below the rows when there is room for it.
        if (explainScope) g.drawString(font(), screen.trimToWidth(label("materials_scope_" + scope), w - 4), x + 2, y + 15 + Math.max(1, visibleRows) * 21, Ui.TEXT_MUTED, false);
        // For example, 3 visible rows with caption gives 15 + 63 + 11 = 89, capped at h.
        drawnHeight = Math.min(h, 15 + Math.max(1, visibleRows) * 21 + (explainScope ? 11 : 0));
        for (int index = 0; index < Math.min(perPage, rows.size() - list.materialOffset); index++) {
            DisplayFeatures.Material row = rows.get(index + list.materialOffset);
            int rowY = y + 14 + index * 21;
            if (!row.item().isBlank() && !row.unresolved())
                screen.renderArchiveAsset(g, row.item(), "", "", "", x + 9, rowY + 8, 16, 0, 1, false);
            String resolved = materialName(row);
            g.drawString(font(), screen.trimToWidth(resolved, Math.max(10, w - 24)), x + 21, rowY,
                    row.unresolved() ? Ui.ERROR : Ui.TEXT, false);
            g.drawString(font(), row.unresolved() ? label("unresolved") : "x" + row.count(), x + 21, rowY + 10, Ui.TEXT_MUTED, false);
            if (stateView.highlighted.equals(row.contributors())) outline(g, x, rowY, w, 20, Ui.FOCUS);
            if (hovered(ox + x * scale, oy + rowY * scale, w * scale, 20 * scale))
                tooltip = resolved + "\n" + label("block_count", row.blocks());
            hit(ox + x * scale, oy + rowY * scale, w * scale, 20 * scale,
                    () -> stateView.highlighted = stateView.highlighted.equals(row.contributors()) ? Set.of() : row.contributors());
        }
        float left = Math.max(clipLeft, ox + x * scale), right = Math.min(clipRight, ox + (x + w) * scale);
        float top = Math.max(clipTop, oy + y * scale), bottom = Math.min(clipBottom, oy + (y + h) * scale);
        // Only a non-empty visible intersection, and only in interactive mode, registers a wheel
        // region.
        if (interactive() && right > left && bottom > top)
            scrolls.add(new ScrollHit(left, top, right - left, bottom - top, list, Math.max(0, rows.size() - perPage)));
    }

    /**
     * Same data as the list but as 18-pixel item cells on a 20-pixel pitch, scrolled by whole
     * lines of cells.
     */
    private void materialGrid(ThemedGraphics g, JsonObject e, List<DisplayFeatures.Material> rows,
                              View stateView, View list, String scope, int x, int y, int w, int h, float ox, float oy, float scale) {
        int cell = 20;
        // For example, w 102 gives 100 / 20 = 5 columns.
        int columns = Math.max(1, (w - 2) / cell);
        int perPage = Math.max(1, (h - 12) / cell);
        // Ceiling division: 11 rows in 5 columns need 3 lines.
        int lines = (rows.size() + columns - 1) / columns;
        if (list.revealedSelection != stateView.selectionRevision) {
            list.revealedSelection = stateView.selectionRevision;
            if (stateView.selectedBlock.isEmpty()) list.materialOffset = 0;
            for (int row = 0; row < rows.size(); row++) {
                if (rows.get(row).contributors().contains(stateView.selectedBlock)) {
                    list.materialOffset = row / columns;
                    break;
                }
            }
        }
        list.materialOffset = Math.max(0, Math.min(Math.max(0, lines - perPage), list.materialOffset));
        drawnHeight = Math.min(h, 12 + Math.max(1, Math.min(lines, perPage)) * cell);
        g.drawString(font(), label("materials"), x + 1, y + 1, Ui.TEXT_STRONG, false);
        if (hovered(ox + x * scale, oy + y * scale, w * scale, 10 * scale))
            tooltip = label("materials_scope_" + scope);

        // Draws only the window of perPage lines; with offset 1, 3 lines and 5 columns, it draws
        // indices 5 up to 19 or the last row.
        for (int index = list.materialOffset * columns; index < Math.min(rows.size(), (list.materialOffset + perPage) * columns); index++) {
            DisplayFeatures.Material row = rows.get(index);
            int visible = index - list.materialOffset * columns;
            // visible indexes within the window, giving column visible % columns and line visible
            // / columns.
            int cellX = x + visible % columns * cell, cellY = y + 11 + visible / columns * cell;
            boolean highlighted = stateView.highlighted.equals(row.contributors());
            g.fill(cellX, cellY, cellX + cell - 2, cellY + cell - 2, highlighted ? Ui.HOVER : Ui.PANEL);
            outline(g, cellX, cellY, cell - 2, cell - 2, highlighted ? Ui.FOCUS : Ui.LINE);
            ItemStack item = ItemStack.EMPTY;
            if (!row.unresolved() && !row.item().isBlank()) {
                item = stack(row.item());
            }
            if (!item.isEmpty()) {
                screen.noteItem(g, item, cellX + 1, cellY + 1, 16);
                g.renderItem(item, cellX + 1, cellY + 1);
                // A count overlay is passed only above 1, shortened by compactCount.
                g.renderItemDecorations(font(), item, cellX + 1, cellY + 1, row.count() > 1 ? compactCount(row.count()) : null);
            } else {
                // A question mark stands in for unresolved rows and item ids that yield an empty
                // stack.
                g.drawString(font(), "?", cellX + 6, cellY + 5, Ui.ERROR, false);
            }
            if (hovered(ox + cellX * scale, oy + cellY * scale, (cell - 2) * scale, (cell - 2) * scale))
                tooltip = materialName(row) + "\n" + (row.unresolved() ? label("unresolved") : "x" + row.count()) + "\n" + label("block_count", row.blocks());
            hit(ox + cellX * scale, oy + cellY * scale, (cell - 2) * scale, (cell - 2) * scale,
                    () -> stateView.highlighted = stateView.highlighted.equals(row.contributors()) ? Set.of() : row.contributors());
        }

        float left = Math.max(clipLeft, ox + x * scale), right = Math.min(clipRight, ox + (x + w) * scale);
        float top = Math.max(clipTop, oy + y * scale), bottom = Math.min(clipBottom, oy + (y + h) * scale);
        if (interactive() && right > left && bottom > top)
            scrolls.add(new ScrollHit(left, top, right - left, bottom - top, list, Math.max(0, lines - perPage)));
    }

    // An authored label that differs from the item id is shown as text; otherwise the localized item name is used.
    private String materialName(DisplayFeatures.Material material) {
        // Unresolved labels are shown raw, without going through text.
        if (material.unresolved()) return material.label();
        if (!material.label().equals(material.item())) return text(material.label());
        ItemStack resolved = stack(material.item());
        return resolved.isEmpty() ? material.item() : texts.computeIfAbsent("item:" + material.item(), ignored -> resolved.getHoverName().getString());
    }

    /**
     * Truncates rather than rounds: 12345 gives "12k", 2500000 gives "2m", and 9999 stays "9999".
     */
    private static String compactCount(long count) {
        return count >= 1_000_000 ? count / 1_000_000 + "m" : count >= 10_000 ? count / 1000 + "k" : Long.toString(count);
    }

    // Every checklist entry is drawn with an unchecked marker.
    private void requirements(ThemedGraphics g, JsonObject e, int x, int y, int w) {
        for (JsonElement entry : e.getAsJsonArray("entries")) {
            JsonObject requirement = entry.getAsJsonObject();
            // wrap returns the y below the wrapped text, and each entry adds a 3-pixel gap; the
            // array "entries" is required.
            y = screen.wrap(g, "[?] " + text(CustomDisplays.string(requirement, "text", "")), x, y, w, Ui.TEXT) + 3;
        }
    }

    /**
     * Draws each child with a path key; at top level with reflow on, each child is moved down by
     * its shift both in the pose and in the hit-test origin (offset times scale).
     */
    private void elements(ThemedGraphics g, JsonArray elements, String key, float ox, float oy, float scale, int depth) {
        boolean flow = depth == 0 && reflowActive;
        // Identity map so two children with equal JSON content still get their own memoised shift.
        Map<JsonObject, Integer> shifts = flow ? new IdentityHashMap<>() : null;
        int childIndex = 0;
        for (JsonElement entry : elements) {
            JsonObject element = entry.getAsJsonObject();
            // Index-based keys count every child, so inserting an element without an id changes
            // the keys, and the stored state, of later ones.
            String childKey = key + "/" + (element.has("id") ? element.get("id").getAsString() : Integer.toString(childIndex));
            childIndex++;
            int offset = flow ? shift(elements, element, key, shifts) : 0;
            if (offset != 0) { g.pose().pushPose(); g.pose().translate(0, offset, 0); }
            // The pop sits in finally so the pose stack stays balanced even if drawing a child
            // throws.
            try { element(g, element, childKey, ox, oy + offset * scale, scale, depth); }
            finally { if (offset != 0) g.pose().popPose(); }
            if (flow) {
                DisplayFeatures.Bounds authored = DisplayFeatures.bounds(element);
                // The measured bottom is trusted only for measurable types; otherwise the authored
                // bottom is rounded up.
                int actual = measured.containsKey(childKey) && measurable(element)
                        ? measured.get(childKey) : (int) Math.ceil(authored.y() + authored.height());
                contentBottom = Math.max(contentBottom, actual + offset);
            }
        }
    }

    /**
     * These are the element types whose drawn height can differ from their authored box and so
     * feed reflow.
     */
    private static boolean measurable(JsonObject element) {
        String type = CustomDisplays.string(element, "type", "");
        return type.equals("text") || type.equals("materials")
                || type.equals("group") && CustomDisplays.string(element, "layout", "manual").equals("column");
    }

    // Downward pushes are memoised. Overlap with earlier siblings is checked against authored boxes;
    // measured siblings contribute the growth of their measured bottom over the authored one.
    private int shift(JsonArray elements, JsonObject element, String key, Map<JsonObject, Integer> shifts) {
        Integer known = shifts.get(element);
        if (known != null) return known;
        // A provisional 0 breaks cycles when two siblings would each recurse into the other.
        shifts.put(element, 0);
        DisplayFeatures.Bounds bounds = DisplayFeatures.bounds(element);
        int result = Integer.MIN_VALUE;
        int otherIndex = 0;
        for (JsonElement entry : elements) {
            JsonObject other = entry.getAsJsonObject();
            String otherKey = key + "/" + (other.has("id") ? other.get("id").getAsString() : Integer.toString(otherIndex));
            otherIndex++;
            if (other == element) continue;
            DisplayFeatures.Bounds box = DisplayFeatures.bounds(other);
            double bottom = box.y() + box.height();
            // Only siblings starting strictly above and overlapping horizontally can push this
            // element.
            if (box.y() >= bounds.y() || box.x() >= bounds.x() + bounds.width() || bounds.x() >= box.x() + box.width()) continue;
            // Siblings fully above (bottom at most y + 1) or measurable ones pass on their own
            // shift.
            if (bottom <= bounds.y() + 1 || measurable(other)) {
                int own = shift(elements, other, key, shifts);
                int delta = own;
                if (measurable(other)) {
                    // Measurements exist from the preceding rendered frame; an unmeasured
                    // sibling does not constrain this frame.
                    Integer actualBottom = measured.get(otherKey);
                    if (actualBottom == null) continue;
                    int own2 = actualBottom - (int) Math.ceil(bottom);
                    delta += own2;
                    // A grown sibling also pushes this element below its measured bottom.
                    if (own2 > 0) delta = Math.max(delta, own + actualBottom + 2 - (int) bounds.y());
                }
                // A shrunken measured sibling gives a negative delta, so the result can move an
                // element up.
                result = Math.max(result, delta);
            }
            else if (bottom < bounds.y() + bounds.height())
                result = Math.max(result, shift(elements, other, key, shifts) + (int) Math.ceil(bottom) + 2 - (int) bounds.y());
        }
        // No constraining sibling leaves the element unshifted.
        if (result == Integer.MIN_VALUE) result = 0;
        shifts.put(element, result);
        return result;
    }

    // Packs the group's children one after another, horizontally for a row, vertically otherwise,
    // and returns the packed extent.
    private int flow(ThemedGraphics g, JsonObject group, String key, float ox, float oy, float scale, int depth, boolean row) {
        // The gap defaults to 4.
        int gap = n(group, "gap", 4), cursor = 0, index = 0;
        for (JsonElement entry : group.getAsJsonArray("elements")) {
            JsonObject child = entry.getAsJsonObject();
            String childKey = key + "/" + (child.has("id") ? child.get("id").getAsString() : Integer.toString(index));
            index++;
            g.pose().pushPose();
            g.pose().translate(row ? cursor : 0, row ? 0 : cursor, 0);
            try { element(g, child, childKey, ox + (row ? cursor * scale : 0), oy + (row ? 0 : cursor * scale), scale, depth); }
            finally { g.pose().popPose(); }
            DisplayFeatures.Bounds bounds = DisplayFeatures.bounds(child);
            int size;
            // Rows advance by the authored right edge (x + width), so a child's x offset widens
            // its slot.
            if (row) size = (int) Math.ceil(bounds.x() + bounds.width());
            else size = measurable(child) && measured.containsKey(childKey) ? measured.get(childKey) : (int) Math.ceil(bounds.y() + bounds.height());
            cursor += size + gap;
        }
        // The trailing gap is dropped; for example, heights 10, 20, 10 with gap 4 give 48, and an
        // empty group gives 0.
        return Math.max(0, cursor - gap);
    }

    private record ScrollHit(float x, float y, float w, float h, View view, int maximum, int step) {
        ScrollHit(float x, float y, float w, float h, View view, int maximum) {
            // Large ranges (over 50) move 12 per step, and smaller ones move 1.
            this(x, y, w, h, view, maximum, maximum > 50 ? 12 : 1);
        }

        boolean inside(double mx, double my) {
            // Half-open bounds, so adjacent regions never both claim an edge point.
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

}
