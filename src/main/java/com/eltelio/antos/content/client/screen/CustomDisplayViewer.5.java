/*
 * Draws data-driven guide displays described by JSON objects: small condition glyphs, a
 * searchable, scrollable recipe list with item slots and entity previews, a variant picker
 * overlay, and the step and camera logic for stepped scenes. Per-display state lives in View
 * objects fetched by key, which hold the search query, the cached filter result, the scroll
 * offset, the current step and the camera. Drawing methods work in design coordinates and register
 * click and scroll regions in screen coordinates, computed as origin plus coordinate times scale.
 * Typed characters reach the open picker first, then the focused search box. Row slots and
 * resolved names are cached, so rowText and recipeList share one slot list per row object.
 */
package com.eltelio.antos.content.client.screen;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps UI state between calls: caches, focus, picker contents and the hit regions and tooltip
 * that the drawing methods collect.
 */
final class CustomDisplayViewer {
    private final ComputerScreen screen;
    /**
     * Caches resolved display names under keys of the form "entity:<id>" or "item:<id>", so each
     * id's registry lookup or hover name is built only once per viewer.
     */
    private final Map<String, String> texts = new HashMap<>();
    /**
     * Scroll regions added by recipeList, each already clipped to the clip rectangle and carrying
     * the largest offset allowed for its view.
     */
    private final List<ScrollHit> scrolls = new ArrayList<>();
    /**
     * Set by hover checks while drawing; a later hover in the same pass overwrites an earlier one.
     */
    private String tooltip = "";
    /**
     * -1 means nothing is focused; choosing a picker variant resets it to -1.
     */
    private int focusIndex = -1;
    /**
     * Clip rectangle in screen coordinates; recipeList intersects its scroll region with it, so
     * wheel input only counts over the visible part of a list.
     */
    private int clipLeft;
    private int clipRight;
    private int clipTop;
    private int clipBottom;
    /**
     * Static, so all viewers share it: maps a picker key to the variant id last chosen for it.
     */
    private static final Map<String, String> REMEMBERED = new HashMap<>();
    /**
     * Keyed by object identity rather than Gson's content-based equals, so lookups never hash a
     * whole JSON tree and rows with equal content keep separate entries.
     */
    private final Map<JsonObject, List<JsonObject>> rowSlots = new IdentityHashMap<>();
    /**
     * The View whose search box receives typed characters; searchBox compares it by reference.
     */
    private View searchFocus;
    /**
     * Non-null while the picker is open; charTyped routes input here before the search focus.
     */
    private String pickerKey;
    private JsonObject pickerDocument;
    private String pickerQuery = "";
    /**
     * Index of the first visible picker line; charTyped resets it to 0 and renderPicker clamps it.
     */
    private int pickerOffset;

    /**
     * Screen-space rectangle tied to the view it scrolls, with that view's largest offset and the
     * amount one scroll step moves.
     */
    private record ScrollHit(float x, float y, float w, float h, View view, int maximum, int step) {

        ScrollHit(float x, float y, float w, float h, View view, int maximum) {
            // Long lists scroll faster: a maximum of 51 gives a step of 12, while a maximum of 50
            // gives a step of 1.
            this(x, y, w, h, view, maximum, maximum > 50 ? 12 : 1);
        }

