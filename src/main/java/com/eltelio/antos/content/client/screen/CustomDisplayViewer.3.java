/*
 * Draws layout elements described by JSON objects onto a themed graphics context, choosing a
 * drawing helper from each element's "type" string, and records hover tooltips and click regions
 * along the way. Element positions are local units, while ox, oy and scale map them to screen
 * space for hover and click tests; groups recurse with a translated pose and advanced offsets.
 * Several fields are shared across calls: the tooltip text, measured bottoms of text and material
 * blocks, an identity-keyed ingredient cache, and drawnHeight, which is seeded before materials
 * runs and read back after it. A runtime failure in any one element is caught, and a "?" is drawn
 * in its place.
 */
package com.eltelio.antos.content.client.screen;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.eltelio.antos.content.guide.DisplayFeatures;
import com.eltelio.antos.content.guide.TaskMarkup;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Viewer for the Custom Displays layout element set. */
final class CustomDisplayViewer {
    private final ComputerScreen screen;
    /**
     * Keyed by object identity, so two equal but distinct JSON objects get separate entries; slot
     * clears it once it holds more than 4096 entries.
     */
    private final Map<JsonObject, List<ItemStack>> ingredients = new IdentityHashMap<>();
    /**
     * Each hovered element overwrites this, so the element drawn last under the cursor decides the
     * text.
     */
    private String tooltip = "";
    private TaskRichText richText;
    private boolean authorMode;
    private boolean boundsOverlay;
    /**
     * Maps an element key to the bottom y reached by its text or materials block; the text case
     * clears it once it holds more than 4096 entries.
     */
    private final Map<String, Integer> measured = new HashMap<>();
    /**
     * Seeded with the element height before materials is drawn, then read back to store that
     * block's bottom in measured.
     */
    private int drawnHeight;

