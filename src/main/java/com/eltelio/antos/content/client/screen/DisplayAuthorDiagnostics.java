/*
 * Checks a display document against this client's state and returns layout warnings that only the
 * local resources, language and font can reveal. It checks image textures missing from loaded
 * resource packs and text keys with no translation. It also flags text that is too small once
 * scaled, or that wraps past its set height, and interactive regions that overlap. The walk
 * recurses into nested elements, layouts and variant documents. Paths accumulate so each warning
 * points at the JSON field it concerns.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.guide.CustomDisplays;
import com.eltelio.antos.content.guide.DisplayFeatures;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Advises about layout problems visible in the current client.
 */
final class DisplayAuthorDiagnostics {
    private DisplayAuthorDiagnostics() {
    }

    /**
     * scale is the viewport width over the document's width, which defaults to 320. A 320 viewport
     * showing a 640-wide document gives 0.5.
     */
    static List<DisplayFeatures.Diagnostic> inspect(String id, JsonObject document, int sourceViewportWidth) {
        List<DisplayFeatures.Diagnostic> result = new ArrayList<>();
        double scale = sourceViewportWidth / CustomDisplays.number(document, "width", 320.0);
        inspect(id, document, "elements", scale, result, 0);
        return List.copyOf(result);
    }

    /**
     * Stops past depth 16 or at 128 findings, which bounds both nested documents and output size.
     */
    private static void inspect(String id, JsonObject document, String path, double scale,
            List<DisplayFeatures.Diagnostic> result, int depth) {
        if (depth > 16 || result.size() >= 128) return;
        // Overlap is tested only among siblings in the same elements array; each recursive call
        // starts a fresh list.
        List<DisplayFeatures.Bounds> interactive = new ArrayList<>();
        if (document.has("elements")) {
            int index = 0;
            for (JsonElement elementValue : document.getAsJsonArray("elements")) {
                JsonObject e = elementValue.getAsJsonObject();
                // Paths read like "elements[2]", or "elements[0].elements[1]" when nested.
                String field = path + "[" + index++ + "]";
                String type = CustomDisplays.string(e, "type", "");
                if (result.size() >= 128) return;
                if (type.equals("image") && (Identifier.tryParse(CustomDisplays.string(e, "texture", "")) == null
                        || Minecraft.getInstance().getResourceManager().getResource(Identifier.tryParse(CustomDisplays.string(e, "texture", ""))).isEmpty())) {
                    result.add(new DisplayFeatures.Diagnostic("warning", id, field + ".texture",
                            "Texture is missing from this client's active resource packs"));
                }
                if (type.equals("text")) {
                    String text = CustomDisplays.string(e, "text", "");
                    // Heuristic: a string with a dot and no space, and not prefixed "literal:", is
                    // treated as a translation key.
                    if (!text.startsWith("literal:") && !text.contains(" ") && text.contains(".")
                            && !Language.getInstance().has(text)) {
                        result.add(new DisplayFeatures.Diagnostic("warning", id, field + ".text",
                                "Possible missing translation in this client's active language"));
                    }
                    // Warns when a scaled line of text falls under 6 pixels; at scale 0.5 this
                    // happens whenever the font's line height is under 12.
                    if (scale * Minecraft.getInstance().font.lineHeight < 6.0) {
                        result.add(new DisplayFeatures.Diagnostic("warning", id, field,
                                "Text is small at this viewport; provide a compact layout or use the expanded viewer"));
                    }
                    // Wraps the resolved text to the element's width, defaulting to 100 and never
                    // below 1, so the line count matches this language.
                    int lines = Minecraft.getInstance().font.split(Component.literal(text.startsWith("literal:")
                            ? text.substring(8) : Component.translatable(text).getString()),
                            Math.max(1, (int) CustomDisplays.number(e, "width", 100))).size();
                    // Only elements with an explicit height are checked; the line count times the
                    // font line height must not exceed it.
                    if (e.has("height") && lines * Minecraft.getInstance().font.lineHeight > CustomDisplays.number(e, "height", 11)) {
                        result.add(new DisplayFeatures.Diagnostic("warning", id, field + ".height",
                                "Translated text exceeds its authored height in this language"));
                    }
                }
                if (type.equals("slot") || e.has("archive") || e.has("task")) {
                    DisplayFeatures.Bounds bounds = DisplayFeatures.bounds(e);
                    // Strict inequalities mean rectangles that only share an edge do not count as
                    // overlapping.
                    if (interactive.stream().anyMatch(other -> bounds.x() < other.x() + other.width() && bounds.x() + bounds.width() > other.x()
                            && bounds.y() < other.y() + other.height() && bounds.y() + bounds.height() > other.y())) {
                        result.add(new DisplayFeatures.Diagnostic("warning", id, field,
                                "Interactive regions overlap; later targets take input priority"));
                    }
                    interactive.add(bounds);
                }
                if (e.has("elements")) inspect(id, e, field + ".elements", scale, result, depth + 1);
            }
        }
        if (document.has("layouts")) {
            for (JsonElement layout : document.getAsJsonArray("layouts")) {
                JsonObject layoutObject = layout.getAsJsonObject();
                // Layout paths use the layout's id, e.g. "layouts.wide", and their children follow
                // as "layouts.wide[0]".
                inspect(id, layoutObject, "layouts." + CustomDisplays.string(layoutObject, "id", ""), scale, result, depth + 1);
            }
        }
        if (document.has("variants")) {
            for (JsonElement variant : document.getAsJsonArray("variants")) {
                if (variant.getAsJsonObject().has("document")) {
                    inspect(id, variant.getAsJsonObject().getAsJsonObject("document"),
                            "variants." + CustomDisplays.string(variant.getAsJsonObject(), "id", ""),
                            scale, result, depth + 1);
                }
            }
        }
    }
}