        boolean inside(double mx, double my) {
            // Left and top edges are inclusive and right and bottom edges exclusive, so two
            // regions that touch never both claim a point on their shared edge.
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    /** Draws one small 10x10 condition glyph at (x,y). */
    private static void conditionIcon(ThemedGraphics g, String kind, int x, int y) {
        // Centre of the 10x10 box; for example, x = 20 gives cx = 25.
        int cx = x + 5;
        int cy = y + 5;
        switch (kind) {
            case "day":
            case "light": {
                // Sun: a filled disc of radius 3, plus four single-pixel rays at the middle of
                // each box edge.
                circle(g, cx, cy, 3, -868018, true);
                g.fill(cx, y, cx + 1, y + 1, -868018);
                g.fill(cx, y + 9, cx + 1, y + 10, -868018);
                g.fill(x, cy, x + 1, cy + 1, -868018);
                g.fill(x + 9, cy, x + 10, cy + 1, -868018);
                break;
            }
            case "night": {
                circle(g, cx, cy, 4, -1513232, true);
                // The crescent comes from drawing a shifted disc in the panel colour over the full
                // disc, so it only looks right on that background.
                circle(g, cx + 2, cy - 1, 3, Ui.PANEL, true);
                break;
            }
            case "full_moon": {
                circle(g, cx, cy, 4, -1513232, true);
                g.fill(cx - 1, cy - 1, cx + 1, cy, -5197632);
                break;
            }
            case "new_moon":
            case "dark": {
                circle(g, cx, cy, 4, -13619142, true);
                // A dark filled disc gets an outline in a lighter colour so it stays visible.
                circle(g, cx, cy, 4, -7697766, false);
                break;
            }
            case "rain": {
                for (int i = 0; i < 3; i++) {
                    // Three drops, each 1 pixel wide and 3 pixels apart; odd indices drop 2
                    // pixels, so i = 0 spans y+2..y+6, i = 1 spans y+4..y+8 and i = 2 spans
                    // y+2..y+6.
                    g.fill(x + 1 + i * 3, y + 2 + (i % 2) * 2, x + 2 + i * 3, y + 6 + (i % 2) * 2, -11890462);
                }
                break;
            }
            case "thunder":
            case "power":
            case "redstone": {
                // Thunder and power share the same bolt and colour; only redstone gets the other
                // colour.
                int color = kind.equals("redstone") ? -2082246 : -868018;
                // The bolt is three rectangles: an upper right stem, a crossbar and a lower left
                // stem.
                g.fill(x + 5, y, x + 7, y + 4, color);
                g.fill(x + 3, y + 4, x + 7, y + 5, color);
                g.fill(x + 3, y + 5, x + 5, y + 10, color);
                break;
            }
            case "clear":
            case "open_sky": {
                g.fill(x, y + 1, x + 10, y + 9, -8468238);
                g.fill(x + 2, y + 3, x + 6, y + 4, -1);
                break;
            }
            case "underground": {
                g.fill(x, y + 1, x + 10, y + 9, -9744587);
                g.fill(x, y + 1, x + 10, y + 3, -11630022);
                break;
            }
            case "altar_power": {
                // Two triangles that share the horizontal line at cy form a diamond.
                triangle(g, cx, y, x + 1, cy, x + 9, cy, -4952848);
                triangle(g, cx, y + 10, x + 9, cy, x + 1, cy, -4952848);
                break;
            }
            case "in_liquid": {
                g.fill(x, y + 4, x + 10, y + 9, -12939552);
                g.fill(x + 1, y + 3, x + 4, y + 4, -12939552);
                g.fill(x + 6, y + 3, x + 9, y + 4, -12939552);
                break;
            }
            case "dimension": {
                circle(g, cx, cy, 4, -6595344, false);
                circle(g, cx, cy, 2, -6595344, true);
                break;
            }
            case "biome": {
                triangle(g, cx, y + 1, x + 1, y + 9, x + 9, y + 9, -11625926);
                break;
            }
            case "time": {
                circle(g, cx, cy, 4, Ui.TEXT, false);
                g.fill(cx, cy - 3, cx + 1, cy + 1, Ui.TEXT);
                g.fill(cx, cy, cx + 3, cy + 1, Ui.TEXT);
                break;
            }
            case "fire": {
                triangle(g, cx, y, x + 1, y + 10, x + 9, y + 10, -1543126);
                // A smaller triangle drawn over the larger one gives the flame its inner colour.
                triangle(g, cx, y + 4, x + 3, y + 10, x + 7, y + 10, -868018);
                break;
            }
            default:
                // Unknown kinds fall back to a filled dot, so every kind shows something.
                circle(g, cx, cy, 3, Ui.ACCENT, true);
                break;
        }
    }

    /**
     * Draws a 12-pixel-high field at design coordinates and registers a click region that gives
     * this view the search focus.
     */
    private void searchBox(ThemedGraphics g, View state, int x, int y, int w, float ox, float oy, float scale) {
        boolean focused = this.searchFocus == state;
        g.fill(x, y, x + w, y + 12, Ui.DEEP);
        outline(g, x, y, w, 12, focused ? Ui.ACCENT : Ui.LINE);
        // The placeholder shows only when the query is empty and the box is unfocused; while
        // focused, the underscore cursor blinks on and off every 500 ms.
        String shown = state.query.isEmpty() && !focused
                ? label("search")
                : state.query + (focused && Util.getMillis() / 500 % 2 == 0 ? "_" : "");
        g.drawString(
                font(),
                this.screen.trimToWidth(shown, w - 6),
                x + 3,
                y + 2,
                state.query.isEmpty() && !focused ? Ui.TEXT_MUTED : Ui.TEXT,
                false);
        // Design coordinates are turned into screen space as origin plus coordinate times scale,
        // matching how the scroll regions are computed.
        hit(ox + x * scale, oy + y * scale, w * scale, 12.0F * scale, () -> this.searchFocus = state);
    }

    /**
     * Lays out one row per filtered entry: a title column, then input slots, an arrow, output
     * slots, and an optional entity preview, with a search box and scrollbar when needed.
     */
    private void recipeList(ThemedGraphics g, JsonObject e, String key, int x, int y, int w, int h, float ox, float oy, float scale) {
        View state = view(key, e);
        JsonArray rows = e.has("rows") ? e.getAsJsonArray("rows") : new JsonArray();
        // Without an explicit "search" flag, the search box appears only for lists of more than 6
        // rows.
        boolean search = e.has("search") ? e.get("search").getAsBoolean() : rows.size() > 6;
        int top = y;
        if (search) {
            searchBox(g, state, x, y, w, ox, oy, scale);
            top += 15;
        }
        // The filter is rebuilt only when the query changed or no result is cached; the offset
        // goes back to 0 so a shorter result never starts past its end. The filtered list holds
        // indices into rows.
        if (!state.query.equals(state.filterQuery) || state.filtered == null) {
            state.filterQuery = state.query;
            String query = state.query.toLowerCase(Locale.ROOT).trim();
            List<Integer> matches = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                // Substring match of the lower-cased, trimmed query against rowText, which is
                // lower-cased too; an empty query keeps every row.
                if (query.isEmpty() || rowText(rows.get(i).getAsJsonObject()).contains(query)) {
                    matches.add(i);
                }
            }
            state.filtered = matches;
            state.materialOffset = 0;
        }
        int rowHeight = 22;
        // The title column is capped at 45% of the width: with w = 200 and title_width 96, it gets
        // min(96, 90) = 90.
        int titleWidth = (int) Math.min(CustomDisplays.number(e, "title_width", 96.0D), w * 0.45D);
        // Rows fill the space under the search box, with at least one; for example, h = 100 with
        // search on gives (100 - 15) / 22 = 3.
        int visible = Math.max(1, (y + h - top) / rowHeight);
        List<Integer> filtered = state.filtered;
        // Clamps the offset to 0..size-visible; 10 matches with 3 visible allow offsets 0 to 7.
        state.materialOffset = Math.max(0, Math.min(Math.max(0, filtered.size() - visible), state.materialOffset));
        if (filtered.isEmpty()) {
            g.drawString(font(), label("no_results"), x + 4, top + 4, Ui.TEXT_MUTED, false);
        }
        for (int i = 0; i < Math.min(visible, filtered.size() - state.materialOffset); i++) {
            int index = filtered.get(i + state.materialOffset);
            JsonObject row = rows.get(index).getAsJsonObject();
            int ry = top + i * rowHeight;
            // Every other row gets a background stripe.
            if (i % 2 == 0) {
                g.fill(x, ry, x + w, ry + rowHeight - 1, Ui.PANEL);
            }
            String title = text(CustomDisplays.string(row, "title", ""));
            String group = row.has("group") ? text(CustomDisplays.string(row, "group", "")) : "";
            // With a group, the title and group stack on two lines; otherwise the title is centred
            // vertically in the 22-pixel row.
            if (!group.isEmpty()) {
                g.drawString(font(), this.screen.trimToWidth(title, titleWidth - 4), x + 4, ry + 2, Ui.TEXT, false);
                g.drawString(font(), this.screen.trimToWidth(group, titleWidth - 4), x + 4, ry + 11, Ui.TEXT_MUTED, false);
            } else {
                g.drawString(font(), this.screen.trimToWidth(title, titleWidth - 4), x + 4, ry + 7, Ui.TEXT, false);
            }
            if (hovered(ox + x * scale, oy + ry * scale, titleWidth * scale, rowHeight * scale)) {
                this.tooltip = title + (group.isEmpty() ? "" : "\n" + group) + (row.has("text") ? "\n" + text(CustomDisplays.string(row, "text", "")) : "");
            }
            // A row can only be clicked when it names an archive or task to go to.
            if (row.has("archive") || row.has("task")) {
                hit(ox + x * scale, oy + ry * scale, titleWidth * scale, rowHeight * scale, () -> navigate(row));
            }
            // Slots are built once per row object and shared with rowText's search.
            List<JsonObject> slots = this.rowSlots.computeIfAbsent(row, this::rowSlots);
            int sx = x + titleWidth + 2;
            int right = x + w - 3;
            boolean arrowDrawn = false;
            for (int i2 = 0; i2 < slots.size(); i2++) {
                JsonObject slot = slots.get(i2);
                boolean output = CustomDisplays.string(slot, "role", "input").equals("output");
                // Only one arrow is drawn, before the first output, and only if an arrow and a
                // slot fit (16 + 18 = 34 pixels); otherwise outputs follow the inputs with no
                // arrow.
                if (output && !arrowDrawn) {
                    arrowDrawn = true;
                    if (sx + 34 <= right) {
                        arrow(g, sx + 1, ry + 10, sx + 13, ry + 10, Ui.ACCENT);
                        sx += 16;
                    }
                }
                // When the next 18-pixel slot would pass the right edge, a "+" marks the slots
                // left out.
                if (sx + 18 > right) {
                    g.drawString(font(), "+", sx, ry + 6, Ui.TEXT_MUTED, false);
                    break;
                }
                // The slot key uses the row's original index, not its filtered position, so a slot
                // keeps its identity while the filter changes.
                slot(g, slot, key + "/" + index + "/" + i2, sx, ry + 2, ox, oy, scale, true);
                // 19-pixel spacing: an 18-pixel slot plus a 1-pixel gap.
                sx += 19;
            }
            if (row.has("entity")) {
                // The entity gets its own arrow when no output already drew one and there is room.
                if (!arrowDrawn && sx + 34 <= right) {
                    arrow(g, sx + 1, ry + 10, sx + 13, ry + 10, Ui.ACCENT);
                    sx += 16;
                }
                if (sx + 18 <= right) {
                    this.screen.renderArchiveAsset(g, "", CustomDisplays.string(row, "entity", ""), "", "", sx + 9, ry + 10, 18, 200.0F, 1.0F, true);
                    if (hovered(ox + sx * scale, oy + ry * scale, 18.0F * scale, rowHeight * scale)) {
                        this.tooltip = entityName(CustomDisplays.string(row, "entity", ""));
                    }
                }
            }
        }
        // Scrollbar thumb sized by the visible fraction, at least 6 pixels. With 3 visible rows
        // and 10 matches: bar 66, thumb max(6, 19) = 19, and offset 7 puts it at (66 - 19) * 7 / 7
        // = 47, the bottom.
        if (filtered.size() > visible) {
            int barHeight = visible * rowHeight;
            int thumb = Math.max(6, barHeight * visible / filtered.size());
            int offset = (barHeight - thumb) * state.materialOffset / Math.max(1, filtered.size() - visible);
            g.fill(x + w - 2, top, x + w, top + barHeight, Ui.SURFACE);
            g.fill(x + w - 2, top + offset, x + w, top + offset + thumb, Ui.ACCENT);
        }
        // The scroll region is the row area below the search box cut to the clip rectangle; it is
        // only added when interactive and not empty.
        float left = Math.max(this.clipLeft, ox + x * scale);
        float right = Math.min(this.clipRight, ox + (x + w) * scale);
        float topEdge = Math.max(this.clipTop, oy + top * scale);
        float bottom = Math.min(this.clipBottom, oy + (y + h) * scale);
        if (interactive() && right > left && bottom > topEdge) {
            // The maximum here matches the bound the offset was clamped to above.
            this.scrolls.add(new ScrollHit(left, topEdge, right - left, bottom - topEdge, state, Math.max(0, filtered.size() - visible)));
        }
    }