    /**
     * Draws one element at local x, y with defaults of 18 by 18, then turns its bounds into screen
     * space using ox, oy and scale for tooltip, click and author-overlay handling.
     */
    private void element(ThemedGraphics g, JsonObject e, String elementKey, float ox, float oy, float scale, int depth) {
        int x = n(e, "x", 0), y = n(e, "y", 0), w = n(e, "width", 18), h = n(e, "height", 18);
        int color = color(e, "color", Ui.ACCENT);
        String type = CustomDisplays.string(e, "type", "");
        DisplayFeatures.Bounds hitBounds = DisplayFeatures.bounds(e);
        // For these types, the size comes from DisplayFeatures.bounds rather than from the width
        // and height keys.
        if (type.equals("scene") || type.equals("materials")
                || type.equals("text") || type.equals("recipe_list")) {
            w = (int) hitBounds.width();
            h = (int) hitBounds.height();
        }
        try {
            switch (type) {
                case "rect" -> {
                    // Drawn as an outline only when "fill" is present and false; a missing "fill"
                    // gives a solid rectangle, while circles default to unfilled.
                    if (e.has("fill") && !e.get("fill").getAsBoolean()) outline(g, x, y, w, h, color);
                    else g.fill(x, y, x + w, y + h, color);
                }
                case "circle" -> circle(g, x, y, n(e, "radius", 20), color, e.has("fill") && e.get("fill").getAsBoolean());
                // With no x2 or y2, this is a horizontal line spanning the element width.
                case "line" -> line(g, x, y, n(e, "x2", x + w), n(e, "y2", y), color);
                case "arrow" -> arrow(g, x, y, n(e, "x2", x + w), n(e, "y2", y), color);
                case "polygon" -> {
                    JsonArray p = e.getAsJsonArray("points");
                    // The modulo joins the last point back to the first, so three points draw 0-1,
                    // 1-2 and 2-0; points are offsets from x, y.
                    for (int i = 0; i < p.size(); i++) {
                        var a = p.get(i).getAsJsonArray();
                        var b = p.get((i + 1) % p.size()).getAsJsonArray();
                        line(g, x + a.get(0).getAsInt(), y + a.get(1).getAsInt(), x + b.get(0).getAsInt(), y + b.get(1).getAsInt(), color);
                    }
                }
                case "text" -> {
                    String label = text(CustomDisplays.string(e, "text", ""));
                    String align = CustomDisplays.string(e, "align", "left");
                    int offset = 0;
                    if (!align.equals("left")) {
                        // This local shadows the field; markup is stripped so that only visible
                        // characters count toward the width.
                        int measured = font().width(TaskMarkup.strip(label));
                        // For w=100 and a measured width of 40, center gives an offset of 30 and
                        // right gives 60; text wider than w, or any other align value, gives 0.
                        offset = align.equals("center")
                                ? Math.max(0, (w - measured) / 2)
                                : align.equals("right") ? Math.max(0, w - measured) : 0;
                    }
                    if (richText == null) richText = new TaskRichText(screen, font());
                    int textBottom = richText.render(g, label, x + offset, y, Math.max(1, w - offset),
                            color(e, "color", Ui.TEXT), true);
                    // Replaces the precomputed bounds with the height the text actually wrapped
                    // to, so hover matches what was drawn.
                    hitBounds = new DisplayFeatures.Bounds(x, y, w, textBottom - y);
                    if (this.measured.size() > 4096) this.measured.clear();
                    this.measured.put(elementKey, textBottom);
                }
                case "bar" -> {
                    double fill = CustomDisplays.number(e, "value", 0);
                    if (CustomDisplays.number(e, "animate", 0) > 0) {
                        // "animate" is a period in seconds, and the fill ramps from 0 toward 1 in
                        // each period; with animate=2 at 4500 ms, 4500 % 2000 = 500 and 500/2000 =
                        // 0.25.
                        fill = Util.getMillis() % (long) (CustomDisplays.number(e, "animate", 0) * 1000)
                                / (CustomDisplays.number(e, "animate", 0) * 1000);
                    }
                    g.fill(x, y, x + w, y + h, Ui.SURFACE);
                    // The filled width is truncated, so w=50 and fill=0.25 give 12 pixels.
                    g.fill(x, y, x + (int) (w * fill), y + h, color);
                    outline(g, x, y, w, h, Ui.LINE);
                }
                // The height of the bounds is whatever height chips reports for the laid-out
                // entries.
                case "conditions" -> hitBounds = new DisplayFeatures.Bounds(x, y, w,
                        chips(g, e.getAsJsonArray("entries"), x, y, w, ox, oy, scale));
                case "recipe_list" -> recipeList(g, e, elementKey, x, y, w, h, ox, oy, scale);
                case "item", "slot" -> slot(g, e, elementKey, x, y, ox, oy, scale, type.equals("slot"));
                // The entity is centred in the box and sized to its shorter side.
                case "entity" -> screen.renderArchiveAsset(g, "", CustomDisplays.string(e, "entity", ""), "", "",
                        x + w / 2, y + h / 2, Math.min(w, h),
                        (float) CustomDisplays.number(e, "rotation", 0), 1f, true);
                case "fluid" -> fluid(g, e, x, y, w, h, ox, oy, scale);
                case "image" -> {
                    Identifier texture = Identifier.parse(CustomDisplays.string(e, "texture", ""));
                    int tint = color(e, "tint", Ui.TEXT_BRIGHT);
                    // Unpacks the ARGB tint; the unsigned shift keeps the alpha byte positive.
                    g.setColor(((tint >> 16) & 0xff) / 255f, ((tint >> 8) & 0xff) / 255f,
                            (tint & 0xff) / 255f, (tint >>> 24) / 255f);
                    try {
                        g.blit(texture, x, y, w, h, n(e, "u", 0), n(e, "v", 0),
                                n(e, "source_width", w), n(e, "source_height", h),
                                n(e, "texture_width", 256), n(e, "texture_height", 256));
                    } finally {
                        // Resets the color even when blit throws, so later draws are not tinted.
                        g.setColor(1f, 1f, 1f, 1f);
                    }
                }
                case "recipe" -> screen.renderArchiveRecipe(g, CustomDisplays.string(e, "recipe", ""), x, y, w);
                case "scene" -> scene(g, e, elementKey, x, y, w, h, ox, oy, scale);
                case "materials" -> {
                    drawnHeight = h;
                    materials(g, e, x, y, w, h, ox, oy, scale);
                    measured.put(elementKey, y + drawnHeight);
                }
                case "requirements" -> requirements(g, e, x, y, w);
                case "group" -> {
                    // Children are drawn in the group's local space through the pose, while ox and
                    // oy advance by x*scale and y*scale because hit tests use screen coordinates.
                    g.pose().pushPose();
                    g.pose().translate(x, y, 0);
                    try {
                        elements(g, e.getAsJsonArray("elements"), elementKey,
                                ox + x * scale, oy + y * scale, scale, depth + 1);
                    } finally {
                        g.pose().popPose();
                    }
                }
                default -> {
                }
            }
            // The hit rectangle is in screen space: local bounds times scale, plus the origin.
            float hx = ox + (float) hitBounds.x() * scale, hy = oy + (float) hitBounds.y() * scale;
            float hw = (float) hitBounds.width() * scale, hh = (float) hitBounds.height() * scale;
            if (e.has("tooltip") && hovered(hx, hy, hw, hh)) tooltip = text(e.get("tooltip").getAsString());
            // An archive or task link takes precedence over a "jei" link on the same element.
            if (e.has("archive") || e.has("task")) {
                hit(hx, hy, hw, hh, () -> navigate(e));
            } else if (e.has("jei")) {
                hit(hx, hy, hw, hh, () -> {
                    // In author mode, clicking a JEI link does nothing.
                    if (!authorMode) screen.openInJei(CustomDisplays.string(e, "jei", ""),
                            e.has("jei_uses") && e.get("jei_uses").getAsBoolean());
                });
            }
            // The outline uses local coordinates because it is drawn through the current pose; the
            // hover tooltip shows id (or key), type, position and scale as a percentage.
            if (authorMode && boundsOverlay) {
                outline(g, (int) hitBounds.x(), (int) hitBounds.y(), (int) hitBounds.width(),
                        (int) hitBounds.height(), Ui.FOCUS);
                if (hovered(hx, hy, hw, hh)) tooltip = CustomDisplays.string(e, "id", elementKey)
                        + "\n" + type + " @ " + x + ", " + y + "\n" + Math.round(scale * 100) + "%";
            }
        } catch (RuntimeException exception) {
            // Malformed JSON, such as a missing array or a wrong value type, ends up here and
            // marks the element origin.
            g.drawString(font(), "?", x, y, Ui.ERROR, false);
        }
    }

