/*
 * Draws guide displays defined as JSON documents from CustomDisplays into clipped panels on the
 * computer screen. A panel can hold a title strip with a variant selector, a leading hero scene
 * and a scaled, scrollable body. Call beginFrame once per frame before any render call. It clears
 * the hit lists that the previous frame's drawing recorded, and it drops caches when the level,
 * the language or the CustomDisplays revision changes. render resolves the variant and
 * presentation through prepare, splits off the hero, and measures and caches the panel height so
 * that panels off screen skip drawing. preview switches to author mode, where a supplied document
 * replaces the stored definition and every variant is offered.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.eltelio.antos.content.guide.DisplayFeatures;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class CustomDisplayViewer {

    /**
     * Height of the title strip. It is also used as the height of the tab strip in renderTabs.
     */
    static final int HEADER = 13;
    /**
     * Outside author mode, once the scaled detail height exceeds CAP_FROM, the visible body is
     * limited to the hero plus BODY_CAP pixels and the rest scrolls.
     */
    static final int BODY_CAP = 180;
    static final int CAP_FROM = 240;

    /**
     * Extra hero height reserved when its scene has a non-empty "steps" array.
     */
    static final int STEP_BAR = 34;

    /**
     * Cleared both on a level change and on a revision change, because these objects are derived
     * from block states of the current world.
     */
    private final Map<BlockState, BlockModelRenderState> blockModels = new HashMap<>();
    private final Map<BlockState, List<BlockStateModelPart>> blockParts = new HashMap<>();
    /**
     * Reset to null in every beginFrame, so it is recomputed at most per frame.
     */
    private Set<String> accessibleIdsThisFrame;

    /**
     * The bounds are half-open. With x=10 and w=5, mx=10 is inside and mx=15 is not.
     */
    private record Hit(float x, float y, float w, float h, Runnable action) {

        boolean inside(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    private record Choice(ComputerGuideData.Entry entry, DisplayArchiveIndex.Result target) { }

    private record SceneHit(String key, View view, float x, float y, float w, float h, String picked, JsonObject scene) {

        boolean inside(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    private record ScrollHit(float x, float y, float w, float h, View view, int maximum, int step) {

        // Long ranges scroll in coarse steps, short ones line by line.
        ScrollHit(float x, float y, float w, float h, View view, int maximum) {
            // For example, maximum 51 gives step 12 and maximum 50 gives step 1. render bypasses
            // this rule by passing 12 explicitly.
            this(x, y, w, h, view, maximum, maximum > 50 ? 12 : 1);
        }

        boolean inside(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    private final ComputerScreen screen;
    private final Map<String, JsonObject> definitions = new HashMap<>();
    private final Map<String, View> views = new LinkedHashMap<>();

    private final Map<String, BlockState> blockStates = new HashMap<>();
    /**
     * Keyed by object identity, so two JSON objects with equal content get separate entries.
     */
    private final Map<JsonObject, List<ItemStack>> ingredients = new IdentityHashMap<>();
    private final Map<String, ItemStack> stacks = new HashMap<>();

    private final Map<String, String> texts = new HashMap<>();


    /**
     * Keyed by "key|width|viewport". A panel remeasures when it is resized or when the visible
     * area changes.
     */
    private final Map<String, Integer> heights = new HashMap<>();
    private final Map<String, String> labels = new HashMap<>();
    private String language = "";
    private List<ComputerGuideData.Entry> availableThisFrame;
    private final Map<String, Entity> entities = new HashMap<>();
    private final Map<String, Optional<BlockEntity>> blockEntities = new HashMap<>();
    private final Map<String, Optional<TextureAtlasSprite>> fluidSprites = new HashMap<>();
    /**
     * Compared by reference with the client's current level. A different level, including null,
     * clears the entity, stack and model caches.
     */
    private Object level;

    private final List<Hit> hits = new ArrayList<>();
    private final List<SceneHit> scenes = new ArrayList<>();
    private final List<ScrollHit> scrolls = new ArrayList<>();
    private List<Choice> chooser = List.of();
    private String expanded;
    private String expandedKey;
    private String focus;
    private SceneHit dragging;
    private double lastX;
    private double lastY;
    /**
     * Compared against CustomDisplays.revision() in beginFrame. A difference triggers full cache
     * invalidation.
     */
    private long revision = -1;
    private String tooltip = "";
    private int focusIndex = -1;
    private boolean overlay;
    private int chooserOffset;
    /**
     * The clip fields are saved and restored around render and renderTabs, so nested drawing
     * leaves the outer bounds intact.
     */
    private int clipLeft;
    private int clipRight;
    private int clipTop;
    private int clipBottom;

    private TaskRichText richText;

    private String instanceKey = "";
    /**
     * Set by prepare to the presentation most recently built, together with activeScenes and
     * instanceKey.
     */
    private JsonObject activeDocument = new JsonObject();
    private final Map<String, JsonObject> activeScenes = new HashMap<>();
    private final Map<MaterialKey, List<DisplayFeatures.Material>> materialCache = new HashMap<>();
    private final Map<String, JsonObject> presentations = new HashMap<>();
    private final IdentityHashMap<JsonObject, SceneInfo> sceneInfo = new IdentityHashMap<>();
    private boolean authorMode;
    private boolean boundsOverlay;
    private String presentation = "auto";
    private String hoveredBlock = "";

    /**
     * Static, so every viewer shares the last chosen variant for each key. Nothing shown ever
     * clears it.
     */
    private static final Map<String, String> REMEMBERED = new HashMap<>();

    private final Map<JsonObject, Optional<Entity>> propEntities = new IdentityHashMap<>();

    private final Map<JsonObject, List<JsonObject>> rowSlots = new IdentityHashMap<>();

    private View searchFocus;

    private String pickerKey;
    private JsonObject pickerDocument;
    private String pickerQuery = "";

    private final Map<String, Integer> tabs = new HashMap<>();
    private final Map<String, Integer> measured = new HashMap<>();
    private final Map<String, Integer> measuredHeights = new HashMap<>();
    private boolean reflowActive;
    private int contentBottom;
    private int pickerOffset;

    /**
     * Material lists are cached per scene, scope, step, layer and mode. The cache is emptied on
     * revision changes and in preview.
     */
    private record MaterialKey(SceneInfo scene, String scope, int step, int layer, String mode) { }

    /**
     * Enters author mode and replaces the definition for id with a deep copy, so later edits to
     * the caller's object do not reach the cache. A null document leaves id unset, and render then
     * fetches it from CustomDisplays. Recording the current revision stops the next beginFrame
     * from running full invalidation.
     */
    void preview(String id, JsonObject document) {
        authorMode = true;
        dragging = null;
        hits.clear();
        scenes.clear();
        scrolls.clear();
        chooser = List.of();
        definitions.clear();
        materialCache.clear();
        presentations.clear();
        sceneInfo.clear();
        if (document != null) {
            definitions.put(id, document.deepCopy());
        }
        revision = CustomDisplays.revision();
    }

    void boundsOverlay(boolean enabled) {
        boundsOverlay = enabled;
    }

    void presentation(String id) {
        presentation = id;
    }

    /**
     * An empty document is passed to view here. prepare later checks this variant against the
     * accessible list and replaces it if it is absent.
     */
    void selectVariant(String key, String variant) {
        view(key, new JsonObject()).variant = variant;
    }

    CustomDisplayViewer(ComputerScreen screen) {
        this.screen = screen;
    }

    void beginFrame() {
        // Entities, block entities and models refer to the old world, so they are dropped when the
        // level object changes.
        if (level != Minecraft.getInstance().level) {
            level = Minecraft.getInstance().level;
            entities.clear();
            propEntities.clear();
            ingredients.clear();
            stacks.clear();
            blockEntities.clear();
            blockModels.clear();
            blockParts.clear();
        }
        String selected = Minecraft.getInstance().getLanguageManager().getSelected();
        // Translated texts and labels depend on the selected language and are rebuilt after it
        // changes.
        if (!selected.equals(language)) {
            language = selected;
            texts.clear();
            labels.clear();
        }
        availableThisFrame = null;
        accessibleIdsThisFrame = null;
        // A new revision invalidates everything derived from definitions. In author mode the
        // definitions map itself is kept, so a previewed document survives.
        if (revision != CustomDisplays.revision()) {
            revision = CustomDisplays.revision();
            if (!authorMode) {
                definitions.clear();
            }
            measured.clear();
            measuredHeights.clear();
            heights.clear();
            blockStates.clear();
            ingredients.clear();
            stacks.clear();
            texts.clear();
            labels.clear();
            entities.clear();
            propEntities.clear();
            rowSlots.clear();
            blockEntities.clear();
            fluidSprites.clear();
            materialCache.clear();
            presentations.clear();
            sceneInfo.clear();
            heroes.clear();
            blockModels.clear();
            blockParts.clear();
            if (richText != null) {
                richText.clearCache();
            }
            chooser = List.of();
            focus = null;
            dragging = null;
            searchFocus = null;
            pickerKey = null;
            pickerDocument = null;
        }
        // Hit, scene and scroll targets are re-registered by this frame's drawing. Clearing them
        // prevents clicks on last frame's positions.
        hits.clear();
        scenes.clear();
        scrolls.clear();
        tooltip = "";
        overlay = false;
    }

    /**
     * Returns the y just below the panel. Example: width 160 with the default authored width of
     * 320 and maximum_scale 1 gives scale 0.5. Without a hero, that is below the default
     * minimum_scale of 0.6, so only a 30-pixel summary with an expand hint is drawn.
     */
    int render(ThemedGraphics g, String id, String key, int x, int y, int width, int top, int bottom) {
        // When CustomDisplays::get returns null, HashMap stores no mapping. A missing id is
        // therefore looked up again on each call and shows the "missing" error text.
        JsonObject definition = definitions.computeIfAbsent(id, CustomDisplays::get);
        if (definition == null) {
            return screen.wrap(g, label("missing", id), x, y, width, Ui.ERROR) + 4;
        }
        // The viewport is treated as at least 120 pixels tall, so hero and cap sizing stay usable
        // in very short screens.
        int viewport = Math.max(120, bottom - top);
        String heightKey = key + "|" + width + "|" + viewport;
        Integer known = heights.get(heightKey);
        // Fast path: with a cached height and the panel wholly above or below the visible range,
        // nothing is prepared or drawn.
        if (known != null && (y >= bottom || y + known <= top)) return y + known;
        JsonObject base = definition;
        // prepare must run before body drawing because it sets instanceKey, activeDocument and
        // activeScenes, which later steps read.
        definition = prepare(definition, key, width, presentation);

        Hero hero = hero(definition);
        JsonObject body = hero == null ? definition : hero.rest();
        int heroHeight = hero == null ? 0 : heroHeight(hero.scene(), width - 2, viewport);
        boolean details = body.has("elements") && !body.getAsJsonArray("elements").isEmpty();
        // The body scales down to fit the width but never above maximum_scale. Example: width 400,
        // authored 320, maximum 1 gives scale 1, and inset is (400 - 320) / 2 = 40.
        float scale = Math.min((float) CustomDisplays.number(body, "maximum_scale", 1.0),
                (float) width / (float) CustomDisplays.number(body, "width", 320.0));
        int inset = (int) Math.max(0.0, (width - CustomDisplays.number(body, "width", 320.0) * scale) / 2.0);
        boolean summary = hero == null && scale < CustomDisplays.number(definition, "minimum_scale", 0.6);
        int detailHeight = details ? (int) Math.ceil(effectiveHeight(body) * scale) : 0;

        int contentHeight = heroHeight + detailHeight + (hero != null && details ? 2 : 0);
        // Example: no hero and detail height 300 give contentHeight 300 but bodyHeight 180, so
        // maxOffset below is 120.
        int bodyHeight = authorMode || detailHeight <= CAP_FROM
                ? contentHeight : heroHeight + BODY_CAP;
        boolean variants = base.has("variants") && !accessibleVariants(base).isEmpty();
        // The header is dropped only when a hero exists, hide_title is set and there are no
        // accessible variants to select.
        int header = hero != null && flag(definition, "hide_title") && !variants ? 0 : HEADER;
        int height = summary ? 30 : bodyHeight + header + 3;
        // The height cache is emptied once it grows past 1024 entries, which bounds memory across
        // many widths and keys.
        if (heights.size() > 1024) heights.clear();
        heights.put(heightKey, height);
        // Second visibility check, for panels measured for the first time on this call.
        if (y >= bottom || y + height <= top) return y + height;

        int oldLeft = clipLeft, oldRight = clipRight, oldTop = clipTop, oldBottom = clipBottom;
        clipLeft = x;
        clipRight = x + width;
        clipTop = Math.max(y, top);
        clipBottom = Math.min(y + height, bottom);
        // The scissor covers only the part of the panel inside [top, bottom). The outer finally
        // disables it on every exit, including the summary return.
        screen.enableComputerScissor(g, x, Math.max(y, top), x + width, Math.min(y + height, bottom));
        try {
        g.fill(x, y, x + width, y + height - 1, style("panel", Ui.BACKGROUND));
        outline(g, x, y, width, height - 1, style("frame", Ui.BORDER_STRONG));

        Runnable expand = () -> {
            expanded = id;
            expandedKey = key;
            focusIndex = -1;
        };
        if (header > 0) {
            // The selector takes at most 150 pixels or half the width and sits left of the
            // 39-pixel expand button with a small gap.
            int selectorWidth = variants ? Math.min(150, width / 2) : 0;
            button(g, x + width - 41, y + 1, 39, label("expand"), expand);
            if (selectorWidth > 0) {
                compactVariants(g, base, key, x + width - 44 - selectorWidth, y + 1, selectorWidth);
            }
            if (!flag(definition, "hide_title")) {
                g.drawString(font(),
                        screen.trimToWidth(text(CustomDisplays.string(definition, "title", id)),
                                Math.max(10, width - 50 - selectorWidth)), x + 4, y + 3, Ui.TEXT_STRONG, false);
            }
        }
        if (summary) {
            g.drawString(font(), label("expand_hint"), x + 4, y + 16, Ui.TEXT_MUTED, false);
            return y + height;
        }

        View state = view(key + "/body", definition);
        int maxOffset = Math.max(0, contentHeight - bodyHeight);
        // The scroll offset is clamped each frame, because content can shrink after a width or
        // revision change.
        state.materialOffset = Math.max(0, Math.min(maxOffset, state.materialOffset));
        clipTop = Math.max(top, y + header);
        clipBottom = Math.min(bottom, y + header + bodyHeight);
        // A scroll target is registered only when interactive() allows it and some body area is
        // visible. It uses a fixed step of 12.
        if (maxOffset > 0 && interactive() && clipBottom > clipTop) {
            scrolls.add(new ScrollHit(x, clipTop, width, clipBottom - clipTop, state, maxOffset, 12));
        }
        screen.enableComputerScissor(g, clipLeft, clipTop, clipRight, clipBottom);
        // Content is shifted up by the scroll offset. The scissor set just above hides what moves
        // out of the body area.
        int cursor = y + header - state.materialOffset;
        try {
        if (hero != null) {
            // When the header is hidden, the expand action is handed to scene drawing through
            // heroExpand. It is cleared in the finally block so other scenes do not see it.
            heroExpand = header == 0 ? expand : null;
            g.pose().pushPose();
            // The pose is translated to the hero origin so the scene draws at local 0,0. The
            // absolute x + 1 and cursor are still passed for clipping and hits.
            g.pose().translate(x + 1, cursor, 0.0f);
            try {
                scene(g, hero.scene(), instanceKey + "/hero", 0, 0, width - 2, heroHeight, x + 1, cursor, 1.0f);
            } finally {
                g.pose().popPose();
                heroExpand = null;
            }
            cursor += heroHeight + 2;
        }
        if (details) {
            g.pose().pushPose();
            // The body is scaled around its inset origin. renderDocument gets the unscaled screen
            // origin and the scale, so it can convert back to screen space.
            g.pose().translate(x + inset, cursor, 0.0f);
            g.pose().scale(scale, scale, 1.0f);
            try {
                renderDocument(g, body, x + inset, cursor, scale);
            } finally {
                g.pose().popPose();
            }
        }
        } finally {
            g.disableScissor();
        }
        // Example: bodyHeight 180 and contentHeight 300 give a thumb of 180*180/300 = 108. At
        // materialOffset 60 of 120, its offset is (180-108)*60/120 = 36.
        if (maxOffset > 0) {
            int track = bodyHeight;
            int thumb = Math.max(8, track * bodyHeight / Math.max(1, contentHeight));
            int offset = (track - thumb) * state.materialOffset / maxOffset;
            g.fill(x + width - 3, y + header, x + width - 1, y + header + track, Ui.SURFACE);
            g.fill(x + width - 3, y + header + offset, x + width - 1, y + header + offset + thumb, Ui.ACCENT);
        }
        } finally {
            // Restores the caller's clip bounds, so a nested render inside another panel does not
            // widen or shift the outer clip.
            g.disableScissor();
            clipLeft = oldLeft;
            clipRight = oldRight;
            clipTop = oldTop;
            clipBottom = oldBottom;
        }
        return y + height;
    }

    private record Hero(JsonObject scene, JsonObject rest) { }

    private final Map<JsonObject, Optional<Hero>> heroes = new IdentityHashMap<>();
    private Runnable heroExpand;
    /**
     * Default largest share of the viewport a hero may take. A scene's "max_screen" value
     * overrides it.
     */
    float screenShare = 0.7f;
    private int drawnHeight;
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Finds the first scene element flagged "hero". Its rest copies the document's top-level
     * entries, with the hero removed from a new elements array that still shares the other element
     * objects. Results are cached by document identity, including the empty case, and the cache is
     * cleared past 512 entries. Every element must be a JSON object, or getAsJsonObject throws.
     */
    private Hero hero(JsonObject document) {
        if (heroes.size() > 512) heroes.clear();
        return heroes.computeIfAbsent(document, ignored -> {
            JsonArray elements = document.has("elements") ? document.getAsJsonArray("elements") : null;
            if (elements == null) return Optional.<Hero>empty();
            for (JsonElement value : elements) {
                JsonObject e = value.getAsJsonObject();
                if (CustomDisplays.string(e, "type", "").equals("scene") && flag(e, "hero")) {
                    JsonObject rest = new JsonObject();
                    document.entrySet().forEach(entry -> rest.add(entry.getKey(), entry.getValue()));
                    JsonArray others = new JsonArray();
                    // Compared by reference, so only the hero itself is removed and elements with
                    // equal content stay.
                    for (JsonElement other : elements) if (other != value) others.add(other);
                    rest.add("elements", others);
                    return Optional.of(new Hero(e, rest));
                }
            }
            return Optional.<Hero>empty();
        }).orElse(null);
    }

    /**
     * Example: viewport 300 and share 0.7 cap the hero at 210. Width 200 with ratio 0.62 gives
     * 124, which lies within [90, 210]. Steps add 34, giving 158. An overlay adds 40 below width
     * 180 and 27 otherwise.
     */
    private int heroHeight(JsonObject scene, int width, int viewport) {
        int cap = Math.max(90, (int) (viewport * CustomDisplays.number(scene, "max_screen", screenShare)));
        int view = Math.max(90, Math.min(cap, (int) (width * CustomDisplays.number(scene, "ratio", 0.62))));
        return view + (scene.has("steps") && !scene.getAsJsonArray("steps").isEmpty() ? STEP_BAR : 0)
                + (overlay ? width < 180 ? 40 : 27 : 0);
    }

    /**
     * One id renders with no strip. Otherwise the stored tab index is wrapped with floorMod, so a
     * stale index survives a shorter list; for example, 5 with three ids selects 2.
     */
    int renderTabs(ThemedGraphics g, List<String> ids, String key, int x, int y, int width, int top, int bottom) {
        if (ids.size() == 1) return render(g, ids.get(0), key + "/" + ids.get(0), x, y, width, top, bottom);
        int selected = Math.floorMod(tabs.getOrDefault(key, 0), ids.size());
        int stripHeight = HEADER;
        // The strip is drawn only when visible, but the body below is offset by the strip height
        // either way, so the layout stays stable.
        if (y + stripHeight > top && y < bottom) {
            int oldLeft = clipLeft, oldRight = clipRight, oldTop = clipTop, oldBottom = clipBottom;
            clipLeft = x; clipRight = x + width; clipTop = Math.max(y, top); clipBottom = Math.min(y + stripHeight, bottom);
            try {
            int tabWidth = width / ids.size();
            // Each tab needs 46 pixels. For example, width 120 with three ids gives 40, which
            // falls back to a single pill with previous and next arrows.
            if (tabWidth >= 46) {
                for (int i = 0; i < ids.size(); i++) {
                    final int index = i;
                    pill(g, x + i * tabWidth, y, tabWidth - 2, title(ids.get(i)), i == selected, () -> tabs.put(key, index));
                }
            } else {
                // floorMod wraps from the first tab to the last. The forward paths wrap with a
                // plain remainder.
                button(g, x, y, 12, "<", () -> tabs.put(key, Math.floorMod(selected - 1, ids.size())));
                pill(g, x + 14, y, width - 28, title(ids.get(selected)) + "  (" + (selected + 1) + "/" + ids.size() + ")", true,
                        () -> tabs.put(key, (selected + 1) % ids.size()));
                button(g, x + width - 12, y, 12, ">", () -> tabs.put(key, (selected + 1) % ids.size()));
            }
            } finally {
                clipLeft = oldLeft; clipRight = oldRight; clipTop = oldTop; clipBottom = oldBottom;
            }
        }
        return render(g, ids.get(selected), key + "/" + ids.get(selected), x, y + stripHeight, width, top, bottom);
    }

    /**
     * Ids not in the list are ignored and the current tab stays.
     */
    void selectTab(String key, List<String> ids, String id) {
        int index = ids.indexOf(id);
        if (index >= 0) tabs.put(key, index);
    }

    /**
     * Shares the definitions cache with render and falls back to the raw id when no definition
     * exists.
     */
    String title(String id) {
        JsonObject definition = definitions.computeIfAbsent(id, CustomDisplays::get);
        return definition == null ? id : text(CustomDisplays.string(definition, "title", id));
    }

    /**
     * Selects the accessible variant whose id matches the view's variant, or index 0 if none
     * matches. With more than three choices the caption opens the picker, starting three entries
     * before the current one; otherwise it cycles forward. The arrows wrap in both directions.
     */
    private void compactVariants(ThemedGraphics g, JsonObject document, String key, int x, int y, int width) {
        View state = view(key, document);
        List<JsonObject> choices = accessibleVariants(document);
        if (choices.isEmpty()) {
            return;
        }
        int selected = 0;
        for (int i = 0; i < choices.size(); i++) {
            if (CustomDisplays.string(choices.get(i), "id", "").equals(state.variant)) {
                selected = i;
            }
        }
        // Effectively final copy of the index, needed for capture by the button lambdas.
        int current = selected;
        JsonObject chosen = choices.get(selected);
        if (choices.size() > 1) {
            button(g, x, y, 11, "<", () -> state.variant =
                    CustomDisplays.string(choices.get(Math.floorMod(current - 1, choices.size())), "id", ""));
        }
        String caption = text(CustomDisplays.string(chosen, "title", state.variant))
                + (choices.size() > 1 ? " (" + (selected + 1) + "/" + choices.size() + ")" : "");
        button(g, x + 13, y, width - 26, caption, () -> {
            if (choices.size() > 3) {
                pickerKey = key; pickerDocument = document; pickerQuery = ""; pickerOffset = Math.max(0, current - 3); focusIndex = -1;
            } else {
                state.variant = CustomDisplays.string(choices.get((current + 1) % choices.size()), "id", "");
            }
        });
        if (choices.size() > 1) {
            button(g, x + width - 11, y, 11, ">", () -> state.variant =
                    CustomDisplays.string(choices.get((current + 1) % choices.size()), "id", ""));
        }
    }

    /**
     * Only primitive values count, so an object or array under the field reads as false instead of
     * throwing.
     */
    private boolean flag(JsonObject document, String field) {
        return document.has(field) && document.get(field).isJsonPrimitive() && document.get(field).getAsBoolean();
    }

    /**
     * With auto_height, the height measured during the last renderDocument for this instanceKey is
     * used, with a floor of 24. Because measuring happens while drawing, a change in size appears
     * on the next frame.
     */
    private double effectiveHeight(JsonObject document) {
        double authored = CustomDisplays.number(document, "height", 180.0);
        if (!flag(document, "auto_height")) return authored;
        Integer measured = measuredHeights.get(instanceKey);
        return measured == null ? authored : Math.max(24, measured);
    }

    /**
     * Saves and restores reflowActive so nested documents do not leak their setting. contentBottom
     * is reset here and filled by element drawing. It is stored in the finally block, 3 pixels
     * below the content, even if drawing throws.
     */
    private void renderDocument(ThemedGraphics g, JsonObject document, float ox, float oy, float scale) {
        boolean previous = reflowActive;
        reflowActive = flag(document, "reflow");
        contentBottom = 0;
        try {
            elements(g, document.getAsJsonArray("elements"), instanceKey, ox, oy, scale, 0);
        } finally {
            if (flag(document, "auto_height") && contentBottom > 0) {
                if (measuredHeights.size() > 1024) measuredHeights.clear();
                measuredHeights.put(instanceKey, contentBottom + 3);
            }
            reflowActive = previous;
        }
    }

    /**
     * The variant is resolved in this order: the view's current one if still accessible, then the
     * remembered one for key, then the first accessible one, then empty. The presentation is
     * cached per key, variant, width and requested mode. Cached presentations are reused by
     * identity, which keeps the identity-keyed hero and scene caches hitting.
     */
    private JsonObject prepare(JsonObject document, String key, int width, String requested) {
        View root = view(key, document);
        if (document.has("variants")) {
            List<JsonObject> choices = accessibleVariants(document);
            if (!choices.stream().anyMatch(value -> CustomDisplays.string(value, "id", "").equals(root.variant))) {
                String remembered = REMEMBERED.get(key);
                root.variant = remembered != null
                        && choices.stream().anyMatch(value -> CustomDisplays.string(value, "id", "").equals(remembered))
                        ? remembered : choices.isEmpty() ? "" : CustomDisplays.string(choices.get(0), "id", "");
            }
            if (!root.variant.isEmpty()) {
                REMEMBERED.put(key, root.variant);
            }
        }
        String presentationKey = key + "/" + root.variant + "/" + width + "/" + requested;
        // The presentation cache is emptied past 512 entries, bounding growth from many widths and
        // keys.
        if (presentations.size() > 512) {
            presentations.clear();
        }
        JsonObject result = presentations.computeIfAbsent(presentationKey,
                ignored -> DisplayFeatures.presentation(document, root.variant, width, requested));
        instanceKey = key + "/variant/" + root.variant;
        activeDocument = result;
        // Scene lookups are rebuilt from the chosen presentation on every call, so they always
        // match the current variant.
        activeScenes.clear();
        collectScenes(result.getAsJsonArray("elements"));
        return result;
    }

    /**
     * Author mode keeps every variant. Otherwise hidden variants are dropped, as are those whose
     * "requires_entry" id is not in accessibleIds().
     */
    private List<JsonObject> accessibleVariants(JsonObject document) {
        // In author mode the empty set avoids calling accessibleIds at all.
        Set<String> accessible = authorMode ? Set.of() : accessibleIds();
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement value : document.getAsJsonArray("variants")) {
            JsonObject variant = value.getAsJsonObject();
            if (!authorMode && (variant.has("hidden") && variant.get("hidden").getAsBoolean()
                    || variant.has("requires_entry") && !accessible.contains(CustomDisplays.string(variant, "requires_entry", "")))) {
                continue;
            }
            result.add(variant);
        }
        return result;
    }

}