    /**
     * An id that does not parse comes back as-is and is not cached; a parsed id with no registered
     * entity type falls back to its own string.
     */
    private String entityName(String id) {
        Identifier entity = Identifier.tryParse(id);
        if (entity == null) {
            return id;
        }
        return this.texts.computeIfAbsent(
                "entity:" + entity,
                ignored -> BuiltInRegistries.ENTITY_TYPE
                        .getOptional(entity)
                        .map(type -> type.getDescription().getString()).orElse(entity.toString()));
    }

    /** Converts a row's "inputs"/"outputs" entries into input and output slot objects. */
    private List<JsonObject> rowSlots(JsonObject row) {
        List<JsonObject> result = new ArrayList<>();
        // Inputs come before outputs, which recipeList relies on to draw one arrow between them.
        for (String field : List.of("inputs", "outputs")) {
            if (row.has(field)) {
                for (JsonElement value : row.getAsJsonArray(field)) {
                    JsonObject slot = new JsonObject();
                    if (value.isJsonPrimitive()) {
                        String id = value.getAsString();
                        // A leading "#" marks a tag reference instead of an item id.
                        if (id.startsWith("#")) {
                            slot.addProperty("tag", id.substring(1));
                        } else {
                            slot.addProperty("item", id);
                        }
                    } else {
                        // Object entries are deep-copied, so changes to the built slot never reach
                        // the source row.
                        for (var entry : value.getAsJsonObject().entrySet()) {
                            slot.add(entry.getKey(), entry.getValue().deepCopy());
                        }
                    }
                    slot.addProperty("type", "slot");
                    // Outputs are always marked "output"; inputs keep any role they state and
                    // default to "input".
                    if (!slot.has("role") || field.equals("outputs")) {
                        slot.addProperty("role", field.equals("outputs") ? "output" : "input");
                    }
                    result.add(slot);
                }
            }
        }
        return result;
    }