    private void slot(ThemedGraphics g, JsonObject e, String key, int x, int y, float ox, float oy, float scale, boolean border) {
        int size = n(e, "size", 18);
        View view = view(key, e);
        if (ingredients.size() > 4096) ingredients.clear();
        List<ItemStack> choices = ingredients.computeIfAbsent(e, this::choices);
        // floorMod keeps the index in range for any stored choice; choice 5 with 3 stacks picks
        // index 2.
        ItemStack stack = choices.isEmpty() ? ItemStack.EMPTY : choices.get(Math.floorMod(view.choice, choices.size()));
        if (border) {
            g.fill(x, y, x + size, y + size, style("slot_background", Ui.PANEL));
            outline(g, x, y, size, size, style(CustomDisplays.string(e, "role", "generic").equals("output")
                    ? "output_border" : "slot_border", Ui.LINE));
        }
        if (!stack.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(x + 1, y + 1, 0);
            // Scales the 16-pixel icon to fill the slot less a 1-pixel margin: size 18 gives 1.0,
            // size 34 gives 2.0.
            g.pose().scale((size - 2) / 16f, (size - 2) / 16f, 1f);
            try {
                screen.noteItem(g, stack, 0, 0, 16);
                g.renderItem(stack, 0, 0);
                g.renderItemDecorations(font(), stack, 0, 0,
                        n(e, "count", 1) > 1 ? Integer.toString(n(e, "count", 1)) : null);
            } finally {
                g.pose().popPose();
            }
        } else if (!e.has("empty")) {
            g.drawString(font(), "?", x + 5, y + 5, Ui.TEXT_MUTED, false);
        }
        if (hovered(ox + x * scale, oy + y * scale, size * scale, size * scale)) {
            tooltip = stack.isEmpty() ? label("missing_ingredient") : stack.getHoverName().getString();
            if (choices.size() > 1) {
                // The alternative shown is 1-based, so choice 0 of 3 reads as 1 of 3.
                tooltip += "\n" + label("alternatives", view.choice % choices.size() + 1, choices.size());
            }
            String role = CustomDisplays.string(e, "role", "generic");
            if (!role.equals("generic")) tooltip += "\n" + label("role_" + role);
            if (e.has("consumption")) tooltip += "\n" + text(CustomDisplays.string(e, "consumption", ""));
        }
        String role = CustomDisplays.string(e, "role", "generic");
        if (!role.equals("generic") && styleFlag("role_badges")) {
            g.drawString(font(), label("badge_" + role), x + size - 5, y - 3,
                    role.equals("output") ? Ui.TEXT_STRONG : Ui.TEXT_MUTED, false);
        }
        // Clicking a filled slot passes the item's registry id to ingredient; an empty slot's
        // click does nothing.
        hit(ox + x * scale, oy + y * scale, size * scale, size * scale, () -> {
            if (!stack.isEmpty()) ingredient(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        });
        if (choices.size() > 1) {
            g.drawString(font(), ">", x + size - 5, y + size - 4, Ui.TEXT_STRONG, false);
            // A 7-by-7 hit area at the bottom-right corner cycles to the next choice, wrapping
            // back to 0 after the last.
            hit(ox + (x + size - 6) * scale, oy + (y + size - 5) * scale, 7 * scale, 7 * scale,
                    () -> view.choice = (view.choice + 1) % choices.size());
        }
    }

    /**
     * Collects stacks in this order: encoded stack, encoded stacks, up to 128 tag members, choice
     * ids, then item. The result is an immutable list, and "empty": true returns no stacks at all.
     */
    private List<ItemStack> choices(JsonObject e) {
        List<ItemStack> result = new ArrayList<>();
        if (e.has("empty") && e.get("empty").getAsBoolean()) return result;
        // Encoded stacks need the level's registries; tags and plain ids do not.
        if (Minecraft.getInstance().level != null) {
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, Minecraft.getInstance().level.registryAccess());
            // A stack that fails to parse is skipped without any error.
            if (e.has("stack")) ItemStack.CODEC.parse(ops, e.get("stack")).result().ifPresent(result::add);
            if (e.has("stacks")) for (JsonElement value : e.getAsJsonArray("stacks")) {
                ItemStack.CODEC.parse(ops, value).result().ifPresent(result::add);
            }
        }
        if (e.has("tag")) {
            TagKey<Item> tag = TagKey.create(Registries.ITEM, Identifier.parse(CustomDisplays.string(e, "tag", "")));
            BuiltInRegistries.ITEM.get(tag).ifPresent(set -> set.stream().limit(128)
                    .forEach(holder -> result.add(new ItemStack((ItemLike) holder.value()))));
        }
        if (e.has("choices")) for (JsonElement choice : e.getAsJsonArray("choices")) {
            addItem(result, choice.getAsString());
        }
        if (e.has("item")) addItem(result, e.get("item").getAsString());
        return List.copyOf(result);
    }