    /** Lower-cased searchable text of a row: its title, group, text and resolved item and entity names. */
    private String rowText(JsonObject row) {
        StringBuilder builder = new StringBuilder();
        for (String field : List.of("title", "group", "text")) {
            if (row.has(field)) {
                builder.append(text(CustomDisplays.string(row, field, ""))).append(' ');
            }
        }
        for (JsonObject slot : this.rowSlots.computeIfAbsent(row, this::rowSlots)) {
            String id = CustomDisplays.string(slot, "item", "");
            if (!id.isEmpty()) {
                // An id whose stack is empty is searched by its raw id; otherwise its hover name
                // is cached.
                ItemStack stack = stack(id);
                builder.append(stack.isEmpty() ? id : this.texts.computeIfAbsent("item:" + id, ignored -> stack.getHoverName().getString())).append(' ');
            }
        }
        if (row.has("entity")) {
            builder.append(entityName(CustomDisplays.string(row, "entity", "")));
        }
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    /** Routes typed characters to the picker or the focused search field; returns false when nothing wants them. */
    boolean charTyped(char character) {
        // Characters below 32 are control characters; rejecting them returns false, so other
        // handlers can take them.
        if (character < 32) {
            return false;
        }
        if (this.pickerKey != null) {
            // Queries stop at 48 characters; extra characters are still taken, so they do not fall
            // through to other handlers.
            if (this.pickerQuery.length() < 48) {
                this.pickerQuery += character;
            }
            // New text restarts the results at the top.
            this.pickerOffset = 0;
            return true;
        }
        if (this.searchFocus != null) {
            if (this.searchFocus.query.length() < 48) {
                this.searchFocus.query += character;
            }
            return true;
        }
        return false;
    }

    /** Accessible variants whose title or group matches the picker's current search. */
    private List<JsonObject> pickerChoices() {
        List<JsonObject> result = new ArrayList<>();
        if (this.pickerDocument == null) {
            return result;
        }
        String query = this.pickerQuery.toLowerCase(Locale.ROOT).trim();
        for (JsonObject variant : accessibleVariants(this.pickerDocument)) {
            // The title falls back to the variant id; the group is searched too.
            String haystack = (text(CustomDisplays.string(variant, "title", CustomDisplays.string(variant, "id", ""))) + " " + (variant.has("group") ? text(CustomDisplays.string(variant, "group", "")) : ""))
                    .toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !haystack.contains(query)) {
                continue;
            }
            result.add(variant);
        }
        return result;
    }

    private void renderPicker(ThemedGraphics g, int x, int y, int w, int h) {
        // The key is held locally because the selection callback clears pickerKey before the
        // lambda's work ends.
        View state = view(this.pickerKey, this.pickerDocument);
        String key = this.pickerKey;
        g.drawString(font(), label("choose_variant"), x + 7, y + 7, Ui.TEXT_STRONG, false);
        g.fill(x + 8, y + 20, x + w - 8, y + 32, Ui.DEEP);
        outline(g, x + 8, y + 20, w - 16, 12, Ui.ACCENT);
        String shown = this.pickerQuery.isEmpty()
                ? label("search")
                : this.pickerQuery + (Util.getMillis() / 500 % 2 == 0 ? "_" : "");
        g.drawString(font(), this.screen.trimToWidth(shown, w - 22), x + 11, y + 22,
                this.pickerQuery.isEmpty() ? Ui.TEXT_MUTED : Ui.TEXT, false);
        // A mixed list of String group headers and JsonObject variants. group starts as null, so
        // the first non-empty group always adds a header; a header appears each time the group
        // changes, so non-adjacent variants of one group repeat it.
        List<Object> lines = new ArrayList<>();
        String group = null;
        for (JsonObject variant : pickerChoices()) {
            String current = variant.has("group") ? text(CustomDisplays.string(variant, "group", "")) : "";
            if (!current.equals(group)) {
                if (!current.isEmpty()) {
                    lines.add(current);
                }
                group = current;
            }
            lines.add(variant);
        }
        // 58 pixels go to the title, the search field and the button row, and lines are 13 pixels
        // high: h = 160 gives 102 / 13 = 7 lines.
        int visible = Math.max(1, (h - 58) / 13);
        this.pickerOffset = Math.max(0, Math.min(this.pickerOffset, Math.max(0, lines.size() - visible)));
        if (lines.isEmpty()) {
            g.drawString(font(), label("no_results"), x + 10, y + 40, Ui.TEXT_MUTED, false);
        }
        int columnWidth = w - 16;
        for (int i = 0; i < Math.min(visible, lines.size() - this.pickerOffset); i++) {
            Object line = lines.get(i + this.pickerOffset);
            int ly = y + 37 + i * 13;
            if (line instanceof String header) {
                g.drawString(font(), this.screen.trimToWidth(header, columnWidth), x + 9, ly + 2, Ui.TEXT_MUTED, false);
                continue;
            }
            JsonObject variant = (JsonObject) line;
            String id = CustomDisplays.string(variant, "id", "");
            // Variants that belong to a group are indented 8 pixels under their header.
            int indent = variant.has("group") ? 8 : 0;
            if (variant.has("icon")) {
                ItemStack icon = stack(CustomDisplays.string(variant, "icon", ""));
                if (!icon.isEmpty()) {
                    // The icon is drawn at 0.625 scale (16 pixels become 10); popping in finally
                    // keeps the pose balanced even if rendering throws.
                    g.pose().pushPose();
                    g.pose().translate(x + 9 + indent, ly + 1, 0.0F);
                    g.pose().scale(0.625F, 0.625F, 1.0F);
                    try {
                        g.renderItem(icon, 0, 0);
                    } finally {
                        g.pose().popPose();
                    }
                }
                // The icon space is kept even when the stack does not resolve, so titles stay
                // aligned.
                indent += 12;
            }
            // Highlighted when this variant is the view's current one; choosing it sets and
            // remembers the variant, then closes the picker.
            pill(g, x + 8 + indent, ly, columnWidth - indent, text(CustomDisplays.string(variant, "title", id)), id.equals(state.variant), () -> {
                state.variant = id;
                REMEMBERED.put(key, id);
                this.pickerKey = null;
                this.pickerDocument = null;
                this.focusIndex = -1;
            });
        }
        if (lines.size() > visible) {
            // Buttons move a full page; the counter is 1-based, so offset 7 with 7 visible of 20
            // reads "8-14 / 20".
            button(g, x + 8, y + h - 16, 45, label("previous"), () -> this.pickerOffset = Math.max(0, this.pickerOffset - visible));
            button(g, x + 57, y + h - 16, 45, label("next"), () -> this.pickerOffset = Math.min(Math.max(0, lines.size() - visible), this.pickerOffset + visible));
            g.drawString(
                    font(),
                    this.pickerOffset + 1 + "-" + Math.min(lines.size(), this.pickerOffset + visible) + " / " + lines.size(),
                    x + 108,
                    y + h - 14,
                    Ui.TEXT_MUTED,
                    false);
        }
    }