    /**
     * Unknown ids are skipped, and so are items whose new stack is empty.
     */
    private void addItem(List<ItemStack> result, String id) {
        BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).ifPresent(item -> {
            ItemStack stack = new ItemStack(item);
            if (!stack.isEmpty()) result.add(stack);
        });
    }

    private void fluid(ThemedGraphics g, JsonObject e, int x, int y, int w, int h,
            float ox, float oy, float scale) {
        int color = color(e, "color", Ui.ACCENT);
        String id = CustomDisplays.string(e, "fluid", "minecraft:water");
        int amount = n(e, "amount", 1000);
        int capacity = n(e, "capacity", 1000);
        g.fill(x, y, x + w, y + h, Ui.DEEP);
        // The ratio is capped at 1, and capacity is floored at 1 so that zero cannot divide; 250
        // of 1000 with h=42 gives a fill height of (40*0.25)=10.
        double ratio = Math.min(1d, (double) amount / Math.max(1, capacity));
        int fx = x + 1, fy, fw, fh;
        if (CustomDisplays.string(e, "direction", "up").equals("right")) {
            fy = y + 1;
            fw = (int) ((w - 2) * ratio);
            fh = h - 2;
        } else {
            fh = (int) ((h - 2) * ratio);
            // Vertical fills rise from the bottom, inside the 1-pixel border.
            fy = y + h - 1 - fh;
            fw = w - 2;
        }
        TextureAtlasSprite sprite = fluidSprite(id);
        if (sprite != null && fw > 0 && fh > 0) {
            // An explicit "color" overrides the tint that comes from the fluid.
            int tint = e.has("color") ? color : fluidTint(id);
            // Tiles the sprite in 16-pixel steps and clips the last tile; a fill 40 wide draws
            // tiles of 16, 16 and 8.
            for (int ty = 0; ty < fh; ty += 16) for (int tx = 0; tx < fw; tx += 16) {
                g.blitSprite(sprite, fx + tx, fy + ty, Math.min(16, fw - tx), Math.min(16, fh - ty), tint);
            }
        } else if (fw > 0 && fh > 0) g.fill(fx, fy, fx + fw, fy + fh, color);
        outline(g, x, y, w, h, Ui.LINE);
        if (hovered(ox + x * scale, oy + y * scale, w * scale, h * scale)) {
            // Without a "name", the tooltip shows the fluid id, followed by amount and capacity in
            // mB.
            tooltip = text(CustomDisplays.string(e, "name", id)) + "\n" + amount + " / " + capacity + " mB";
        }
    }

}