    /**
     * Whether an object is visible at the given step. Objects bound to explicit "steps" show at a
     * negative step only when marked "final"; "from"/"until" bound a range of steps.
     */
    private static boolean shown(JsonObject object, JsonArray steps, int step) {
        // With no steps, everything is shown.
        if (steps.isEmpty()) {
            return true;
        }
        if (object.has("steps")) {
            // A negative step is the end state after the last step, which animate uses when it
            // wraps.
            if (step < 0) {
                return object.has("final") && object.get("final").getAsBoolean();
            }
            // Step-bound objects show only on steps whose id is in their list.
            String current = CustomDisplays.string(steps.get(step).getAsJsonObject(), "id", "");
            for (JsonElement id : object.getAsJsonArray("steps")) {
                if (id.getAsString().equals(current)) {
                    return true;
                }
            }
            return false;
        }
        // "from" hides an object on steps before the named one; the end state is never hidden by
        // "from".
        if (object.has("from") && step >= 0 && step < stepIndex(steps, CustomDisplays.string(object, "from", ""))) {
            return false;
        }
        // "until" hides an object after the named step and in the end state.
        if (object.has("until") && (step < 0 || step > stepIndex(steps, CustomDisplays.string(object, "until", "")))) {
            return false;
        }
        return true;
    }

    /**
     * Linear search by step id, giving -1 when no step has that id.
     */
    private static int stepIndex(JsonArray steps, String id) {
        for (int i = 0; i < steps.size(); i++) {
            if (CustomDisplays.string(steps.get(i).getAsJsonObject(), "id", "").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Advances time-based auto-play and eases the camera toward the current step's optional
     * "yaw"/"pitch"/"zoom" targets, returning to the initial camera when a later step sets none.
     */
    private void animate(View view, JsonObject scene, JsonArray steps) {
        long now = Util.getMillis();
        if (view.playing && !steps.isEmpty()) {
            // A step's "time" overrides the scene's "step_time" (default 2.5 seconds); the end
            // state uses the scene value.
            double seconds = view.step >= 0
                    ? CustomDisplays.number(steps.get(view.step).getAsJsonObject(), "time", CustomDisplays.number(scene, "step_time", 2.5))
                    : CustomDisplays.number(scene, "step_time", 2.5);
            if (now - view.stepChangedAt > seconds * 1000.0D) {
                // Playback runs 0, 1, …, last, then -1 (the end state), then back to 0, since -1
                // moves on to 0.
                view.step = view.step >= steps.size() - 1 ? -1 : view.step + 1;
            }
        }
        // Comparing against shownStep also catches step changes made outside playback, and
        // restarts the step timer.
        if (view.step != view.shownStep) {
            view.shownStep = view.step;
            view.stepChangedAt = now;
            JsonObject step = view.step >= 0 ? steps.get(view.step).getAsJsonObject() : null;
            // Missing axes keep their current values as targets, so a step can move only the zoom,
            // for example.
            if (step != null && (step.has("yaw") || step.has("pitch") || step.has("zoom"))) {
                view.targetYaw = (float) CustomDisplays.number(step, "yaw", view.yaw);
                view.targetPitch = (float) CustomDisplays.number(step, "pitch", view.pitch);
                view.targetZoom = (float) CustomDisplays.number(step, "zoom", view.zoom);
                view.cameraDriven = true;
            } else if (view.cameraDriven) {
                view.targetYaw = view.initialYaw;
                view.targetPitch = view.initialPitch;
                view.targetZoom = view.initialZoom;
                view.cameraDriven = false;
            }
        }
        // A NaN target yaw means no easing is under way.
        if (!Float.isNaN(view.targetYaw)) {
            // Shortest-path yaw so it never spins the long way around.
            float yawDelta = ((view.targetYaw - view.yaw) % 360.0F + 540.0F) % 360.0F - 180.0F;
            // Each call closes 20% of the remaining gap, so the speed of the easing depends on how
            // often this is called.
            view.yaw += yawDelta * 0.2F;
            view.pitch += (view.targetPitch - view.pitch) * 0.2F;
            view.zoom += (view.targetZoom - view.zoom) * 0.2F;
            // Once all three axes are close enough, the values snap to their targets and the NaN
            // marker stops further easing.
            if (Math.abs(yawDelta) < 0.2F
                    && Math.abs(view.targetPitch - view.pitch) < 0.2F
                    && Math.abs(view.targetZoom - view.zoom) < 0.005F) {
                view.yaw = view.targetYaw;
                view.pitch = view.targetPitch;
                view.zoom = view.targetZoom;
                view.targetYaw = Float.NaN;
            }
        }
    }
}
