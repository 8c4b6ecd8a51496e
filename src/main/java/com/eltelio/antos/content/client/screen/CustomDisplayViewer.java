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

import com.eltelio.antos.content.client.ComputerArchiveUnlockClientState;
import com.eltelio.antos.content.client.KeyboardState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.client.renderer.DisplaySceneRenderer;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.eltelio.antos.content.guide.DisplayFeatures;
import com.eltelio.antos.content.guide.TaskMarkup;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.IntStream;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.tags.TagKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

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
    /**
     * Per-state model parts, used only for translucent blocks. The map is cleared together with
     * blockModels.
     */
    private final Map<BlockState, List<BlockStateModelPart>> blockParts = new HashMap<>();
    /**
     * Built on first use from available() and then reused while it stays non-null.
     */
    private Set<String> accessibleIdsThisFrame;

    private record Hit(float x, float y, float w, float h, Runnable action) {
        boolean inside(double mx, double my) {
            // Half-open test: the left and top edges count as inside, the right and bottom edges do not.
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    /**
     * A null target means the choice opens its entry directly.
     */
    private record Choice(ComputerGuideData.Entry entry, DisplayArchiveIndex.Result target) {}

    /**
     * picked is the block id that release selects when the press turned out to be a click rather
     * than a drag.
     */
    private record SceneHit(String key, View view, float x, float y, float w, float h, String picked, JsonObject scene) {
        boolean inside(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }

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

    /**
     * Owning screen, used for the session mouse position, archive navigation, opening pages and
     * trimming text to a width.
     */
    private final ComputerScreen screen;
    /**
     * Display JSON by id, filled through CustomDisplays::get; computeIfAbsent stores nothing for a
     * null result, so a missing id is looked up again on every render.
     */
    private final Map<String, JsonObject> definitions = new HashMap<>();
    /**
     * Per-key display state; view() discards the whole map once it holds more than 4096 entries, so
     * state for rarely seen keys is rebuilt from document defaults.
     */
    private final Map<String, View> views = new LinkedHashMap<>();

    /**
     * Parsed states keyed by their block-state string; a string that fails to parse is cached as
     * the barrier default state, so it is parsed only once.
     */
    private final Map<String, BlockState> blockStates = new HashMap<>();
    /**
     * Keyed by object identity, so two equal but distinct JSON objects get separate entries; slot
     * clears it once it holds more than 4096 entries.
     */
    private final Map<JsonObject, List<ItemStack>> ingredients = new IdentityHashMap<>();
    /**
     * Item stacks cached by id string; ids that are not registered items are cached as
     * ItemStack.EMPTY.
     */
    private final Map<String, ItemStack> stacks = new HashMap<>();

    /**
     * Caches resolved display names under keys of the form "entity:<id>" or "item:<id>", so each
     * id's registry lookup or hover name is built only once per viewer.
     */
    private final Map<String, String> texts = new HashMap<>();


    /**
     * Keyed by "key|width|viewport". A panel remeasures when it is resized or when the visible
     * area changes.
     */
    private final Map<String, Integer> heights = new HashMap<>();
    /**
     * Only labels without format arguments are cached here, because a label with arguments depends
     * on those arguments.
     */
    private final Map<String, String> labels = new HashMap<>();
    private String language = "";
    /**
     * Filled on the first call to available() and reused after that.
     */
    private List<ComputerGuideData.Entry> availableThisFrame;
    /**
     * One shared entity per id. HashMap.computeIfAbsent stores nothing when the result is null, so
     * unknown ids are looked up again on each call.
     */
    private final Map<String, Entity> entities = new HashMap<>();
    /**
     * Block entities keyed by scene id and state key joined with "|". Empty Optionals record
     * failures and blocks without a renderer, so they are not retried. The whole map is cleared
     * once it passes 1024 entries.
     */
    private final Map<String, Optional<BlockEntity>> blockEntities = new HashMap<>();
    /**
     * Fluid id to still sprite, with empty Optionals cached for unknown or untextured fluids.
     */
    private final Map<String, Optional<TextureAtlasSprite>> fluidSprites = new HashMap<>();
    /**
     * Compared by reference with the client's current level. A different level, including null,
     * clears the entity, stack and model caches.
     */
    private Object level;

    /**
     * Rebuilt on each overlay render in drawing order, so later entries lie on top; click searches
     * backward to hit the topmost one.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Collects one hit region per interactive scene drawn, with its view, visible screen
     * rectangle, picked block and JSON.
     */
    private final List<SceneHit> scenes = new ArrayList<>();
    /**
     * Scroll regions gathered during drawing, each tying a screen rectangle to the View whose
     * scrollOffset it moves and the largest allowed offset.
     */
    private final List<ScrollHit> scrolls = new ArrayList<>();
    /**
     * Entries offered when an ingredient matches more than one entry; while it is non-empty,
     * interactive() is false unless overlay is set.
     */
    private List<Choice> chooser = List.of();
    /**
     * While non-null, interactive() is false unless overlay is set.
     */
    private String expanded;
    private String expandedKey;
    /**
     * Key of the scene last pressed; key() sends scene controls to this scene, or to the first
     * scene if no key matches.
     */
    private String focus;
    private SceneHit dragging;
    private double lastX;
    private double lastY;
    /**
     * Compared against CustomDisplays.revision() in beginFrame. A difference triggers full cache
     * invalidation.
     */
    private long revision = -1;
    /**
     * Each hovered element overwrites this, so the last one drawn under the pointer supplies the
     * tooltip.
     */
    private String tooltip = "";
    /**
     * Index into hits for keyboard focus, or -1 for none; it is checked against hits.size() before
     * use because hits is rebuilt on every render.
     */
    private int focusIndex = -1;
    /**
     * When true, interactive() returns true no matter whether anything is expanded, a chooser is
     * open or a picker is active.
     */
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

    // Currently drawn instance identity, scene registry, material summaries and variant picker.
    private String instanceKey = "";
    /**
     * Set by prepare to the presentation most recently built, together with activeScenes and
     * instanceKey.
     */
    private JsonObject activeDocument = new JsonObject();
    /**
     * Keyed by scene id; a later scene with a duplicate id replaces the earlier one.
     */
    private final Map<String, JsonObject> activeScenes = new HashMap<>();
    /**
     * Material rows per scene and view settings, cleared wholesale once it grows past 256 entries.
     */
    private final Map<MaterialKey, List<DisplayFeatures.Material>> materialCache = new HashMap<>();
    private final Map<String, JsonObject> presentations = new HashMap<>();
    /**
     * Keyed by object identity, so two JSON objects with equal contents still get separate infos;
     * info() clears it beyond 512 entries.
     */
    private final IdentityHashMap<JsonObject, SceneInfo> sceneInfo = new IdentityHashMap<>();
    /**
     * When set, navigate does nothing.
     */
    private boolean authorMode;
    private boolean boundsOverlay;
    /**
     * "auto" is rendered as "expanded" in the overlay.
     */
    private String presentation = "auto";
    /**
     * Id of the block under the mouse for the current draw; cleared before `pickBlock` and stored
     * as SceneHit.picked.
     */
    private String hoveredBlock = "";

    /**
     * Static, so every viewer shares the last chosen variant for each key. Nothing shown ever
     * clears it.
     */
    private static final Map<String, String> REMEMBERED = new HashMap<>();

    /**
     * Keyed by JsonObject identity, so equal objects from separate parses get separate entities.
     * Optional records failed creations so they are not retried.
     */
    private final Map<JsonObject, Optional<Entity>> propEntities = new IdentityHashMap<>();

    /**
     * Keyed by object identity rather than Gson's content-based equals, so lookups never hash a
     * whole JSON tree and rows with equal content keep separate entries.
     */
    private final Map<JsonObject, List<JsonObject>> rowSlots = new IdentityHashMap<>();

    /**
     * While set, key() swallows every key and uses them only to edit its query; any click clears
     * it.
     */
    private View searchFocus;

    /**
     * A non-null pickerKey means the picker is open; close and key code 41 clear it together with
     * pickerDocument.
     */
    private String pickerKey;
    private JsonObject pickerDocument;
    private String pickerQuery = "";

    private final Map<String, Integer> tabs = new HashMap<>();
    /**
     * Maps an element key to the bottom y reached by its text or materials block; the text case
     * clears it once it holds more than 4096 entries.
     */
    private final Map<String, Integer> measured = new HashMap<>();
    private final Map<String, Integer> measuredHeights = new HashMap<>();
    /**
     * Reflow applies only to the top-level children (depth 0) in elements.
     */
    private boolean reflowActive;
    /**
     * Running maximum of child bottoms, including any reflow shift.
     */
    private int contentBottom;
    /**
     * Index of the first visible picker line; charTyped resets it to 0 and renderPicker clamps it.
     */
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
        state.scrollOffset = Math.max(0, Math.min(maxOffset, state.scrollOffset));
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
        int cursor = y + header - state.scrollOffset;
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
        // scrollOffset 60 of 120, its offset is (180-108)*60/120 = 36.
        if (maxOffset > 0) {
            int track = bodyHeight;
            int thumb = Math.max(8, track * bodyHeight / Math.max(1, contentHeight));
            int offset = (track - thumb) * state.scrollOffset / maxOffset;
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
    /**
     * When non-null, the compact hover overlay gains an expand button that runs it.
     */
    private Runnable heroExpand;
    /**
     * Default largest share of the viewport a hero may take. A scene's "max_screen" value
     * overrides it.
     */
    float screenShare = 0.7f;
    /**
     * Seeded with the element height before materials is drawn, then read back to store that
     * block's bottom in measured.
     */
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
        String stepSignature = metadata.stepsSignature;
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
            if (stateView.selectedBlock.isEmpty()) list.scrollOffset = 0;
            for (int row = 0; row < rows.size(); row++) {
                if (rows.get(row).contributors().contains(stateView.selectedBlock)) {
                    list.scrollOffset = row;
                    break;
                }
            }
        }
        // Clamps to 0..rows - perPage; for example, 10 rows with 3 per page allows offsets 0..7.
        list.scrollOffset = Math.max(0, Math.min(Math.max(0, rows.size() - perPage), list.scrollOffset));
        g.drawString(font(), label("materials"), x + 2, y + 2, Ui.TEXT_STRONG, false);
        int visibleRows = Math.min(perPage, rows.size() - list.scrollOffset);
        // Scope caption below the rows when there is room for it.
        if (explainScope) g.drawString(font(), screen.trimToWidth(label("materials_scope_" + scope), w - 4), x + 2, y + 15 + Math.max(1, visibleRows) * 21, Ui.TEXT_MUTED, false);
        // For example, 3 visible rows with caption gives 15 + 63 + 11 = 89, capped at h.
        drawnHeight = Math.min(h, 15 + Math.max(1, visibleRows) * 21 + (explainScope ? 11 : 0));
        for (int index = 0; index < Math.min(perPage, rows.size() - list.scrollOffset); index++) {
            DisplayFeatures.Material row = rows.get(index + list.scrollOffset);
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
            if (stateView.selectedBlock.isEmpty()) list.scrollOffset = 0;
            for (int row = 0; row < rows.size(); row++) {
                if (rows.get(row).contributors().contains(stateView.selectedBlock)) {
                    list.scrollOffset = row / columns;
                    break;
                }
            }
        }
        list.scrollOffset = Math.max(0, Math.min(Math.max(0, lines - perPage), list.scrollOffset));
        drawnHeight = Math.min(h, 12 + Math.max(1, Math.min(lines, perPage)) * cell);
        g.drawString(font(), label("materials"), x + 1, y + 1, Ui.TEXT_STRONG, false);
        if (hovered(ox + x * scale, oy + y * scale, w * scale, 10 * scale))
            tooltip = label("materials_scope_" + scope);

        // Draws only the window of perPage lines; with offset 1, 3 lines and 5 columns, it draws
        // indices 5 up to 19 or the last row.
        for (int index = list.scrollOffset * columns; index < Math.min(rows.size(), (list.scrollOffset + perPage) * columns); index++) {
            DisplayFeatures.Material row = rows.get(index);
            int visible = index - list.scrollOffset * columns;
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
                int siblingShift = shift(elements, other, key, shifts);
                int delta = siblingShift;
                if (measurable(other)) {
                    // Measurements exist from the preceding rendered frame; an unmeasured
                    // sibling does not constrain this frame.
                    Integer actualBottom = measured.get(otherKey);
                    if (actualBottom == null) continue;
                    int growth = actualBottom - (int) Math.ceil(bottom);
                    delta += growth;
                    // A grown sibling also pushes this element below its measured bottom.
                    if (growth > 0) delta = Math.max(delta, siblingShift + actualBottom + 2 - (int) bounds.y());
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
    /** Viewer for the Custom Displays layout element set. */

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
                    .forEach(holder -> result.add(new ItemStack(holder.value()))));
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

    /*
     * Draws a 3D block scene described by JSON inside a computer screen, with step playback, layer
     * filtering, view modes and camera controls, then records where the mouse can interact with it.
     * `scene` lays out the viewport and fits the projection. It resolves the hovered block and draws
     * blocks in two passes into the `draws` list, projects step markers, and submits everything. After
     * that it paints 2D overlays, buttons and the step strip on top. The clip rectangle, `overlay`,
     * `instanceKey` and `heroExpand` fields are read by `scene`, which writes `tooltip`,
     * `hoveredBlock` and `scenes` back for the caller. `chips` lays out wrapping condition chips and
     * returns the height they used.
     */

    /**
     * `scene` sets this to a fresh list just before the 3D pass and back to null in a finally
     * block afterwards.
     */
    private List<DisplaySceneRenderer.Draw> draws;

    /**
     * One placed block from the scene JSON. The raw json is kept so extras such as "nbt" can be
     * read later by blockEntity.
     */
    private record SceneBlock(String id, double x, double y, double z, int layer, boolean ghost, boolean highlight, JsonObject json) {}

    /**
     * Draws one scene at (x, y, w, h) in pose units; ox, oy and scale convert those units to
     * screen coordinates for hover tests, clipping and hit regions.
     */
    private void scene(ThemedGraphics g, JsonObject scene, String key,
                       int x, int y, int w, int h, float ox, float oy, float scale) {
        View view = sceneView(scene);
        SceneInfo info = info(scene);
        JsonArray steps = scene.has("steps") ? scene.getAsJsonArray("steps") : new JsonArray();
        // Runs before view.step is read below, so the selections use the step as it stands after
        // this call.
        animate(view, scene, steps);

        Set<String> stepBlocks = info.selection(view.step, false);
        // Step -1 means no step is active, so nothing is being added.
        Set<String> stepAdditions = view.step < 0 ? Set.of() : info.selection(view.step, true);

        // ---- viewport + controls layout --------------------------------
        boolean full = overlay;
        boolean narrow = w < 180;
        int stripHeight = steps.isEmpty() ? 0 : STEP_BAR;
        int controlsHeight = full ? (narrow ? 40 : 27) : 0;
        // Example: h = 200 with steps, full and not narrow gives 200 - 34 - 27 = 139; the viewport
        // never drops below 30.
        int viewportHeight = Math.max(30, h - stripHeight - controlsHeight);

        // ---- projection fit --------------------------------------------
        double minX = info.minX, maxX = info.maxX;
        double minY = info.minY, maxY = info.maxY;
        double minZ = info.minZ, maxZ = info.maxZ;
        double yaw = Math.toRadians(view.yaw);
        double pitch = Math.toRadians(view.pitch);
        double dx = maxX - minX, dy = maxY - minY, dz = maxZ - minZ;
        // Screen-width extent of the rotated bounding box: at yaw 45° with dx = dz = 4 this is
        // 0.707*4 + 0.707*4 ≈ 5.66 blocks.
        double projectedWidth = Math.abs(Math.cos(yaw)) * dx + Math.abs(Math.sin(yaw)) * dz;
        double projectedHeight = Math.abs(Math.cos(pitch)) * dy
                + Math.abs(Math.sin(pitch))
                * (Math.abs(Math.sin(yaw)) * dx + Math.abs(Math.cos(yaw)) * dz);
        // Pixels per block so that the box plus one block of margin fits both ways. Example: w =
        // 200, width 5.66 gives 188 / 6.66 ≈ 28.2, and the smaller of the two ratios wins before
        // zoom is applied.
        float size = (float) Math.min((w - 12) / (projectedWidth + 1.0), (viewportHeight - 8) / (projectedHeight + 1.0))
                * view.zoom;

        g.fill(x, y, x + w, y + h, style("scene_background", Ui.DEEP));
        if (styleFlag("scene_grid") == true) {
            for (int gx = x + 8; gx < x + w; gx += 16) line(g, gx, y, gx, y + viewportHeight, Ui.LINE);
            for (int gy = y + 8; gy < y + viewportHeight; gy += 16) line(g, x, gy, x + w, gy, Ui.LINE);
        }
        outline(g, x, y, w, h, Ui.LINE);
        // Hover tests work in screen space, hence the ox + x * scale conversion used throughout.
        boolean viewportHovered = hovered(ox + x * scale, oy + y * scale, w * scale, viewportHeight * scale);

        // Clip the 3D viewport to the visible part of the current clip area.
        int left = Math.max(clipLeft, (int) (ox + x * scale));
        int top = Math.max(clipTop, (int) (oy + y * scale));
        int right = Math.min(clipRight, (int) (ox + (x + w) * scale));
        int bottom = Math.min(clipBottom, (int) (oy + (y + viewportHeight) * scale));
        screen.enableComputerScissor(g, left, top, right, bottom);
        try {

        // ---- 3D content -------------------------------------------------
        List<float[]> markerPoints = new ArrayList<>();
        List<JsonObject> markers = new ArrayList<>();
        Matrix3x2f parent = new Matrix3x2f(g.pose().matrix());
        Vector2f center = parent.transformPosition(x + w / 2.0f, y + viewportHeight / 2.0f, new Vector2f());
        // Length of the pose's first column, i.e. its uniform scale factor, so the 3D scene
        // matches the 2D zoom.
        float unit = (float) Math.hypot(parent.m00(), parent.m01());

        JsonArray origin = scene.has("origin") ? scene.getAsJsonArray("origin") : null;
        // Without an "origin" the bounding-box centre becomes the rotation pivot; otherwise the
        // given point is moved to the viewport centre.
        float tx = (float) (origin == null ? -(minX + maxX) / 2.0 : -origin.get(0).getAsDouble());
        float ty = (float) (origin == null ? -(minY + maxY) / 2.0 : -origin.get(1).getAsDouble());
        float tz = (float) (origin == null ? -(minZ + maxZ) / 2.0 : -origin.get(2).getAsDouble());
        // The negative Y scale flips world-up to screen-up; rotations apply pitch after yaw around
        // the pivot.
        Matrix4f sceneMatrix = new Matrix4f()
                .translate(center.x, center.y, 0.0f)
                .scale(size * unit, -size * unit, size * unit)
                .rotateX((float) Math.toRadians(view.pitch))
                .rotateY((float) Math.toRadians(view.yaw))
                .translate(tx, ty, tz);

        draws = new ArrayList<>();
        PoseStack pose = new PoseStack();
        try {
            // Resolve the block under the mouse before drawing.
            hoveredBlock = "";
            view.activeBlocks = stepBlocks;
            String[] states = info.statesAt(view.step);
            // Picking runs before drawing so the hovered block can be outlined in this same frame.
            pickBlock(sceneMatrix, info, states, view, ox + x * scale, oy + y * scale, w * scale, viewportHeight * scale);

            // Blocks added by the current step ease in (cubic ease-out over 450 ms).
            float progress = view.step < 0 ? 1.0f :
                    Math.min(1.0f, (Util.getMillis() - view.stepChangedAt) / 450.0f);
            // Cubic ease-out: progress 0.5 gives 1 - 0.5³ = 0.875, so most of the motion happens
            // early.
            float ease = 1.0f - (1.0f - progress) * (1.0f - progress) * (1.0f - progress);
            // Once the 450 ms have passed, added blocks are drawn as ordinary blocks.
            Set<String> animating = progress < 1.0f ? stepAdditions : Set.of();

            // First pass: plainly visible blocks that aren't animating.
            int[] entityIndices = entityIndices(info, view.step, states, key);
            boolean[] entityFlags = info.entityFlags.get(view.step);
            for (int i = 0; i < info.list.size(); i++) {
                SceneBlock block = info.list.get(i);
                // Visibility 1 is plainly visible, 0 hidden and 2 outline-only; animating blocks
                // are deferred to the second pass.
                if (visibility(block, view.layer, view.mode, stepBlocks) != 1 || animating.contains(block.id())) {
                    continue;
                }
                BlockState state = blockStates.computeIfAbsent(states[i], this::blockState);
                if (state == null || state.isAir()) continue;
                pose.pushPose();
                pose.translate(block.x(), block.y(), block.z());
                try {
                    // Entity blocks get their model drawn here only when their render shape is
                    // MODEL; the rest of their rendering happens in the second pass.
                    if (!entityFlags[i] || state.getRenderShape() == RenderShape.MODEL) {
                        drawBlock(pose, state, block.ghost() ? 0.3f : 1.0f);
                    }
                    // Fluids are drawn separately because they are not part of the block model.
                    if (!state.getFluidState().isEmpty()) fluidVolume(pose, state, block.ghost() ? 0.3f : 1.0f);
                } catch (RuntimeException failure) {
                    // A block that fails to draw is skipped.
                } finally {
                    pose.popPose();
                }
            }
            // Second pass: blocks that need extra handling (block entities,
            // animated additions, outlines). In context mode on a layer every
            // block is a candidate.
            boolean everything = view.layer != Integer.MIN_VALUE && view.mode.equals("context");
            BitSet candidates = new BitSet(info.list.size());
            if (everything) {
                candidates.set(0, info.list.size());
            } else {
                for (int index : entityIndices) candidates.set(index);
                markIndices(candidates, info, animating);
                markIndices(candidates, info, view.highlighted);
                if (!hoveredBlock.isEmpty()) markIndices(candidates, info, Set.of(hoveredBlock));
                if (view.step >= 0) for (int index : info.highlighted) candidates.set(index);
            }
            for (int i = candidates.nextSetBit(0); i >= 0; i = candidates.nextSetBit(i + 1)) {
                SceneBlock block = info.list.get(i);
                int visibility = visibility(block, view.layer, view.mode, stepBlocks);
                if (visibility == 0) continue;
                BlockState state = blockStates.computeIfAbsent(states[i], this::blockState);
                if (state == null || state.isAir()) continue;
                boolean added = animating.contains(block.id());
                boolean entity = visibility == 1 && entityFlags[i];
                boolean marked = view.highlighted.contains(block.id()) || block.id().equals(hoveredBlock);
                boolean flagged = view.step >= 0 && block.highlight() && stepAdditions.contains(block.id());
                // Plain visible blocks were fully drawn in the first pass, so they are skipped
                // here to avoid drawing them twice.
                if (!added && !entity && !marked && !flagged && visibility == 1) continue;
                pose.pushPose();
                // Added blocks drop into place: at ease 0 they sit 0.8 blocks higher, and at ease
                // 1 they are at rest.
                pose.translate(block.x(), block.y() + (added ? (1.0f - ease) * 0.8 : 0.0), block.z());
                try {
                    if (visibility == 1 && (added || entity)) {
                        // Ghosts draw at 0.3 alpha, and an added block fades in from a floor of
                        // 0.15, so a ghost addition starts at 0.045.
                        float alpha = (block.ghost() ? 0.3f : 1.0f) * (added ? Math.max(0.15f, ease) : 1.0f);
                        // Keyed by scene key and block id so each placed block entity is addressed
                        // separately.
                        if (entity) sceneBlockEntity(pose, key + "/" + block.id(), state, states[i], block);
                        if (added && (!entity || state.getRenderShape() == RenderShape.MODEL)) {
                            drawBlock(pose, state, alpha);
                        }
                        if (added && !state.getFluidState().isEmpty()) fluidVolume(pose, state, alpha);
                    }
                    // Whole-cube outlines: dim for visibility 2, accent for
                    // highlighted, hovered or flagged blocks.
                    if (visibility == 2 || marked || flagged) {
                        int color = visibility == 2 ? Ui.TEXT_DIM : Ui.ACCENT;
                        // The box extends 0.005 past each face so the outline sits just outside
                        // the cube. Colour channels come from the 0xRRGGBB bits, and only the
                        // flagged-only case uses the faint 0.35 alpha.
                        lineBox(pose, -0.005, -0.005, -0.005, 1.005, 1.005, 1.005,
                                ((color >> 16) & 0xff) / 255.0f, ((color >> 8) & 0xff) / 255.0f,
                                (color & 0xff) / 255.0f,
                                marked || visibility == 2 ? 1.0f : 0.35f);
                    }
                } finally {
                    pose.popPose();
                }
            }

            // Items, entities, moves, effects and paths all draw after the blocks while `draws` is
            // still live.
            sceneObjects(pose, scene, "items", view, steps);
            sceneObjects(pose, scene, "entities", view, steps);
            moves(pose, scene, steps, view);
            effects(pose, scene, steps, view);
            paths(pose, scene, steps, view);

            // Project the current step's marker anchors into 2D; the markers
            // themselves are drawn after the scene.
            if (view.step >= 0 && steps.get(view.step).getAsJsonObject().has("markers")) {
                // Projected points are in screen space; the inverse pose maps them back into local
                // units because `marker` draws under the 2D pose.
                Matrix3x2f inverse = new Matrix3x2f(parent).invert();
                for (JsonElement value : steps.get(view.step).getAsJsonObject().getAsJsonArray("markers")) {
                    JsonObject marker = value.getAsJsonObject();
                    float mx, my, mz;
                    if (marker.has("block")) {
                        // Markers on unknown block ids are skipped.
                        SceneBlock target = info.byId.get(CustomDisplays.string(marker, "block", ""));
                        if (target == null) continue;
                        mx = (float) target.x();
                        my = (float) target.y();
                        mz = (float) target.z();
                    } else {
                        JsonArray pos = marker.getAsJsonArray("pos");
                        mx = (float) pos.get(0).getAsDouble();
                        my = (float) pos.get(1).getAsDouble();
                        mz = (float) pos.get(2).getAsDouble();
                    }
                    // The anchor sits above the block's top centre: x and z offset by 0.5, y by
                    // 1.1.
                    Vector3f point = sceneMatrix.transformPosition(new Vector3f(mx + 0.5f, my + 1.1f, mz + 0.5f));
                    Vector2f local = inverse.transformPosition(point.x(), point.y(), new Vector2f());
                    markerPoints.add(new float[]{local.x(), local.y()});
                    markers.add(marker);
                }
            }

            // The box diagonal plus one is passed as a bounding size for the scene.
            submitScene(g, parent, center, unit * size, tx, ty, tz, view,
                    (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 1.0f, x, y, w, viewportHeight);
        } finally {
            // Cleared even if drawing throws, so no stale list outlives this call.
            draws = null;
        }

        // ---- step overlay / condition chips (2D) -------------------------
        for (int i = 0; i < markers.size(); i++) marker(g, markers.get(i), markerPoints.get(i)[0], markerPoints.get(i)[1], ox, oy, scale);
        if (view.step >= 0) {
            stepOverlay(g, steps.get(view.step).getAsJsonObject(), view, scene, x, y, w, viewportHeight, ox, oy, scale);
        } else if (scene.has("conditions")) {
            // Condition chips appear only when no step is active.
            chips(g, scene.getAsJsonArray("conditions"), x + 4, y + 4, w - 8, ox, oy, scale);
        }
        } finally {
            g.disableScissor();
        }

        // Compact overlay: corner buttons instead of the control strip.
        if (!full && viewportHovered) {
            int bx = x + w - 3;
            if (heroExpand != null) {
                Runnable open = heroExpand;
                bx -= 40;
                smallButton(g, label("expand"), bx, y + 3, 39, ox, oy, scale, open);
                bx -= 1;
            }
            bx -= 12;
            smallButton(g, "R", bx, y + 3, 11, ox, oy, scale, view::reset);
            bx -= 13;
            smallButton(g, "+", bx, y + 3, 11, ox, oy, scale, () -> {
                // Each press multiplies zoom by 1.15 and caps it at 4.0: 1.0 becomes 1.15, then
                // 1.3225. The minus button divides and floors it at 0.3.
                view.zoom = Math.min(4.0f, view.zoom * 1.15f);
                view.cancelCamera();
            });
            bx -= 13;
            smallButton(g, "-", bx, y + 3, 11, ox, oy, scale, () -> {
                view.zoom = Math.max(0.3f, view.zoom / 1.15f);
                view.cancelCamera();
            });
        }

        // ---- controls strip ----------------------------------------------
        if (full) {
            List<Integer> layers = new ArrayList<>();
            // Integer.MIN_VALUE stands for "all layers" and always comes first in the cycle.
            layers.add(Integer.MIN_VALUE);
            layers.addAll(info.layers);
            int by = y + viewportHeight + 2;
            smallButton(g, label("reset"), x + 3, by, 40, ox, oy, scale, view::reset);
            smallButton(g, "-", x + 46, by, 12, ox, oy, scale, () -> {
                view.zoom = Math.max(0.3f, view.zoom / 1.15f);
                view.cancelCamera();
            });
            smallButton(g, "+", x + 60, by, 12, ox, oy, scale, () -> {
                view.zoom = Math.min(4.0f, view.zoom * 1.15f);
                view.cancelCamera();
            });
            int layerX = narrow ? x + 3 : x + 76;
            int layerY = narrow ? by + 13 : by;
            smallButton(g, "<", layerX, layerY, 12, ox, oy, scale, () -> {
                // floorMod wraps backwards from the first entry to the last; an unlisted layer has
                // index -1, so ">" jumps to "all".
                view.layer = layers.get(Math.floorMod(layers.indexOf(view.layer) - 1, layers.size()));
                // Picking a layer while showing everything switches to isolate mode so the choice
                // has a visible effect.
                if (view.mode.equals("all")) view.mode = "isolate";
            });
            smallButton(g, ">", layerX + 14, layerY, 12, ox, oy, scale, () -> {
                view.layer = layers.get((layers.indexOf(view.layer) + 1) % layers.size());
                if (view.mode.equals("all")) view.mode = "isolate";
            });
            g.drawString(font(), screen.trimToWidth(label("layer", view.layer == Integer.MIN_VALUE ? label("all") : Integer.toString(view.layer)),
                    w - (narrow ? 34 : 110)), layerX + 30, layerY + 2, Ui.TEXT, false);
            List<String> modes = List.of("all", "isolate", "through", "context");
            int modeY = by + (narrow ? 26 : 13);
            smallButton(g, label("mode_" + view.mode), x + 3, modeY, 55, ox, oy, scale,
                    () -> view.mode = modes.get((modes.indexOf(view.mode) + 1) % modes.size()));
            smallButton(g, label("camera_" + view.camera), x + 61, modeY, 42, ox, oy, scale, () -> {
                view.cancelCamera();
                // Presets by index: 0 is yaw 45 / pitch 25, 1 is yaw 0 / pitch 90, 2 is yaw 0 /
                // pitch 0, and 3 is yaw 90 / pitch 0.
                view.camera = (view.camera + 1) % 4;
                view.yaw = view.camera == 3 ? 90.0f : (view.camera == 0 ? 45.0f : 0.0f);
                view.pitch = view.camera == 1 ? 90.0f : (view.camera == 0 ? 25.0f : 0.0f);
            });
            smallButton(g, label("fit"), x + (narrow ? 76 : 106), narrow ? by : modeY, 27, ox, oy, scale, () -> {
                view.cancelCamera();
                // Restores the zoom the view started with, not 1.0.
                view.zoom = view.initialZoom;
            });
        }

        // ---- step strip ----------------------------------------------------
        if (!steps.isEmpty()) {
            int count = steps.size();
            int sy = y + h - 13;
            // The strip starts right below the viewport, and its buttons sit on its last 13
            // pixels.
            int cy = y + viewportHeight;
            g.fill(x + 1, cy, x + w - 1, y + h - 1, Ui.PANEL);
            line(g, x + 1, cy, x + w - 1, cy, Ui.LINE);
            JsonObject current = view.step >= 0 ? steps.get(view.step).getAsJsonObject() : null;
            if (current != null) {
                String title = text(CustomDisplays.string(current, "title", Integer.toString(view.step + 1)));
                String detail = text(CustomDisplays.string(current, "text", ""));
                Component caption = Component.literal(title).withStyle(ChatFormatting.BOLD)
                        .append(Component.literal(detail.isBlank() ? "" : "  " + detail)
                                .withStyle(style -> style.withBold(false)));
                // The caption wraps to the strip width, with at least 20 px; only two lines are
                // drawn, and the full text becomes a tooltip when it would overflow.
                List<FormattedCharSequence> lines = font().split(caption, Math.max(20, w - 8));
                for (int i = 0; i < Math.min(2, lines.size()); i++)
                    g.drawString(font(), lines.get(i), x + 4, cy + 3 + i * 9, Ui.TEXT, false);
                if (lines.size() > 2 && hovered(ox + x * scale, oy + cy * scale, w * scale, 20.0f * scale))
                    tooltip = title + (detail.isBlank() ? "" : "\n" + detail);
            }
            smallButton(g, "<", x + 3, sy, 12, ox, oy, scale, () -> {
                view.playing = false;
                // Step -1 is part of the cycle: "<" from -1 goes to the last step, and ">" from
                // the last step returns to -1.
                view.step = view.step <= -1 ? count - 1 : view.step - 1;
            });
            smallButton(g, ">", x + 17, sy, 12, ox, oy, scale, () -> {
                view.playing = false;
                view.step = view.step >= count - 1 ? -1 : view.step + 1;
            });
            smallButton(g, view.playing ? label("pause") : label("play"), x + 31, sy, 30, ox, oy, scale, () -> {
                view.playing = !view.playing;
                view.stepChangedAt = Util.getMillis();
                // Starting playback with no step active begins at step 0.
                if (view.playing && view.step < 0) view.step = 0;
            });
            int dotsX = x + 67;
            int room = w - 72;
            // Each dot takes 9 px; with w = 200 there are 128 px of room, so up to 14 dots fit,
            // and otherwise a "current/total" counter is shown.
            if (count * 9 <= room) {
                for (int i = 0; i < count; i++) {
                    int index = i;
                    int dotX = dotsX + i * 9;
                    // The hit zone is a little larger than the 6px dot.
                    boolean over = hovered(ox + (dotX - 1) * scale, oy + (sy + 1) * scale, 8.0f * scale, 9.0f * scale);
                    g.fill(dotX, sy + 3, dotX + 6, sy + 9, index == view.step ? Ui.ACCENT : (over ? Ui.TEXT : Ui.TEXT_DIM));
                    if (over) tooltip = (i + 1) + ". " + text(CustomDisplays.string(steps.get(i).getAsJsonObject(), "title", Integer.toString(i + 1)));
                    hit(ox + (dotX - 1) * scale, oy + (sy + 1) * scale, 8.0f * scale, 9.0f * scale, () -> {
                        view.playing = false;
                        view.step = index;
                        view.stepChangedAt = Util.getMillis();
                    });
                }
            } else if (view.step >= 0) {
                g.drawString(font(), view.step + 1 + "/" + count, dotsX, sy + 2, Ui.TEXT_MUTED, false);
            }
        }

        // Register the visible part of the viewport for mouse interaction.
        float hitLeft = Math.max(clipLeft, ox + x * scale);
        float hitRight = Math.min(clipRight, ox + (x + w) * scale);
        float hitTop = Math.max(clipTop, oy + y * scale);
        float hitBottom = Math.min(clipBottom, oy + (y + viewportHeight) * scale);
        if (interactive() && hitRight > hitLeft && hitBottom > hitTop) scenes.add(new SceneHit(
                instanceKey + "/scene/" + CustomDisplays.string(scene, "id", ""),
                view, hitLeft, hitTop, hitRight - hitLeft, hitBottom - hitTop, hoveredBlock, scene));
    }

    /**
     * Lays chips out left to right, wrapping onto 14 px rows when a chip would pass x + w, and
     * returns the height used; a null array uses 0.
     */
    private int chips(ThemedGraphics g, JsonArray entries, int x, int y, int w, float ox, float oy, float scale) {
        if (entries == null) return 0;
        int cx = x, cy = y;
        for (JsonElement value : entries) {
            JsonObject entry = value.getAsJsonObject();
            String kind = CustomDisplays.string(entry, "kind", "custom");
            // Explicit "text" wins; otherwise the caption is the label for "condition." plus the
            // kind, which defaults to "custom".
            String caption = entry.has("text") ? text(CustomDisplays.string(entry, "text", "")) : label("condition." + kind);
            int chipWidth = Math.min(w, 16 + font().width(caption));
            // Wraps only when the chip isn't first in its row, so a chip wider than w still goes
            // in, with its width capped at w.
            if (cx > x && cx + chipWidth > x + w) {
                cx = x;
                cy += 14;
            }
            g.fill(cx, cy, cx + chipWidth, cy + 12, Ui.PANEL);
            outline(g, cx, cy, chipWidth, 12, Ui.LINE);
            if (entry.has("item")) {
                ItemStack icon = stack(CustomDisplays.string(entry, "item", ""));
                if (!icon.isEmpty()) {
                    g.pose().pushPose();
                    g.pose().translate(cx + 1, cy + 1, 0.0f);
                    // Scaling by 0.625 shrinks a 16 px item icon to 10 px, inside the 12 px chip
                    // with a 1 px inset.
                    g.pose().scale(0.625f, 0.625f, 1.0f);
                    try {
                        g.renderItem(icon, 0, 0);
                    } finally {
                        g.pose().popPose();
                    }
                }
            } else {
                conditionIcon(g, kind, cx + 1, cy + 1);
            }
            g.drawString(font(), screen.trimToWidth(caption, chipWidth - 15), cx + 13, cy + 2, Ui.TEXT, false);
            if (entry.has("tooltip") && hovered(ox + cx * scale, oy + cy * scale, chipWidth * scale, 12.0f * scale))
                tooltip = text(CustomDisplays.string(entry, "tooltip", ""));
            cx += chipWidth + 3;
        }
        // One row returns 12, and two rows return 14 + 12 = 26.
        return cy - y + 12;
    }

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
    /**
     * Keeps UI state between calls: caches, focus, picker contents and the hit regions and tooltip
     * that the drawing methods collect.
     */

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
                circle(g, cx, cy, 3, Ui.DISPLAY_SUN, true);
                g.fill(cx, y, cx + 1, y + 1, Ui.DISPLAY_SUN);
                g.fill(cx, y + 9, cx + 1, y + 10, Ui.DISPLAY_SUN);
                g.fill(x, cy, x + 1, cy + 1, Ui.DISPLAY_SUN);
                g.fill(x + 9, cy, x + 10, cy + 1, Ui.DISPLAY_SUN);
                break;
            }
            case "night": {
                circle(g, cx, cy, 4, Ui.DISPLAY_MOON, true);
                // The crescent comes from drawing a shifted disc in the panel colour over the full
                // disc, so it only looks right on that background.
                circle(g, cx + 2, cy - 1, 3, Ui.PANEL, true);
                break;
            }
            case "full_moon": {
                circle(g, cx, cy, 4, Ui.DISPLAY_MOON, true);
                g.fill(cx - 1, cy - 1, cx + 1, cy, Ui.DISPLAY_MOON_SHADE);
                break;
            }
            case "new_moon":
            case "dark": {
                circle(g, cx, cy, 4, Ui.DISPLAY_DARK, true);
                // A dark filled disc gets an outline in a lighter colour so it stays visible.
                circle(g, cx, cy, 4, Ui.DISPLAY_MOON_RIM, false);
                break;
            }
            case "rain": {
                for (int i = 0; i < 3; i++) {
                    // Three drops, each 1 pixel wide and 3 pixels apart; odd indices drop 2
                    // pixels, so i = 0 spans y+2..y+6, i = 1 spans y+4..y+8 and i = 2 spans
                    // y+2..y+6.
                    g.fill(x + 1 + i * 3, y + 2 + (i % 2) * 2, x + 2 + i * 3, y + 6 + (i % 2) * 2, Ui.DISPLAY_RAIN);
                }
                break;
            }
            case "thunder":
            case "power":
            case "redstone": {
                // Thunder and power share the same bolt and colour; only redstone gets the other
                // colour.
                int color = kind.equals("redstone") ? Ui.DISPLAY_REDSTONE : -868018;
                // The bolt is three rectangles: an upper right stem, a crossbar and a lower left
                // stem.
                g.fill(x + 5, y, x + 7, y + 4, color);
                g.fill(x + 3, y + 4, x + 7, y + 5, color);
                g.fill(x + 3, y + 5, x + 5, y + 10, color);
                break;
            }
            case "clear":
            case "open_sky": {
                g.fill(x, y + 1, x + 10, y + 9, Ui.DISPLAY_SKY);
                g.fill(x + 2, y + 3, x + 6, y + 4, -1);
                break;
            }
            case "underground": {
                g.fill(x, y + 1, x + 10, y + 9, Ui.DISPLAY_DIRT);
                g.fill(x, y + 1, x + 10, y + 3, Ui.DISPLAY_GRASS);
                break;
            }
            case "altar_power": {
                // Two triangles that share the horizontal line at cy form a diamond.
                triangle(g, cx, y, x + 1, cy, x + 9, cy, Ui.DISPLAY_ALTAR);
                triangle(g, cx, y + 10, x + 9, cy, x + 1, cy, Ui.DISPLAY_ALTAR);
                break;
            }
            case "in_liquid": {
                g.fill(x, y + 4, x + 10, y + 9, Ui.DISPLAY_WATER);
                g.fill(x + 1, y + 3, x + 4, y + 4, Ui.DISPLAY_WATER);
                g.fill(x + 6, y + 3, x + 9, y + 4, Ui.DISPLAY_WATER);
                break;
            }
            case "dimension": {
                circle(g, cx, cy, 4, Ui.DISPLAY_PORTAL, false);
                circle(g, cx, cy, 2, Ui.DISPLAY_PORTAL, true);
                break;
            }
            case "biome": {
                triangle(g, cx, y + 1, x + 1, y + 9, x + 9, y + 9, Ui.DISPLAY_LEAF);
                break;
            }
            case "time": {
                circle(g, cx, cy, 4, Ui.TEXT, false);
                g.fill(cx, cy - 3, cx + 1, cy + 1, Ui.TEXT);
                g.fill(cx, cy, cx + 3, cy + 1, Ui.TEXT);
                break;
            }
            case "fire": {
                triangle(g, cx, y, x + 1, y + 10, x + 9, y + 10, Ui.DISPLAY_FIRE);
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
        // The filter is rebuilt only when the query or the rows array changed or no result is
        // cached; the offset goes back to 0 so a shorter result never starts past its end. The
        // filtered list holds indices into rows.
        if (!state.query.equals(state.filterQuery) || state.filtered == null || state.filterRows != rows) {
            state.filterQuery = state.query;
            state.filterRows = rows;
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
            state.scrollOffset = 0;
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
        state.scrollOffset = Math.max(0, Math.min(Math.max(0, filtered.size() - visible), state.scrollOffset));
        if (filtered.isEmpty()) {
            g.drawString(font(), label("no_results"), x + 4, top + 4, Ui.TEXT_MUTED, false);
        }
        for (int i = 0; i < Math.min(visible, filtered.size() - state.scrollOffset); i++) {
            int index = filtered.get(i + state.scrollOffset);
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
            for (int slotIndex = 0; slotIndex < slots.size(); slotIndex++) {
                JsonObject slot = slots.get(slotIndex);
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
                slot(g, slot, key + "/" + index + "/" + slotIndex, sx, ry + 2, ox, oy, scale, true);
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
            int offset = (barHeight - thumb) * state.scrollOffset / Math.max(1, filtered.size() - visible);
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

    /*
     * Draws guide display scenes described in JSON: hover markers go straight to the GUI, while
     * blocks, items, entities, wireframe boxes and moving items become deferred draw commands. Each
     * command keeps a copy of the pose matrix current when it was recorded. submitScene then hands the
     * whole list to DisplaySceneRenderer as one picture, clipped to the scene's on-screen rectangle.
     * record does nothing unless draws holds a list, so scene drawing only has an effect between
     * setting that list and calling submitScene. Block models and entities are cached across frames,
     * and each cache is cleared once it grows past a fixed size.
     */
    // Draws custom display scenes.

    /** Floating marker icon over a point in the scene, with an optional hover tooltip. */
    private void marker(ThemedGraphics g, JsonObject marker, float px, float py, float ox, float oy, float scale) {
        // Vertical bob of ±1.5 GUI pixels. Its period is 2π·260 ≈ 1634 ms.
        float bob = (float) Math.sin(Util.getMillis() / 260.0D) * 1.5F;
        // Centres the 16-pixel box on px.
        int x = Math.round(px) - 8;
        // Places the box so the pointer triangle's tip (y+19) ends one pixel below the rounded,
        // bobbed point.
        int y = Math.round(py + bob) - 18;

        g.pose().pushPose();
        // Pushes the marker forward in z so it draws over the scene and other GUI content at the
        // same spot.
        g.pose().translate(0.0F, 0.0F, 400.0F);
        try {
            g.fill(x, y, x + 16, y + 16, Ui.BACKGROUND);
            outline(g, x, y, 16, 16, Ui.ACCENT);
            triangle(g, x + 5, y + 16, x + 11, y + 16, x + 8, y + 19, Ui.ACCENT);

            // The icon defaults to "item" when an item is given, else "right_click". "item"
            // matches none of the branches below, so in that case only the item is drawn.
            String icon = CustomDisplays.string(marker, "icon", marker.has("item") ? "item" : "right_click");
            if (marker.has("item")) {
                // An item id that is not registered leaves the box without an item, and no error
                // is raised.
                BuiltInRegistries.ITEM.getOptional(Identifier.parse(CustomDisplays.string(marker, "item", ""))).ifPresent(item -> {
                    g.pose().pushPose();
                    g.pose().translate(x + 2, y + 2, 0.0F);
                    // 0.75 shrinks the 16-pixel item to 12 pixels, inside the 2-pixel margin.
                    g.pose().scale(0.75F, 0.75F, 1.0F);
                    try {
                        g.renderItem(new ItemStack(item), 0, 0);
                    } finally {
                        g.pose().popPose();
                    }
                });
            }

            if (icon.equals("right_click") || icon.equals("left_click")) {
                // With an item present, the mouse glyph moves to the lower-right corner so it
                // overlaps the item instead of covering it.
                mouse(g, marker.has("item") ? x + 10 : x + 5, marker.has("item") ? y + 8 : y + 3, icon.equals("right_click"));
            } else if (icon.equals("look")) {
                g.fill(x + 4, y + 7, x + 12, y + 9, Ui.ACCENT);
                g.fill(x + 7, y + 6, x + 9, y + 10, Ui.TEXT_STRONG);
            } else if (icon.equals("drop") && !marker.has("item")) {
                g.fill(x + 7, y + 3, x + 9, y + 10, Ui.ACCENT);
                triangle(g, x + 4, y + 9, x + 12, y + 9, x + 8, y + 14, Ui.ACCENT);
            } else if (icon.equals("drop")) {
                triangle(g, x + 10, y + 10, x + 16, y + 10, x + 13, y + 15, Ui.ACCENT);
            } else if (icon.equals("warning")) {
                g.fill(x + 7, y + 3, x + 9, y + 10, Ui.ERROR);
                g.fill(x + 7, y + 11, x + 9, y + 13, Ui.ERROR);
            } else if (icon.equals("sneak")) {
                g.fill(x + 3, y + 11, x + 13, y + 13, Ui.ACCENT);
                triangle(g, x + 4, y + 4, x + 12, y + 4, x + 8, y + 9, Ui.ACCENT);
            }
        } finally {
            g.pose().popPose();
        }

        // Hit-tests in screen space: the box's GUI position is scaled by scale and offset by ox, oy.
        // For example, with scale = 2 and x = 10, the box starts at ox + 20 and is 32 pixels wide.
        if (marker.has("text") && hovered(ox + x * scale, oy + y * scale, 16.0F * scale, 16.0F * scale)) {
            tooltip = text(CustomDisplays.string(marker, "text", ""));
        }
    }

    /**
     * Mouse glyph: a 6×9 outlined body, with the right or left button half highlighted and a
     * divider line at y+4.
     */
    private static void mouse(ThemedGraphics g, int x, int y, boolean right) {
        g.fill(x, y, x + 6, y + 9, Ui.TEXT);
        g.fill(x + 1, y + 1, x + 5, y + 8, Ui.BACKGROUND);
        g.fill(x + (right ? 3 : 1), y + 1, x + (right ? 5 : 3), y + 4, Ui.ACCENT);
        g.fill(x + 1, y + 4, x + 5, y + 5, Ui.TEXT);
    }

    // Quad faces to collect; null first for unculled quads.
    private static final Direction[] FACES = {
        null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
    };

    /**
     * The pose matrix is copied now because the PoseStack keeps changing after this call. Without
     * the copy, every command would draw with whatever matrix the stack holds later. On replay the
     * target pose is multiplied by the snapshot before the draw runs.
     */
    private void record(PoseStack pose, DisplaySceneRenderer.Draw draw) {
        if (draws == null) return;
        Matrix4f at = new Matrix4f(pose.last().pose());
        draws.add((target, collector, camera) -> {
            target.mulPose(at);
            draw.draw(target, collector, camera);
        });
    }

    /**
     * Submits the recorded draws as one picture layer, clipped to the transformed bounds of the
     * given area.
     */
    private void submitScene(ThemedGraphics g, Matrix3x2f parent, Vector2f center, float pixels, float tx, float ty, float tz, View view,
                             float diagonal, int x, int y, int w, int h) {
        // Nothing was recorded, so no picture layer is submitted.
        if (draws == null || draws.isEmpty()) return;
        // Maps both corners of the area into the parent's space. Min/max then handles mirrored
        // transforms, and floor/ceil widen the rectangle to whole pixels.
        Vector2f a = parent.transformPosition(x, y, new Vector2f());
        Vector2f b = parent.transformPosition(x + w, y + h, new Vector2f());
        int x0 = (int) Math.floor(Math.min(a.x, b.x));
        int y0 = (int) Math.floor(Math.min(a.y, b.y));
        int x1 = (int) Math.ceil(Math.max(a.x, b.x));
        int y1 = (int) Math.ceil(Math.max(a.y, b.y));
        // A rectangle with no area is skipped.
        if (x1 <= x0 || y1 <= y0) return;
        // Limit the depth scale for large scenes at high GUI scales.
        float guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // Worked example: a diagonal of 20 at 16 pixels and GUI scale 3 gives 960, so depth stays
        // 1. A diagonal of 50 gives 2400, so depth becomes 0.75 and z is compressed.
        float depth = Math.min(1.0F, 1800.0F / Math.max(1.0F, diagonal * pixels * guiScale));
        // The projection shifts the scene from the rectangle's midpoint to center and scales by
        // pixels, flipping Y and Z. It then applies pitch, then yaw. Vertices are first moved by
        // tx, ty, tz.
        float centerX = (x0 + x1) / 2.0F;
        float centerY = (y0 + y1) / 2.0F;
        Matrix4f projection = new Matrix4f()
            .translate(center.x - centerX, center.y - centerY, 0.0F)
            .scale(pixels, -pixels, -pixels * depth)
            .rotateX((float) Math.toRadians(view.pitch))
            .rotateY((float) Math.toRadians(view.yaw))
            .translate(tx, ty, tz);
        // Camera orientation matching the view, turned half a circle.
        Quaternionf camera = new Quaternionf()
            .rotationYXZ((float) Math.toRadians(-view.yaw), (float) Math.toRadians(-view.pitch), 0.0F)
            .rotateY(3.1415927F);
        g.flush();
        // Snapshot the recorded draws.
        g.submitPicture(new DisplaySceneRenderer.State(
            List.copyOf(draws), projection, camera, x0, y0, x1, y1, g.scissor()));
    }

    /**
     * Opaque blocks replay the cached model as a whole. Blocks with alpha below 1 are rebuilt from
     * their quads so the alpha can be written into each quad's colour.
     */
    private void drawBlock(PoseStack pose, BlockState state, float alpha) {
        Minecraft minecraft = Minecraft.getInstance();
        // Once more than 4096 states are cached, both maps are cleared together so that blockParts
        // never outlives blockModels.
        if (blockModels.size() > 4096) {
            // Keep the caches bounded.
            blockModels.clear();
            blockParts.clear();
        }
        // Resolves the model once per state and reuses it on later frames.
        BlockModelRenderState model = blockModels.computeIfAbsent(state, ignored -> {
            BlockModelRenderState created = new BlockModelRenderState();
            new BlockModelResolver(minecraft.getModelManager()).update(created, state, BlockDisplayContext.create());
            return created;
        });
        // Draws at full brightness (0xF000F0) with no overlay.
        if (alpha >= 1.0F) {
            record(pose, (target, collector, camera) -> model.submit(target, collector, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0));
            return;
        }
        // Translucent blocks are drawn quad by quad with the alpha applied to each tint.
        List<BlockStateModelPart> parts = blockParts.computeIfAbsent(state, ignored -> {
            List<BlockStateModelPart> collected = new ArrayList<>();
            // A fixed seed of 42 makes the random model variant the same every time this state's
            // parts are collected.
            minecraft.getModelManager().getBlockStateModelSet().get(state).collectParts(RandomSource.create(42L), collected);
            return List.copyOf(collected);
        });
        // The tint layers come from the cached model, so colours match the opaque path.
        int[] tints = model.tintLayers().toIntArray();
        // Alpha is clamped to 0..1 and moved into the top byte. For example, 0.5 rounds to 128,
        // giving 0x80000000.
        int alphaBits = Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F) << 24;
        record(pose, (target, collector, camera) -> collector.submitCustomGeometry(
            target, Sheets.translucentBlockItemSheet(), (at, consumer) -> {
                QuadInstance instance = new QuadInstance();
                instance.setLightCoords(FULL_BRIGHT);
                instance.setOverlayCoords(OverlayTexture.NO_OVERLAY);
                for (BlockStateModelPart part : parts) {
                    for (Direction face : FACES) {
                        for (BakedQuad quad : part.getQuads(face)) {
                            int tint = quad.materialInfo().tintIndex();
                            // & binds tighter than |, so the tint's own alpha byte is masked off
                            // and replaced by alphaBits. A tint index outside tints becomes white.
                            // Example: tint 0x7FB238 at alpha 0.5 gives 0x807FB238.
                            instance.setColor(alphaBits | (tint >= 0 && tint < tints.length ? tints[tint] : 0xFFFFFF) & 0xFFFFFF);
                            consumer.putBakedQuad(at, quad, instance);
                        }
                    }
                }
            }));
    }

    /**
     * Each colour component is expected in 0..1 and takes one byte of the ARGB int.
     */
    private void lineBox(PoseStack pose, double x0, double y0, double z0, double x1, double y1, double z1,
                         float r, float g, float b, float a) {
        int color = Math.round(a * 255.0F) << 24
            | Math.round(r * 255.0F) << 16
            | Math.round(g * 255.0F) << 8
            | Math.round(b * 255.0F);
        float ax = (float) x0, ay = (float) y0, az = (float) z0;
        float bx = (float) x1, by = (float) y1, bz = (float) z1;
        // Draws the box's twelve edges: three from the min corner and three from the max corner,
        // plus six joining the remaining corners.
        record(pose, (target, collector, camera) -> collector.submitCustomGeometry(target, RenderTypes.lines(), (at, lines) -> {
            segment3d(lines, at, ax, ay, az, bx, ay, az, color); segment3d(lines, at, ax, ay, az, ax, by, az, color); segment3d(lines, at, ax, ay, az, ax, ay, bz, color);
            segment3d(lines, at, bx, ay, az, bx, by, az, color); segment3d(lines, at, bx, ay, az, bx, ay, bz, color); segment3d(lines, at, ax, by, az, bx, by, az, color);
            segment3d(lines, at, ax, by, az, ax, by, bz, color); segment3d(lines, at, ax, ay, bz, bx, ay, bz, color); segment3d(lines, at, ax, ay, bz, ax, by, bz, color);
            segment3d(lines, at, bx, by, az, bx, by, bz, color); segment3d(lines, at, ax, by, bz, bx, by, bz, color); segment3d(lines, at, bx, ay, bz, bx, by, bz, color);
        }));
    }

    /**
     * The normal is the unit direction of the segment. A near-zero length is skipped so the
     * normalisation never divides by zero.
     */
    private static void segment3d(VertexConsumer lines, PoseStack.Pose pose,
                                  float x1, float y1, float z1, float x2, float y2, float z2, int color) {
        float nx = x2 - x1, ny = y2 - y1, nz = z2 - z1;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < 0.0001F) return;
        lines.addVertex(pose, x1, y1, z1).setColor(color).setNormal(pose, nx / length, ny / length, nz / length).setLineWidth(2.0F);
        lines.addVertex(pose, x2, y2, z2).setColor(color).setNormal(pose, nx / length, ny / length, nz / length).setLineWidth(2.0F);
    }

    /** Draws the scene's items or entities, each in its grid cell. */
    private void sceneObjects(PoseStack pose, JsonObject scene, String kind, View view, JsonArray steps) {
        // kind is either "items" or the entity array's key; any kind other than "items" is drawn
        // as entities.
        if (!scene.has(kind)) return;
        for (JsonElement element : scene.getAsJsonArray(kind)) {
            JsonObject object = element.getAsJsonObject();
            if (!shown(object, steps, view.step)) continue;
            JsonArray position = object.getAsJsonArray("pos");
            // A layer of Integer.MIN_VALUE, or mode "all", disables filtering. "through" keeps
            // elements at or below the layer; any other mode keeps only that layer. For example,
            // layer 2 keeps an element at y 2.7, because it floors to 2.
            if (view.layer != Integer.MIN_VALUE && !view.mode.equals("all")) {
                int elementLayer = (int) Math.floor(position.get(1).getAsDouble());
                if (view.mode.equals("through") ? elementLayer > view.layer : elementLayer != view.layer) continue;
            }
            String id = CustomDisplays.string(object, "id", "");

            pose.pushPose();
            // Items sit at the cell center, entities on the cell floor.
            pose.translate(position.get(0).getAsDouble() + 0.5D,
                position.get(1).getAsDouble() + (kind.equals("items") ? 0.5D : 0.0D),
                position.get(2).getAsDouble() + 0.5D);
            if (object.has("scale")) {
                float scale = (float) CustomDisplays.number(object, "scale", 1.0D);
                pose.scale(scale, scale, scale);
            }
            try {
                if (kind.equals("items")) {
                    if (object.has("spin") && object.get("spin").getAsBoolean()) {
                        // Spinning items turn once every 3.6 s: millis mod 3600, divided by 10,
                        // gives 0..360 degrees.
                        pose.rotate(Axis.YP.rotationDegrees((Util.getMillis() % 3600L) / 10.0F));
                    } else if (object.has("rotation")) {
                        pose.rotate(Axis.YP.rotationDegrees((float) CustomDisplays.number(object, "rotation", 0.0D)));
                    }
                    drawItem(pose, stack(id));
                } else if (Minecraft.getInstance().level != null) {
                    Entity entity = entityFor(object);
                    if (entity != null) drawEntity(pose, entity, (float) CustomDisplays.number(object, "rotation", 0.0D));
                }
            } finally {
                pose.popPose();
            }
        }
    }

    /** Records an item model resolved fresh from the stack. */
    private void drawItem(PoseStack pose, ItemStack item) {
        if (item.isEmpty()) return;
        ItemStackRenderState state = new ItemStackRenderState();
        // A new render state is resolved on every call, in the FIXED display context. Each
        // recorded command captures its own state.
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(
            state, item, ItemDisplayContext.FIXED, Minecraft.getInstance().level, null, 0);
        record(pose, (target, collector, camera) -> state.submit(target, collector, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0));
    }

    /** Turns the entity to the given rotation and records its extracted render state. */
    private void drawEntity(PoseStack pose, Entity entity, float rotation) {
        // Current and previous rotations are set equal so extraction yields exactly the given
        // angle, with no interpolated turn.
        entity.setYRot(rotation);
        entity.setYHeadRot(rotation);
        if (entity instanceof LivingEntity living) {
            living.yBodyRot = rotation;
            living.yBodyRotO = rotation;
            living.yHeadRotO = rotation;
        }
        entity.yRotO = rotation;
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        EntityRenderState state = dispatcher.extractEntity(entity, 1.0F);
        // No shadow or outline, at full brightness.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        state.lightCoords = FULL_BRIGHT;
        record(pose, (target, collector, camera) -> dispatcher.submit(state, camera, 0.0D, 0.0D, 0.0D, target, collector));
    }

    // Properties that need a separately configured entity instance.
    private static final Set<String> ENTITY_PROPS = Set.of(
        "nbt", "held", "offhand", "helmet", "chestplate", "leggings", "boots", "baby", "profession", "pose", "name");

    /**
     * Objects without entity properties share one cached entity per id; objects with them get
     * their own configured entity, cached per object.
     */
    private Entity entityFor(JsonObject object) {
        String id = CustomDisplays.string(object, "id", "");
        // The presence of any listed property sends the object down the configured path, even if
        // its value is empty.
        if (ENTITY_PROPS.stream().noneMatch(object::has)) {
            return entities.computeIfAbsent(id, ignored -> BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id))
                .map(type -> type.create(Minecraft.getInstance().level, EntitySpawnReason.COMMAND)).orElse(null));
        }
        // Keep the per-object cache bounded.
        if (propEntities.size() > 256) propEntities.clear();
        return propEntities.computeIfAbsent(object, ignored -> Optional.ofNullable(createEntity(object))).orElse(null);
    }

    private Entity createEntity(JsonObject object) {
        // No level means no entity; entityFor caches that as empty.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        try {
            // The optional "nbt" string is parsed as a compound. The "id" field is then written
            // into it, overriding any id the nbt carries.
            CompoundTag spawn = object.has("nbt") ? TagParser.parseCompoundFully(CustomDisplays.string(object, "nbt", "")) : new CompoundTag();
            spawn.putString("id", CustomDisplays.string(object, "id", ""));
            Entity entity = EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), spawn),
                level, new EntitySpawnRequest(EntitySpawnReason.COMMAND, false)).orElse(null);
            if (entity == null) return null;
            if (entity instanceof LivingEntity living) {
                // The equipment fields only apply to living entities.
                equip(living, EquipmentSlot.MAINHAND, object, "held");
                equip(living, EquipmentSlot.OFFHAND, object, "offhand");
                equip(living, EquipmentSlot.HEAD, object, "helmet");
                equip(living, EquipmentSlot.CHEST, object, "chestplate");
                equip(living, EquipmentSlot.LEGS, object, "leggings");
                equip(living, EquipmentSlot.FEET, object, "boots");
            }
            if (object.has("baby")) {
                boolean baby = object.get("baby").getAsBoolean();
                // "baby" only affects ageable mobs and zombies; other entities ignore it.
                if (entity instanceof AgeableMob ageable) ageable.setBaby(baby);
                else if (entity instanceof Zombie zombie) zombie.setBaby(baby);
            }
            if (object.has("profession") && entity instanceof Villager villager) {
                // A malformed or unregistered profession id leaves the villager unchanged. A valid
                // profession is applied at level 2.
                Identifier profession = Identifier.tryParse(CustomDisplays.string(object, "profession", ""));
                if (profession != null) {
                    BuiltInRegistries.VILLAGER_PROFESSION.get(profession).ifPresent(value ->
                        villager.setVillagerData(villager.getVillagerData().withProfession(value).withLevel(2)));
                }
            }
            // Only the listed pose names do anything. "sitting" affects only tamable animals, and
            // any other value leaves the pose as it is.
            switch (CustomDisplays.string(object, "pose", "")) {
                case "sleeping" -> entity.setPose(Pose.SLEEPING);
                case "crouching" -> entity.setPose(Pose.CROUCHING);
                case "swimming" -> entity.setPose(Pose.SWIMMING);
                case "sitting" -> {
                    if (entity instanceof TamableAnimal tame) tame.setInSittingPose(true);
                }
                default -> {
                }
            }
            if (object.has("name")) {
                entity.setCustomName(Component.literal(text(CustomDisplays.string(object, "name", ""))));
                entity.setCustomNameVisible(true);
            }
            return entity;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Empty stacks are not equipped. The stack is copied before it goes on the entity, so the
     * entity holds its own copy.
     */
    private void equip(LivingEntity living, EquipmentSlot slot, JsonObject object, String field) {
        if (!object.has(field)) return;
        ItemStack item = stack(CustomDisplays.string(object, field, ""));
        if (!item.isEmpty()) living.setItemSlot(slot, item.copy());
    }

    /**
     * Animates items moving between grid cells, eased and optionally arced, timed from the
     * current step's start and looping unless told otherwise.
     */
    private void moves(PoseStack pose, JsonObject scene, JsonArray steps, View view) {
        // A move draws nothing until its delay has passed since its cycle start. Each move spins
        // like a spinning item.
        if (!scene.has("moves")) return;
        long now = Util.getMillis();
        for (JsonElement element : scene.getAsJsonArray("moves")) {
            JsonObject move = element.getAsJsonObject();
            if (!shown(move, steps, view.step)) continue;
            ItemStack stack = stack(CustomDisplays.string(move, "item", ""));
            if (stack.isEmpty()) continue;

            // Durations are given in seconds and converted to milliseconds. Defaults are 1.5 s
            // moving and 0.5 s paused.
            double active = CustomDisplays.number(move, "duration", 1.5D) * 1000.0D;
            double gap = CustomDisplays.number(move, "pause", 0.5D) * 1000.0D;

            // With a current step, timing starts when the step changed. Otherwise it runs from
            // zero on the millisecond clock.
            long cycleStartedAt = view.step >= 0 ? view.stepChangedAt : 0L;
            long time = now - cycleStartedAt - (long) (CustomDisplays.number(move, "delay", 0.0D) * 1000.0D);
            if (time < 0L) continue;
            boolean loop = !move.has("loop") || move.get("loop").getAsBoolean();
            // Example with active = 1500 and gap = 500: time 3200 gives 3200 % 2000 = 1200, so t =
            // 0.8. During the pause t is capped at 1, so the item rests at the destination.
            // Without looping, t reaches 1 and stays there.
            double t = loop ? Math.min(1.0D, (time % (long) (active + gap)) / active) : Math.min(1.0D, time / active);
            // hide_at_end removes the item once it arrives, including during each loop's pause.
            if (move.has("hide_at_end") && move.get("hide_at_end").getAsBoolean() && t >= 1.0D) continue;
            // Smoothstep easing. For example, t = 0.8 gives 0.64 × 1.4 = 0.896.
            double eased = t * t * (3.0D - 2.0D * t);

            // Positions are grid cells.
            JsonArray from = move.getAsJsonArray("from");
            JsonArray to = move.getAsJsonArray("to");
            double x = lerp(from, to, 0, eased);
            // 4e(1−e) peaks at 1 when e = 0.5, so "arc" is the extra height in blocks at the
            // midpoint of the move.
            double y = lerp(from, to, 1, eased) + CustomDisplays.number(move, "arc", 0.0D) * 4.0D * eased * (1.0D - eased);
            double z = lerp(from, to, 2, eased);

            pose.pushPose();
            try {
                // Center the item in its cell.
                pose.translate(x + 0.5D, y + 0.5D, z + 0.5D);
                // Moving items default to 0.6 scale.
                float scale = (float) CustomDisplays.number(move, "scale", 0.6D);
                pose.scale(scale, scale, scale);
                pose.rotate(Axis.YP.rotationDegrees((now % 3600L) / 10.0F));
                drawItem(pose, stack);
            } finally {
                pose.popPose();
            }
        }
    }

    /**
     * Reads one coordinate from each array and interpolates linearly. t = 0 gives from and t = 1
     * gives to.
     */
    private static double lerp(JsonArray from, JsonArray to, int axis, double t) {
        double a = from.get(axis).getAsDouble();
        double b = to.get(axis).getAsDouble();
        return a + (b - a) * t;
    }

    /*
     * Draws the 3D parts of JSON-described display scenes: animated effects (beams, fire blocks,
     * pulsing glow boxes, rising motes), wire paths with travelling motes, block entities for placed
     * blocks, and translucent fluid volumes. It also draws a 2D overlay for the current step of a
     * tour. Each JSON element is checked with shown(...) against the view's current step before it is
     * drawn. Geometry is handed to record(...) as a callback that submits vertices under the current
     * pose. Three caches on the viewer (block states, block entities and fluid sprites) persist across
     * frames, so each key is resolved or built once instead of every frame.
     */
    /** Draws custom 3D display scenes and their step tours. */

    /** Animated scene effects: beams, fire, glow boxes and rising particle motes. */
    private void effects(PoseStack pose, JsonObject scene, JsonArray steps, View view) {
        // Scenes without an "effects" array draw nothing here.
        if (!scene.has("effects")) return;
        // One timestamp per call keeps every effect in phase within a frame.
        long time = Util.getMillis();
        for (JsonElement element : scene.getAsJsonArray("effects")) {
            JsonObject effect = element.getAsJsonObject();
            if (!shown(effect, steps, view.step)) continue;
            String kind = CustomDisplays.string(effect, "kind", "");
            // Per-kind default tints apply only when "color" is absent. Unknown kinds, and fire,
            // fall to the default branch.
            int tint = color(effect, "color", switch (kind) {
                case "glow" -> -868018;
                case "smoke" -> Ui.DISPLAY_SMOKE;
                case "spark" -> Ui.DISPLAY_SPARK;
                case "beam" -> Ui.DISPLAY_BEAM;
                default -> Ui.DISPLAY_FIRE;
            });
            // Only the low 24 bits are used, so the alpha byte is ignored. For example, 0xFF336699
            // gives r=0.2, g=0.4 and b=0.6.
            float r = ((tint >> 16) & 255) / 255f;
            float g = ((tint >> 8) & 255) / 255f;
            float b = (tint & 255) / 255f;
            if (kind.equals("beam")) {
                JsonArray from = effect.getAsJsonArray("from");
                JsonArray to = effect.getAsJsonArray("to");
                // The sine swings between -1 and 1, so the beam alpha pulses between 0.3 and 1.0.
                float beat = 0.65f + 0.35f * (float) Math.sin(time / 110.0);
                // With the default "size" of 1.0, the outer lines sit 0.05 from the centreline.
                float width = (float) CustomDisplays.number(effect, "size", 1.0) * 0.05f;
                // Adding 0.5 moves block coordinates to block centres. "from" and "to" must be
                // three-element arrays, or the get calls throw.
                beam(pose, (float) from.get(0).getAsDouble() + 0.5f, (float) from.get(1).getAsDouble() + 0.5f, (float) from.get(2).getAsDouble() + 0.5f,
                        (float) to.get(0).getAsDouble() + 0.5f, (float) to.get(1).getAsDouble() + 0.5f, (float) to.get(2).getAsDouble() + 0.5f, width, r, g, b, beat);
                continue;
            }
            // Every non-beam effect needs a three-element "pos" array.
            JsonArray pos = effect.getAsJsonArray("pos");
            double x = pos.get(0).getAsDouble(), y = pos.get(1).getAsDouble(), z = pos.get(2).getAsDouble();
            double size = CustomDisplays.number(effect, "size", 1.0);
            if (kind.equals("fire") || kind.equals("soul_fire")) {
                // the game's own fire block
                BlockState state = blockStates.computeIfAbsent(kind.equals("fire") ? "minecraft:fire" : "minecraft:soul_fire",
                        this::blockState);
                // The pop sits in finally, so a throwing drawBlock still leaves the pose stack
                // balanced for later effects.
                pose.pushPose();
                try {
                    pose.translate(x, y, z);
                    drawBlock(pose, state, 1f);
                } finally {
                    pose.popPose();
                }
                continue;
            }
            if (kind.equals("glow")) {
                // Alpha (0.05 to 0.85) and padding (0.01 to 0.07) share one sine, so the box
                // swells as it brightens. One cycle takes about 1.26 seconds.
                float alpha = 0.45f + 0.4f * (float) Math.sin(time / 200.0);
                double pad = 0.04 + 0.03 * Math.sin(time / 200.0);
                // The box spans pos to pos+size on each axis, grown by pad on every side.
                lineBox(pose, x - pad, y - pad, z - pad, x + size + pad, y + size + pad, z + size + pad, r, g, b, alpha);
                continue;
            }
            // particles rising over time: a few cube motes, fading as they climb
            int count = (int) CustomDisplays.number(effect, "count", 6);
            double speed = kind.equals("smoke") ? 0.45 : kind.equals("spark") ? 1.4 : 0.8;
            for (int i = 0; i < count; i++) {
                // Phase is each mote's 0..1 progress through its climb, and the i/count term
                // spaces the motes evenly. For example, with count 4, speed 0.8 and time 1500 ms,
                // mote 0 has phase 1.2%1=0.2 and mote 1 has (1.2+0.25)%1=0.45.
                double phase = ((time / 1000.0) * speed + i / (double) count) % 1.0;
                // Only sparks add phase to the angle, so sparks swirl while smoke and other motes
                // rise along fixed bearings.
                double angle = i * 2.399 + (kind.equals("spark") ? phase * 3 : 0);
                // Spark radius grows from 0 to 0.6, smoke from 0.25 to 0.5, and other kinds from
                // 0.25 to 0.3. All radii are scaled by size.
                double radius = (kind.equals("spark") ? phase * 0.6 : 0.25 + phase * (kind.equals("smoke") ? 0.25 : 0.05)) * size;
                double px = x + 0.5 + Math.cos(angle) * radius, pz = z + 0.5 + Math.sin(angle) * radius;
                // Sparks climb 0.6·size above a base 0.2 over the block origin, and other kinds
                // climb 1.3·size.
                double py = y + 0.2 + phase * (kind.equals("spark") ? 0.6 : 1.3) * size;
                // Smoke half-width grows from 0.07 to 0.13 as it rises, while other motes stay at
                // 0.04, before scaling by size.
                double grow = kind.equals("smoke") ? 0.07 + phase * 0.06 : 0.04;
                grow *= size;
                // Alpha 1-phase fades each mote out near the top. It reappears at full strength at
                // the bottom when phase wraps back to 0.
                lineBox(pose, px - grow, py - grow, pz - grow, px + grow, py + grow, pz + grow, r, g, b, (float) (1 - phase));
            }
        }
    }

    /** A thick beam drawn as 5 parallel lines around the centreline. */
    private void beam(PoseStack pose, float x1, float y1, float z1, float x2, float y2, float z2, float off, float r, float g, float b, float alpha) {
        // The direction is normalised below, so a near-zero length would divide by almost nothing.
        // Such beams are skipped.
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.001f) return;
        dx /= len; dy /= len; dz /= len;
        // perpendicular basis (side, up) around the beam direction
        Vector3f side = Math.abs(dy) < 0.9f ? new Vector3f(0, 1, 0).cross(dx, dy, dz).normalize()
                : new Vector3f(1, 0, 0).cross(dx, dy, dz).normalize();
        // Side was crossed with world up, unless |dy| is at least 0.9, where world X is used so
        // the cross product does not collapse. Up then completes a frame perpendicular to the
        // beam.
        Vector3f up = new Vector3f(dx, dy, dz).cross(side).normalize();
        // These are the centre offset plus ±side and ±up, each scaled by off.
        float[][] offsets = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // RGB is packed once here, and each line gets its own alpha byte in the loop.
        int rgb = Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
        record(pose, (p, c, cs) -> c.submitCustomGeometry(p, RenderTypes.lines(), (pl, buf) -> {
            for (float[] o : offsets) {
                float ox = (side.x * o[0] + up.x * o[1]) * off, oy = (side.y * o[0] + up.y * o[1]) * off, oz = (side.z * o[0] + up.z * o[1]) * off;
                // The centre line keeps the full alpha, and the four outer lines get 60% of it.
                float a = (o[0] == 0 && o[1] == 0) ? alpha : alpha * 0.6f;
                segment3d(buf, pl, x1 + ox, y1 + oy, z1 + oz, x2 + ox, y2 + oy, z2 + oz, Math.round(a * 255) << 24 | rgb);
            }
        }));
    }

    /** Wires along 3D polylines, with motes travelling along them unless flow is off. */
    private void paths(PoseStack pose, JsonObject scene, JsonArray steps, View view) {
        // Scenes without a "paths" array draw no wires.
        if (!scene.has("paths")) return;
        long time = Util.getMillis();
        for (JsonElement element : scene.getAsJsonArray("paths")) {
            JsonObject path = element.getAsJsonObject();
            if (!shown(path, steps, view.step)) continue;
            // The default kind "cable" has no case of its own, so it takes the default tint.
            String kind = CustomDisplays.string(path, "kind", "cable");
            int tint = color(path, "color", switch (kind) {
                case "pipe" -> Ui.DISPLAY_PIPE;
                case "item" -> Ui.DISPLAY_ITEM_LINE;
                case "fluid" -> Ui.DISPLAY_WATER;
                case "data" -> Ui.DISPLAY_DATA;
                case "redstone" -> Ui.DISPLAY_REDSTONE;
                case "beam" -> Ui.DISPLAY_BEAM;
                default -> -868018;
            });
            float r = ((tint >> 16) & 255) / 255f;
            float g = ((tint >> 8) & 255) / 255f;
            float b = (tint & 255) / 255f;
            JsonArray points = path.getAsJsonArray("points");
            // The default "offset" of 0.5 centres wires in their blocks, matching the fixed +0.5
            // used by beam effects.
            float offset = (float) CustomDisplays.number(path, "offset", 0.5);
            // Total is the polyline length. The same offset is added to both ends, so it equals
            // the length of the raw points.
            double total = 0;
            // With fewer than two points, no segment is drawn and total stays 0, so no motes
            // follow.
            for (int i = 0; i + 1 < points.size(); i++) {
                JsonArray a = points.get(i).getAsJsonArray(), next = points.get(i + 1).getAsJsonArray();
                // every wire is solid; kinds differ by width and color
                float width = kind.equals("pipe") ? 0.06f : 0.025f;
                float x1 = (float) a.get(0).getAsDouble() + offset, y1 = (float) a.get(1).getAsDouble() + offset, z1 = (float) a.get(2).getAsDouble() + offset;
                float x2 = (float) next.get(0).getAsDouble() + offset, y2 = (float) next.get(1).getAsDouble() + offset, z2 = (float) next.get(2).getAsDouble() + offset;
                beam(pose, x1, y1, z1, x2, y2, z2, width, r, g, b, 0.9f);
                total += Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
            }
            // Only an explicit "flow": false stops motes. A missing key keeps them.
            if (path.has("flow") && !path.get("flow").getAsBoolean()) continue;  // option: pure colored wire
            if (total <= 0) continue;
            // motes one unit apart, travelling along the whole polyline
            double speed = CustomDisplays.number(path, "speed", 1.5);
            // t in [0,1) is how far along the first mote is, with speed in units per second. For
            // example, speed 1.5 at 2200 ms gives 3.3%1=0.3, so motes sit at 0.3, 1.3, 2.3 and so
            // on until total.
            double t = (time / 1000.0) * speed % 1.0;
            // Each mark walks the segments again from the start, so the cost grows with motes
            // times segments.
            for (double mark = t; mark < total; mark += 1.0) {
                double d = mark;
                for (int i = 0; i + 1 < points.size(); i++) {
                    JsonArray a = points.get(i).getAsJsonArray(), next = points.get(i + 1).getAsJsonArray();
                    double sx = next.get(0).getAsDouble() - a.get(0).getAsDouble(), sy = next.get(1).getAsDouble() - a.get(1).getAsDouble(), sz = next.get(2).getAsDouble() - a.get(2).getAsDouble();
                    double seg = Math.sqrt(sx * sx + sy * sy + sz * sz);
                    // Whole segments are subtracted until the distance falls inside one. Because
                    // the test is strict, a mark exactly at a joint lands at the end of the
                    // earlier segment.
                    if (d > seg) {
                        d -= seg;
                        continue;
                    }
                    // A zero-length segment places the mote at its start instead of dividing by
                    // zero.
                    double f = seg == 0 ? 0 : d / seg;
                    double mx = a.get(0).getAsDouble() + offset + sx * f, my = a.get(1).getAsDouble() + offset + sy * f, mz = a.get(2).getAsDouble() + offset + sz * f;
                    // Motes are brightened by 0.3 per channel, capped at 1, so they stand out
                    // against their own wire.
                    lineBox(pose, mx - 0.07, my - 0.07, mz - 0.07, mx + 0.07, my + 0.07, mz + 0.07, Math.min(1f, r + 0.3f), Math.min(1f, g + 0.3f), Math.min(1f, b + 0.3f), 1f);
                    break;
                }
            }
        }
    }

    /** The overlay over a guided tour's camera: an optional image for the current step,
        its conditions, and an optional progress bar filling over the step's time. */
    private void stepOverlay(ThemedGraphics g, JsonObject step, View view, JsonObject scene, int x, int y, int w, int viewH, float ox, float oy, float scale) {
        // cy is the top of the next overlay element, starting 4 px below the top of the view.
        int cy = y + 4;
        if (step.has("image")) {
            JsonObject image = step.getAsJsonObject("image");
            // An image defaults to 48×48 when "width" or "height" is missing.
            int iw = n(image, "width", 48), ih = n(image, "height", 48);
            try {
                g.pose().pushPose();
                g.pose().translate(0, 0, 350);  // over the 3D scene
                // A background frame one pixel wider than the image on each side.
                g.fill(x + 3, cy - 1, x + 5 + iw, cy + ih + 1, Ui.BACKGROUND);
                // The source region defaults to the drawn size at (u, v), on a 256×256 texture. A
                // malformed texture id throws from Identifier.parse and is swallowed below.
                g.blit(Identifier.parse(CustomDisplays.string(image, "texture", "")), x + 4, cy, iw, ih,
                        n(image, "u", 0), n(image, "v", 0), n(image, "source_width", iw), n(image, "source_height", ih),
                        n(image, "texture_width", 256), n(image, "texture_height", 256));
            } catch (RuntimeException ignored) {  // a bad texture draws nothing
            } finally {
                g.pose().popPose();
            }
            // cy advances even when the blit failed, so the elements below keep their place.
            cy += ih + 4;
        }
        // A step's own conditions replace the scene's. With neither, no chips are drawn.
        JsonArray conditions = step.has("conditions") ? step.getAsJsonArray("conditions")
                : scene.has("conditions") ? scene.getAsJsonArray("conditions") : null;
        if (conditions != null) {
            // raised above the 3D scene
            g.pose().pushPose();
            g.pose().translate(0, 0, 350);
            try {
                // chips returns the height it used, and cy moves past it with a 2 px gap.
                cy += chips(g, conditions, x + 4, cy, w - 8, ox, oy, scale) + 2;
            } finally {
                g.pose().popPose();
            }
        }
        if (step.has("progress")) {
            JsonObject bar = step.getAsJsonObject("progress");
            // The duration comes from the bar's "seconds", then the step's "time", then the
            // scene's "step_time", then 2.5.
            double seconds = CustomDisplays.number(bar, "seconds", CustomDisplays.number(step, "time", CustomDisplays.number(scene, "step_time", 2.5)));
            // The fill fraction is clamped at 1 once the step has run its time. For example, 1000
            // ms into a 2.5 s step gives 0.4, so 40% of the bar is filled.
            double filled = Math.min(1.0, (Util.getMillis() - view.stepChangedAt) / (seconds * 1000.0));
            // The bar is pinned 9 px above the bottom of the view, 5 px tall and inset 4 px on
            // each side.
            int barY = y + viewH - 9, barW = w - 8;
            // raised above the scene like the chips
            g.pose().pushPose();
            g.pose().translate(0, 0, 350);
            try {
                if (bar.has("label")) {
                    // The label sits 10 px above the bar, trimmed to the bar's width.
                    g.drawString(font(), screen.trimToWidth(text(CustomDisplays.string(bar, "label", "")), barW), x + 4, barY - 10, Ui.TEXT_STRONG, true);
                }
                g.fill(x + 4, barY, x + 4 + barW, barY + 5, Ui.SURFACE);
                g.fill(x + 4, barY, x + 4 + (int) (barW * filled), barY + 5, color(bar, "color", Ui.ACCENT));
                outline(g, x + 4, barY, barW, 5, Ui.LINE);
            } finally {
                g.pose().popPose();
            }
        }
    }

    /** Per-step indices of the blocks drawn by their block entity, computed once per step. */
    private int[] entityIndices(SceneInfo info, int step, String[] keys, String sceneId) {
        // The result is computed once per step, and as a side effect the same flags are stored in
        // info.entityFlags. keys must have at least as many entries as info.list.
        return info.entityIndices.computeIfAbsent(step, s -> {
            boolean[] flags = new boolean[info.list.size()];
            int n = 0;
            for (int i = 0; i < flags.length; i++) {
                BlockState state = blockStates.computeIfAbsent(keys[i], this::blockState);
                // Air, unresolvable states, ghosts and blocks whose entity cannot be rendered are
                // all excluded.
                flags[i] = state != null && !state.isAir() && drawnByEntity(sceneId, state, keys[i], info.list.get(i));
                if (flags[i]) n++;
            }
            info.entityFlags.put(step, flags);
            // A second pass packs the set flags into a compact array. For example, flags [F,T,F,T]
            // become [1,3].
            int[] out = new int[n];
            int o = 0;
            for (int i = 0; i < flags.length; i++) if (flags[i]) out[o++] = i;
            return out;
        });
    }

    /** Sets the bits of the block indices named by the given ids; unknown ids match nothing. */
    private static void markIndices(BitSet target, SceneInfo info, Set<String> ids) {
        // Ids missing from indexOf are skipped, so the bits set may be fewer than the ids given.
        for (String id : ids) {
            Integer index = info.indexOf.get(id);
            if (index != null) target.set(index);
        }
    }

    /** The block entity to draw for a placed block that has one, cached by key and state
        so it carries across frames; empty when there is no level, no block entity, or no
        renderer. `nbt` seeds the block entity's data. */
    private Optional<BlockEntity> blockEntity(String sceneId, BlockState state, String stateKey, SceneBlock placement) {
        ClientLevel level = Minecraft.getInstance().level;
        // The pattern binding supplies entityBlock to the factory below, and any block that is not
        // an EntityBlock yields empty.
        if (level == null || !state.hasBlockEntity() || !(state.getBlock() instanceof EntityBlock entityBlock)) return Optional.empty();
        // Clearing drops every cached entity at once. Entries are rebuilt lazily, so any state
        // they held is lost.
        if (blockEntities.size() > 1024) blockEntities.clear();  // bounds growth for long sessions
        // The cache key uses the sceneId passed in by the caller, so instances are shared only
        // between calls that pass the same id.
        return blockEntities.computeIfAbsent(sceneId + "|" + stateKey, k -> {
            try {
                // BlockPos.containing floors the placement coordinates to a whole block.
                BlockPos at = BlockPos.containing(placement.x(), placement.y(), placement.z());
                BlockEntity created = entityBlock.newBlockEntity(at, state);
                // The level is attached before any data is loaded into the new entity.
                if (created != null) created.setLevel(level);
                // "nbt" is read as a string and parsed as a compound tag. Parse errors throw
                // CommandSyntaxException, which is caught below.
                if (created != null && placement.json().has("nbt")) {
                    created.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                            level.registryAccess(), TagParser.parseCompoundFully(placement.json().get("nbt").getAsString())));
                }
                // no renderer: nothing to draw
                if (created != null && Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(created) == null) {
                    return Optional.empty();
                }
                return Optional.ofNullable(created);
            } catch (RuntimeException | CommandSyntaxException e) {
                return Optional.empty();  // failures are cached as empty too
            }
        });
    }

    /** Whether this placed block has a block entity that can be rendered for it (cached). */
    private boolean drawnByEntity(String sceneId, BlockState state, String stateKey, SceneBlock placement) {
        // Ghost placements never take the block-entity path, and the short-circuit avoids creating
        // an entity for them.
        return !placement.ghost()
                && state.hasBlockEntity() && blockEntity(sceneId + "/" + placement.id(), state, stateKey, placement).isPresent();
    }

    /** Draw one placed block through its cached block entity (see {@link #blockEntity}). */
    private void sceneBlockEntity(PoseStack pose, String sceneId, BlockState state, String stateKey, SceneBlock placement) {
        // This is the same cache lookup as in drawnByEntity, but keyed by the sceneId given here.
        Optional<BlockEntity> entity = blockEntity(sceneId, state, stateKey, placement);
        if (entity.isEmpty()) return;
        try {
            BlockEntityRenderDispatcher dispatcher = Minecraft.getInstance().getBlockEntityRenderDispatcher();
            BlockEntityRenderer renderer = dispatcher.getRenderer(entity.get());
            if (renderer == null) return;
            // A fresh render state is built each frame, filled from the entity with partial tick 1
            // and a camera at the block's centre.
            BlockEntityRenderState renderState = renderer.createRenderState();
            renderer.extractRenderState(entity.get(), renderState, 1f, Vec3.atCenterOf(entity.get().getBlockPos()), null);
            renderState.lightCoords = FULL_BRIGHT;  // full brightness
            record(pose, (pl, buf, cs) -> dispatcher.submit(renderState, pl, buf, cs));
        } catch (RuntimeException e) {
            // A render failure replaces the cache entry with empty, so later frames skip this
            // block without retrying.
            blockEntities.put(sceneId + "|" + stateKey, Optional.empty());
        }
    }

    /** A block's fluid drawn as a tinted translucent box up to the fluid's height. */
    private void fluidVolume(PoseStack pose, BlockState state, float alpha) {
        FluidState fluid = state.getFluidState();
        String id = BuiltInRegistries.FLUID.getKey(fluid.getType()).toString();
        TextureAtlasSprite sprite = fluidSprite(id);
        // Unknown, empty or untextured fluids draw nothing.
        if (sprite == null) return;
        int tint = fluidTint(id);
        float r = ((tint >> 16) & 255) / 255f;
        float g = ((tint >> 8) & 255) / 255f;
        float b = (tint & 255) / 255f;
        // A source fills 0.875 of the block, and flowing fluid fills amount/9 with a floor of
        // 0.125. For example, amount 4 gives about 0.444, and amount 1 is raised from 0.111 to
        // 0.125.
        float top = fluid.isSource() ? 0.875f : Math.max(0.125f, fluid.getAmount() / 9f);
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        // For example, top 0.875 starts the side faces at 12.5% down the sprite, so only the
        // filled height of texture is shown.
        float vs = sprite.getV(1f - top);  // the sides show only the filled part of the texture
        // Base opacity is 0.85, scaled by the caller's alpha.
        float a = 0.85f * alpha;
        record(pose, (p, c, cs) -> c.submitCustomGeometry(p, RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS), (pl, buf) -> {
            // The faces are drawn in this order: top at the fluid height facing up, bottom, then
            // the -z, +z, -x and +x sides. Each face's corner order matches its outward normal.
            quad(buf, pl, 0f, top, 0f, 0f, top, 1f, 1f, top, 1f, 1f, top, 0f, u0, v0, u1, v1, 0f, 1f, 0f, r, g, b, a);
            quad(buf, pl, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f, 0f, 0f, 1f, u0, v0, u1, v1, 0f, -1f, 0f, r, g, b, a);
            quad(buf, pl, 0f, 0f, 0f, 0f, top, 0f, 1f, top, 0f, 1f, 0f, 0f, u0, vs, u1, v1, 0f, 0f, -1f, r, g, b, a);
            quad(buf, pl, 1f, 0f, 1f, 1f, top, 1f, 0f, top, 1f, 0f, 0f, 1f, u0, vs, u1, v1, 0f, 0f, 1f, r, g, b, a);
            quad(buf, pl, 0f, 0f, 1f, 0f, top, 1f, 0f, top, 0f, 0f, 0f, 0f, u0, vs, u1, v1, -1f, 0f, 0f, r, g, b, a);
            quad(buf, pl, 1f, 0f, 0f, 1f, top, 0f, 1f, top, 1f, 1f, 0f, 1f, u0, vs, u1, v1, 1f, 0f, 0f, r, g, b, a);
        }));
    }

    /** One textured face from four corners, sharing a normal and color. */
    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3, float u0, float v0, float u1, float v1,
            float nx, float ny, float nz, float r, float g, float b, float a) {
        // Corners map to uv (u0,v1), (u0,v0), (u1,v0), (u1,v1), so corner 0 takes the v1 edge and
        // corner 1 the v0 edge.
        vertex(buffer, pose, x0, y0, z0, u0, v1, nx, ny, nz, r, g, b, a);
        vertex(buffer, pose, x1, y1, z1, u0, v0, nx, ny, nz, r, g, b, a);
        vertex(buffer, pose, x2, y2, z2, u1, v0, nx, ny, nz, r, g, b, a);
        vertex(buffer, pose, x3, y3, z3, u1, v1, nx, ny, nz, r, g, b, a);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z, float u, float v,
            float nx, float ny, float nz, float r, float g, float b, float a) {
        // Every vertex gets full brightness and no overlay, and the normal is transformed by the
        // pose.
        buffer.addVertex(pose, x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(pose, nx, ny, nz);
    }

    /** The still sprite of a fluid by id, cached; null for unknown, empty or missing-texture fluids. */
    private TextureAtlasSprite fluidSprite(String fluidId) {
        // Misses are stored as empty Optionals, so a failed lookup runs once and then returns null
        // from the cache.
        return fluidSprites.computeIfAbsent(fluidId, id -> {
            try {
                // Identifier.parse throws on a malformed id. That is caught below, and the id is
                // cached as empty.
                return BuiltInRegistries.FLUID.getOptional(Identifier.parse(id))
                        .filter(fluid -> !fluid.defaultFluidState().isEmpty())
                        .map(fluid -> Minecraft.getInstance().getModelManager().getFluidStateModelSet()
                                .get(fluid.defaultFluidState()).stillMaterial().sprite())
                        .filter(sprite -> !sprite.contents().name().getPath().equals("missingno"));
            } catch (RuntimeException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    /*
     * Draws a modal overlay for custom displays and handles the mouse and keyboard input aimed at it.
     * The overlay shows a picker, a paged chooser, or one expanded display with an optional hero scene
     * above a scaled document. Each overlay render clears and refills the hits, scenes and scrolls
     * lists with the regions it just drew, and click, scroll and key look those lists up, so input
     * acts only on what the last render showed. The overlay stays open while pickerKey, chooser or
     * expanded is set, and closing clears them in that order. A scene drag runs click, then drag, then
     * release, which share dragging, lastX and lastY.
     */

    /**
     * Returns -1 for every id except the two water ids, which share one fixed tint.
     */
    private static int fluidTint(String id) {
        return !id.equals("minecraft:water") && !id.equals("minecraft:flowing_water") ? Ui.WORLD_NEUTRAL_TINT : Ui.WORLD_WATER_TINT;
    }
    /**
     * Casts a ray from the mouse into the scene and reports the nearest fully visible, non-air
     * block as a tooltip and hovered block, but only while the mouse is inside the given
     * rectangle.
     */
    private void pickBlock(Matrix4f pose, SceneInfo scene, String[] ids, View view, float left, float top, float width, float height) {
        if (!hovered(left, top, width, height)) return;
        Matrix4f inverse = new Matrix4f(pose).invert();
        // The session mouse is in UI units from the desktop centre, so it is scaled and offset to
        // screen pixels before unprojection.
        float centerX = screen.width / 2f + screen.session.mouseX * screen.uiScale();
        float centerY = screen.height / 2f + screen.session.mouseY * screen.uiScale();
        // Unprojecting two depths through the inverse pose gives a ray in block coordinates, with
        // t = 0 at near and t = 1 at far.
        Vector3f near = inverse.transformPosition(new Vector3f(centerX, centerY, 10000));
        Vector3f far = inverse.transformPosition(new Vector3f(centerX, centerY, -10000));
        double ox = near.x;
        double oy = near.y;
        double oz = near.z;
        double dx = far.x - near.x;
        double dy = far.y - near.y;
        double dz = far.z - near.z;
        // A zero component gives an infinite inverse rather than an exception, so rays parallel to
        // an axis still pass through the slab test.
        double ix = 1 / dx;
        double iy = 1 / dy;
        double iz = 1 / dz;
        double nearestDistance = Double.MAX_VALUE;
        SceneBlock selected = null;
        BlockState selectedState = null;
        // Slab test of the mouse ray against each block's unit box; the nearest visible hit wins.
        for (int index = 0; index < scene.list.size(); index++) {
            SceneBlock block = scene.list.get(index);
            double minimum;
            double maximum;
            double t1 = (block.x - ox) * ix;
            double t2 = (block.x + 1 - ox) * ix;
            minimum = Math.min(t1, t2);
            maximum = Math.max(t1, t2);
            t1 = (block.y - oy) * iy;
            t2 = (block.y + 1 - oy) * iy;
            minimum = Math.max(minimum, Math.min(t1, t2));
            maximum = Math.min(maximum, Math.max(t1, t2));
            t1 = (block.z - oz) * iz;
            t2 = (block.z + 1 - oz) * iz;
            minimum = Math.max(minimum, Math.min(t1, t2));
            maximum = Math.min(maximum, Math.max(t1, t2));
            // Skipped when the ray exits before max(0, entry), when the entry is no nearer than
            // the best hit, or when the entry lies past the far point. For example, ox = -2 and dx
            // = 10 give entry 0.2 and exit 0.3 for a block at x = 0.
            if (maximum < Math.max(0, minimum) || minimum >= nearestDistance || minimum > 1) continue;
            // Blocks that are dimmed for context (2) or hidden (0) cannot be picked.
            if (visibility(block, view.layer, view.mode, view.activeBlocks) != 1) continue;
            // ids runs parallel to scene.list, so the same index names this block's state string.
            BlockState state = blockStates.computeIfAbsent(ids[index], this::blockState);
            if (state == null || state.isAir()) continue;
            nearestDistance = minimum;
            selected = block;
            selectedState = state;
        }
        if (selected != null) {
            // Coordinates are cast to int, which truncates toward zero.
            tooltip = selectedState.getBlock().getName().getString() + "\n" + (int) selected.x + ", " + (int) selected.y + ", " + (int) selected.z;
            hoveredBlock = selected.id;
            // Decorative blocks still get a tooltip but are not reported as a hovered item.
            if (!flag(selected.json, "decorative")) screen.noteHovered(new ItemStack(selectedState.getBlock().asItem()));
        }
    }
    /**
     * Returns 0 for hidden, 1 for shown and 2 for context-dimmed. An anchor of Integer.MIN_VALUE
     * means no layer is chosen. With anchor 3, "through" shows layers up to 3, "context" dims
     * every layer except 3, and any other mode shows only layer 3.
     */
    private static int visibility(SceneBlock block, int anchor, String mode, Set<String> active) {
        if (!active.contains(block.id)) return 0;
        if (anchor == Integer.MIN_VALUE || mode.equals("all")) return 1;
        return switch (mode) {
            case "through" -> block.layer <= anchor ? 1 : 0;
            case "context" -> block.layer == anchor ? 1 : 2;
            default -> block.layer == anchor ? 1 : 0;
        };
    }
    /**
     * Any parse exception falls back to the barrier default state, so callers never get null from
     * this method.
     */
    private BlockState blockState(String id) {
        try {
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, id, false).blockState();
        } catch (Exception exception) {
            return Blocks.BARRIER.defaultBlockState();
        }
    }
    /**
     * Draws only while the overlay is modal; the focus outline and tooltip afterwards are drawn in
     * every case.
     */
    void renderOverlay(ThemedGraphics g) {
        if (expanded != null || !chooser.isEmpty() || pickerKey != null) {
            tooltip = "";
            screen.beginLayer(g);
            // Old regions must go before redrawing, or clicks would reach controls from the
            // previous render.
            hits.clear(); scenes.clear(); scrolls.clear();
            overlay = true;
            // Depth 500 puts the overlay above the desktop; the focus outline uses 600 and the
            // tooltip 700, so they sit above it.
            g.pose().pushPose(); g.pose().translate(0, 0, 500);
            // Coordinates are relative to the desktop centre, and the panel is inset 12 on each
            // side, 25 at the top and 15 at the bottom.
            int x = -screen.desktopWidth() / 2 + 12, y = -screen.desktopHeight() / 2 + 25;
            int width = screen.desktopWidth() - 24, height = screen.desktopHeight() - 40;
            clipLeft = x; clipRight = x + width; clipTop = y; clipBottom = y + height;
            try {
                panel(g, x, y, width, height);
                // Close dismisses only the innermost layer: picker first, then chooser, then the
                // expanded display.
                button(g, x + width - 47, y + 3, 42, label("close"), () -> { if (pickerKey != null) { pickerKey = null; pickerDocument = null; } else if (!chooser.isEmpty()) chooser = List.of(); else expanded = null; focusIndex = -1; });
                if (pickerKey != null) {
                    renderPicker(g, x, y, width, height);
                } else if (!chooser.isEmpty()) {
                    g.drawString(font(), label("choose"), x + 7, y + 7, Ui.TEXT_STRONG, false);
                    // Rows are 13 high below a 34-pixel header and 13-pixel footer; a height of
                    // 200 gives 153 / 13 = 11 rows, and never fewer than 1.
                    int rows = Math.max(1, (height - 34 - 13) / 13);
                    // Clamps the offset to [0, size - rows] so the last page is always full.
                    chooserOffset = Math.max(0, Math.min(chooserOffset, Math.max(0, chooser.size() - rows)));
                    for (int i = 0; i < Math.min(chooser.size() - chooserOffset, rows); i++) {
                        Choice choice = chooser.get(i + chooserOffset);
                        // A choice with no target is labelled with its entry's archive title.
                        String target = choice.target == null ? ComputerGuideData.archiveTitle(choice.entry).getString() : DisplayArchiveIndex.label(choice.target);
                        button(g, x + 8, y + 26 + i * 13, width - 16, target, () -> openChoice(choice));
                    }
                    if (chooser.size() > rows) {
                        // Paging moves by a whole page of rows, clamped at both ends.
                        button(g, x + 8, y + height - 16, 45, label("previous"), () -> chooserOffset = Math.max(0, chooserOffset - rows));
                        button(g, x + 57, y + height - 16, 45, label("next"), () -> chooserOffset = Math.min(Math.max(0, chooser.size() - rows), chooserOffset + rows));
                    }
                } else {
                    JsonObject definition = definitions.computeIfAbsent(expanded, CustomDisplays::get);
                    if (definition != null) {
                        JsonObject original = definition;
                        definition = prepare(definition, expandedKey, width - 12, presentation.equals("auto") ? "expanded" : presentation);
                        g.drawString(font(), screen.trimToWidth(text(CustomDisplays.string(definition, "title", expanded)), width - 65), x + 7, y + 7, Ui.TEXT_STRONG, false);
                        variants(g, original, expandedKey, x, y + 17, width);
                        // The content starts 10 pixels lower when the display has a variants row.
                        int content = y + (original.has("variants") ? 34 : 24);
                        Hero hero = hero(definition);
                        JsonObject detail = hero == null ? definition : hero.rest;
                        int heroHeight = hero == null ? 0 : heroHeight(hero.scene, width - 12, (int) ((y + height - content) / 0.85));
                        boolean hasDetail = detail.has("elements") && !detail.getAsJsonArray("elements").isEmpty();
                        // The document scale is the smaller of max(1.5, maximum_scale) and the
                        // width that fits. At width 500 with the defaults, 488 / 320 = 1.525
                        // against 1.5 gives 1.5, and the inset is (488 - 480) / 2 = 4.
                        float documentScale = Math.min(Math.max(1.5f, (float) CustomDisplays.number(detail, "maximum_scale", 1)), (float) (width - 12) / (float) CustomDisplays.number(detail, "width", 320));
                        int inset = (int) Math.max(0, (width - 12 - CustomDisplays.number(detail, "width", 320) * documentScale) / 2);
                        View expandedView = view(expandedKey, original);
                        int total = heroHeight + (hasDetail ? (int) (effectiveHeight(detail) * documentScale) + 4 : 0);
                        // Scroll range is the content height minus the visible height; clamping
                        // the offset keeps it valid if the content shrinks.
                        int maximum = Math.max(0, total - (y + height - content - 5));
                        expandedView.scrollOffset = Math.min(expandedView.scrollOffset, maximum);
                        scrolls.add(new ScrollHit(x + 3, content, width - 6, y + height - content - 3, expandedView, maximum));
                        screen.enableComputerScissor(g, x + 3, content, x + width - 3, y + height - 3);
                        clipLeft = x + 3; clipRight = x + width - 3; clipTop = content; clipBottom = y + height - 3;
                        // Scrolling shifts the whole content upward by scrollOffset.
                        int originY = content - expandedView.scrollOffset;
                        if (hero != null) {
                            g.pose().pushPose(); g.pose().translate(x + 6, originY, 0);
                            // The hero scene is drawn before the scale is applied, so it fills the
                            // full content width.
                            try { scene(g, hero.scene, instanceKey + "/hero", 0, 0, width - 12, heroHeight, x + 6, originY, 1); }
                            finally { g.pose().popPose(); }
                            originY += heroHeight + 4;
                        }
                        g.pose().pushPose(); g.pose().translate(x + 6 + inset, originY, 0); g.pose().scale(documentScale, documentScale, 1);
                        // The finally block restores the pose and removes the scissor even if the
                        // document render throws.
                        try { if (hasDetail) renderDocument(g, detail, x + 6 + inset, originY, documentScale); } finally { g.pose().popPose(); g.disableScissor(); }
                    } else {
                        g.drawString(font(), screen.trimToWidth(label("missing", expanded), width - 16), x + 8, y + 28, Ui.ERROR, false);
                    }
                }
            } finally { g.pose().popPose(); }
        }
        // Focus is drawn only when the stored index fits the hits rebuilt on this render.
        if (focusIndex >= 0 && focusIndex < hits.size()) {
            Hit hit = hits.get(focusIndex);
            g.pose().pushPose(); g.pose().translate(0, 0, 600);
            try { outline(g, (int) hit.x, (int) hit.y, (int) hit.w, (int) hit.h, Ui.FOCUS); } finally { g.pose().popPose(); }
        }
        if (!tooltip.isBlank()) {
            String hint = screen.lookupHint();
            if (!hint.isEmpty()) tooltip = tooltip + '\n' + hint;
            g.pose().pushPose(); g.pose().translate(0, 0, 700);
            try {
                // Lines wrap at 180 pixels and are capped at what fits the desktop height in
                // 10-pixel rows.
                List<FormattedCharSequence> raw = font().split(Component.literal(tooltip), 180);
                List<FormattedCharSequence> lines = raw.subList(0, Math.min(raw.size(), (screen.desktopHeight() - 16) / 10));
                int width = lines.stream().mapToInt(font()::width).max().orElse(0) + 8, height = lines.size() * 10 + 6;
                // The tooltip sits at the mouse offset by (7, 12), clamped to stay 2 pixels inside
                // the desktop.
                int x = Math.max(-screen.desktopWidth() / 2 + 2, Math.min(screen.desktopWidth() / 2 - width - 2, screen.session.mouseX + 7));
                int y = Math.max(-screen.desktopHeight() / 2 + 2, Math.min(screen.desktopHeight() / 2 - height - 2, screen.session.mouseY + 12));
                panel(g, x, y, width, height);
                for (int i = 0; i < lines.size(); i++) g.drawString(font(), lines.get(i), x + 4, y + 4 + i * 10, Ui.TEXT, false);
            } finally { g.pose().popPose(); }
        }
    }
    /**
     * Only button 0 acts: it runs the topmost hit and focuses it, or else starts dragging the
     * topmost scene. Otherwise it returns modal(), so an open overlay swallows the click.
     */
    boolean click(double mouseX, double mouseY, int button) {
        searchFocus = null;
        if (button == 0) {
            for (int index = hits.size() - 1; index >= 0; index--) if (hits.get(index).inside(mouseX, mouseY)) { focusIndex = index; hits.get(index).action.run(); return true; }
            for (int index = scenes.size() - 1; index >= 0; index--) if (scenes.get(index).inside(mouseX, mouseY)) { dragging = scenes.get(index); dragging.view.dragDistance = 0; focus = dragging.key; lastX = mouseX; lastY = mouseY; return true; }
        }
        if (!modal()) focusIndex = -1;
        return modal();
    }
    boolean modal() { return expanded != null || !chooser.isEmpty() || pickerKey != null; }
    /**
     * Horizontal motion turns the yaw and vertical motion the pitch, with pitch clamped to [-90,
     * 90]; dragDistance adds up the absolute movement so release can tell a click from a drag.
     */
    boolean drag(double mouseX, double mouseY) { if (dragging == null) return false; dragging.view.cancelCamera(); dragging.view.yaw += (float) (mouseX - lastX); dragging.view.dragDistance += Math.abs(mouseX - lastX) + Math.abs(mouseY - lastY); dragging.view.pitch = Math.max(-90, Math.min(90, dragging.view.pitch + (float) (mouseY - lastY))); lastX = mouseX; lastY = mouseY; return true; }
    /**
     * A press that moved less than 3 units on a scene with a picked block counts as a click. It
     * selects that block, bumps selectionRevision, and highlights the contributors of the first
     * material that lists it. Block ids map to item ids, and unknown blocks map to "". dragging is
     * cleared in every case.
     */
    void release() { if (dragging != null && dragging.view.dragDistance < 3 && !dragging.picked.isBlank()) { List<DisplayFeatures.Material> filtered = DisplayFeatures.materials(dragging.scene, DisplayFeatures.selectedBlocks(dragging.scene, -1, false), id -> BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).map(block -> BuiltInRegistries.ITEM.getKey(block.asItem()).toString()).orElse("")); dragging.view.selectedBlock = dragging.picked; dragging.view.selectionRevision++; for (DisplayFeatures.Material material : filtered) if (material.contributors().contains(dragging.picked)) { dragging.view.highlighted = material.contributors(); break; } } dragging = null; }
    boolean scroll(double mouseX, double mouseY, double scrollDelta) {
        // Only the direction of the scroll counts, moving 3 rows per event; this method clamps
        // only the lower bound.
        if (pickerKey != null) { pickerOffset = Math.max(0, pickerOffset - (int) Math.signum(scrollDelta) * 3); return true; }
        // Clamped to size - 1 here; renderOverlay clamps it further to a full page.
        if (!chooser.isEmpty()) { chooserOffset = Math.max(0, Math.min(chooser.size() - 1, chooserOffset - (int) Math.signum(scrollDelta) * 3)); return true; }
        // Zoom applies to the focused scene, or to any scene while expanded, by 1.12 to the power
        // of the delta within [0.3, 4]; a delta of 1 takes zoom from 1 to 1.12.
        for (SceneHit hit : scenes) if (hit.inside(mouseX, mouseY) && (hit.key.equals(focus) || expanded != null)) { hit.view.zoom = Math.max(0.3f, Math.min(4, hit.view.zoom * (float) Math.pow(1.12, scrollDelta))); return true; }
        // The topmost scrollable region that has a range takes the scroll, moving by its step.
        for (int index = scrolls.size() - 1; index >= 0; index--) { ScrollHit hit = scrolls.get(index); if (hit.inside(mouseX, mouseY) && hit.maximum > 0) { hit.view.scrollOffset = Math.max(0, Math.min(hit.maximum, hit.view.scrollOffset - (int) Math.signum(scrollDelta) * hit.step)); return true; } }
        return modal();
    }
    boolean key(int keyCode) {
        if (pickerKey != null) {
            // In the picker, code 41 closes it and code 42 removes the last query character. Every
            // other code except 43, 40 and 44 is swallowed; those fall through to focus handling.
            if (keyCode == 41) { pickerKey = null; pickerDocument = null; focusIndex = -1; return true; }
            if (keyCode == 42 && !pickerQuery.isEmpty()) { pickerQuery = pickerQuery.substring(0, pickerQuery.length() - 1); pickerOffset = 0; return true; }
            if (keyCode != 43 && keyCode != 40 && keyCode != 44) return true;
        } else if (searchFocus != null) { if (keyCode == 41 || keyCode == 40) { searchFocus = null; return true; } if (keyCode == 42) { if (!searchFocus.query.isEmpty()) searchFocus.query = searchFocus.query.substring(0, searchFocus.query.length() - 1); return true; } return true; }
        boolean modal = modal();
        // Code 41 closes the chooser, else the expanded display, and otherwise clears focus and
        // returns false so the screen can handle it.
        if (keyCode == 41) { if (!chooser.isEmpty()) { chooser = List.of(); return true; } if (expanded != null) { expanded = null; focusIndex = -1; return true; } focusIndex = -1; focus = null; return false; }
        // Code 63 cycles focus at any time, and code 43 only while modal or already focused;
        // holding 225 or 229 reverses it. floorMod wraps, so index 0 stepping backward over 5 hits
        // becomes 4.
        if ((modal || focusIndex >= 0 || keyCode == 63) && (keyCode == 43 || keyCode == 63) && !hits.isEmpty()) { focusIndex = Math.floorMod(focusIndex + (KeyboardState.isDown(225) || KeyboardState.isDown(229) ? -1 : 1), hits.size()); return true; }
        if ((keyCode == 40 || keyCode == 44) && focusIndex >= 0 && focusIndex < hits.size()) { hits.get(focusIndex).action.run(); return true; }
        // Scene controls act only while the overlay is modal.
        if (modal && !scenes.isEmpty()) {
            SceneHit selected = scenes.stream().filter(hit -> hit.key.equals(focus)).findFirst().orElse(scenes.get(0));
            View view = selected.view;
            switch (keyCode) {
                case 9 -> { view.pitch = 0; view.yaw = 0; view.camera = 2; }
                // An unknown mode gives indexOf -1, so the cycle restarts at "all".
                case 16 -> { List<String> modes = List.of("all", "isolate", "through", "context"); view.mode = modes.get((modes.indexOf(view.mode) + 1) % modes.size()); }
                // Starting playback from step -1 moves to step 0 when the scene has steps.
                case 19 -> { view.playing = !view.playing; view.stepChangedAt = Util.getMillis(); if (view.playing && view.step < 0 && selected.scene.has("steps")) view.step = 0; }
                case 21 -> view.reset();
                case 22 -> { view.pitch = 0; view.yaw = 90; view.camera = 3; }
                case 23 -> { view.pitch = 90; view.yaw = 0; view.camera = 1; }
                case 45, 86 -> view.zoom = Math.max(0.3f, view.zoom / 1.15f);
                case 46, 87 -> view.zoom = Math.min(4, view.zoom * 1.15f);
                // Steps cycle over -1 to size - 1. With 3 steps, stepping forward from 2 gives
                // floorMod(4, 4) - 1 = -1, and stepping back from -1 gives floorMod(-1, 4) - 1 =
                // 2.
                case 47, 48 -> { if (selected.scene.has("steps")) { view.playing = false; int size = selected.scene.getAsJsonArray("steps").size(); view.step = Math.floorMod(view.step + 1 + (keyCode == 48 ? 1 : -1), size + 1) - 1; } }
                case 74 -> view.zoom = view.initialZoom;
                // Layers are Integer.MIN_VALUE plus the floored y of each block, sorted. An
                // unknown current layer restarts at MIN_VALUE, and "all" switches to "isolate" so
                // that a layer choice has a visible effect.
                case 75, 78 -> { SortedSet<Integer> levels = new TreeSet<>(); levels.add(Integer.MIN_VALUE); if (selected.scene.has("blocks")) for (JsonElement element : selected.scene.getAsJsonArray("blocks")) levels.add((int) Math.floor(element.getAsJsonObject().getAsJsonArray("pos").get(1).getAsDouble())); List<Integer> values = new ArrayList<>(levels); view.layer = values.get(Math.floorMod(values.indexOf(view.layer) + (keyCode == 75 ? 1 : -1), values.size())); if (view.mode.equals("all")) view.mode = "isolate"; }
                case 79 -> view.yaw += 10;
                case 80 -> view.yaw -= 10;
                case 81 -> view.pitch = Math.max(-90, view.pitch - 10);
                case 82 -> view.pitch = Math.min(90, view.pitch + 10);
                default -> { }
            }
        }
        // Returns the modal state from before the key, so a key that closes the overlay is still
        // reported as handled.
        return modal;
    }
    /**
     * Opens the first available entry whose id matches "archive". Without "archive", a "task"
     * closes the expanded display and opens that task instead.
     */
    private void navigate(JsonObject entry) { if (authorMode) return; if (entry.has("archive")) available().stream().filter(candidate -> candidate.id().toString().equals(entry.get("archive").getAsString())).findFirst().ifPresent(this::openEntry); else if (entry.has("task")) { expanded = null; screen.tasks.openDisplayTask(entry.get("task").getAsString()); } }
    private List<ComputerGuideData.Entry> available() { if (availableThisFrame == null) availableThisFrame = ComputerGuideData.entriesFor(screen.workspaceDiskIds(), ComputerArchiveUnlockClientState.get()); return availableThisFrame; }

    /*
     * Draws guide display documents described as JSON and keeps the state that lets them respond to
     * the mouse. It caches data per scene object (SceneInfo), per display key (View), and for
     * translated text, item stacks and entities. While drawing, it records clickable rectangles (Hit)
     * clipped to the current clip bounds, so a later click can run the stored action. Its drawing
     * helpers build fills, outlines, lines, arrows and circles on ThemedGraphics, and any quad is
     * submitted as its own GUI render element clipped to the scissor. Ingredient lookups search the
     * accessible guide entries and then either open a single match in the archive, offer a chooser
     * when there are several, or hand the id to JEI.
     */
    /**
     * Renderer for the guide's custom display documents.
     */

  /**
   * available() runs on every call, but its result only fills the set the first time, while the
   * field is null.
   */
  private Set<String> accessibleIds() {
    List<ComputerGuideData.Entry> entries = available();
    if (accessibleIdsThisFrame == null) {
      accessibleIdsThisFrame = new HashSet<>();
      for (ComputerGuideData.Entry entry : entries) {
        accessibleIdsThisFrame.add(entry.id().toString());
      }
    }
    return accessibleIdsThisFrame;
  }

  /**
   * Drop everything that pins Minecraft objects (block models, block parts,
   * block entities and entities).
   */
  void close() {
    blockModels.clear();
    blockParts.clear();
    blockEntities.clear();
    entities.clear();
  }

  // ---------------------------------------------------------------------------
  // INGREDIENT LOOKUP (open the matching archive entry or a chooser)
  // ---------------------------------------------------------------------------

  private void ingredient(String id) {
    // In author mode, clicking an ingredient does nothing.
    if (authorMode) {
      return;
    }
    List<ComputerGuideData.Entry> accessible = available();
    List<Choice> matches = new ArrayList<>();
    // Exact matches are entries whose item or cover item equals the id; they carry no display
    // target.
    for (ComputerGuideData.Entry entry : accessible) {
      if (!id.equals(entry.itemId()) && !id.equals(entry.coverItemId())) {
        continue;
      }
      matches.add(new Choice(entry, null));
    }
    // Related display results come after the exact matches and carry a target to reveal.
    for (DisplayArchiveIndex.Result result : DisplayArchiveIndex.related(id, accessible)) {
      matches.add(new Choice(result.entry(), result));
    }
    // One match opens it directly, two or more open the chooser, and none hands the id to JEI.
    if (matches.size() == 1) {
      openChoice(matches.get(0));
    } else if (matches.size() > 1) {
      // A new chooser starts scrolled to the top with nothing focused.
      chooser = List.copyOf(matches);
      chooserOffset = 0;
      focusIndex = -1;
    } else {
      screen.openInJei(id, false);
    }
  }

  private void openChoice(Choice choice) {
    // Accessibility is checked again at open time; an entry that is no longer available just
    // closes the chooser.
    if (available().stream().noneMatch(entry -> entry.id().equals(choice.entry.id()))) {
      chooser = List.of();
      return;
    }
    openEntry(choice.entry);
    // The display is revealed only after openEntry has selected the entry in the archive.
    if (choice.target != null) {
      screen.session.archive.revealDisplay(choice.target.display(), choice.target.variant());
    }
  }

  private void openEntry(ComputerGuideData.Entry entry) {
    // Clears any expanded view and chooser before moving to the archive page.
    expanded = null;
    chooser = List.of();
    screen.session.archive.select(entry);
    screen.open("ARCHIVE");
  }

  void closeOverlay() {
    expanded = null;
    chooser = List.of();
    pickerKey = null;
    pickerDocument = null;
  }

  // ---------------------------------------------------------------------------
  // VIEW STATE & INTERACTIONS
  // ---------------------------------------------------------------------------

  private View view(String key, JsonObject e) {
    // Bounded cache: once past 4096 entries everything is dropped instead of evicting single
    // entries.
    if (views.size() > 4096) {
      views.clear();
    }
    // A new view starts at yaw 45, pitch 25 and scale 1 unless the element supplies its own
    // values.
    return views.computeIfAbsent(key, ignored -> new View(
      (float) CustomDisplays.number(e, "yaw", 45),
      (float) CustomDisplays.number(e, "pitch", 25),
      (float) CustomDisplays.number(e, "scale", 1)));
  }

  private SceneInfo info(JsonObject scene) {
    if (sceneInfo.size() > 512) {
      sceneInfo.clear();
    }
    return sceneInfo.computeIfAbsent(scene, SceneInfo::new);
  }

  /**
   * Data derived once per scene JSON object: blocks in document order, lookups by id and index,
   * bounds, layers, and per-step caches for states and selections.
   */
  private static final class SceneInfo {
    final JsonObject scene;
    final JsonArray blocks;
    final List<SceneBlock> list = new ArrayList<>();
    final Map<String, SceneBlock> byId = new HashMap<>();
    final Map<Integer, String[]> states = new HashMap<>();
    final Map<Integer, int[]> entityIndices = new HashMap<>();
    final Map<Integer, boolean[]> entityFlags = new HashMap<>();
    final Map<String, Integer> indexOf = new HashMap<>();
    final int[] highlighted;
    final String signature;
    final String stepsSignature;
    final SortedSet<Integer> layers = new TreeSet<>();
    final Map<Integer, Set<String>> cumulative = new HashMap<>();
    final Map<Integer, Set<String>> additions = new HashMap<>();
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double minZ = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    double maxZ = Double.NEGATIVE_INFINITY;

    SceneInfo(JsonObject scene) {
      this.scene = scene;
      // A scene without "blocks" behaves as empty, giving a signature of "[]".
      this.blocks = scene.has("blocks") ? scene.getAsJsonArray("blocks") : new JsonArray();
      // Text form of the blocks array, so any change to any block's JSON changes this value.
      this.signature = blocks.toString();
      this.stepsSignature = scene.has("steps") ? scene.get("steps").toString() : "";
      for (JsonElement value : blocks) {
        JsonObject block = value.getAsJsonObject();
        JsonArray pos = block.getAsJsonArray("pos");
        double bx = pos.get(0).getAsDouble();
        double by = pos.get(1).getAsDouble();
        double bz = pos.get(2).getAsDouble();
        // The id falls back to DisplayFeatures.positionId(pos); the layer is floor(y), so y=2.7
        // gives 2 and y=-0.5 gives -1.
        SceneBlock entry = new SceneBlock(block.has("id") ? block.get("id").getAsString() : DisplayFeatures.positionId(pos),
          bx, by, bz, (int) Math.floor(by),
          block.has("ghost") && block.get("ghost").getAsBoolean(),
          block.has("highlight") && block.get("highlight").getAsBoolean(), block);
        // The size is read before add, so the stored value is this block's index in list; with
        // duplicate ids the later block wins in byId and indexOf while list keeps both.
        indexOf.put(entry.id(), list.size());
        list.add(entry);
        byId.put(entry.id(), entry);
      }
      // Indices into list of the blocks marked highlight, in document order.
      highlighted = IntStream.range(0, list.size()).filter(i -> list.get(i).highlight()).toArray();

      // Items and entities widen the bounds and layers just as blocks do.
      List<JsonElement> positions = new ArrayList<>(blocks.asList());
      for (String kind : List.of("items", "entities")) {
        if (scene.has(kind)) {
          positions.addAll(scene.getAsJsonArray(kind).asList());
        }
      }
      for (JsonElement value : positions) {
        JsonArray p = value.getAsJsonObject().getAsJsonArray("pos");
        double x = p.get(0).getAsDouble();
        double y = p.get(1).getAsDouble();
        double z = p.get(2).getAsDouble();
        // Each position counts as a unit cube, so a block at x=2 spans x from 2 to 3.
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x + 1);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y + 1);
        minZ = Math.min(minZ, z);
        maxZ = Math.max(maxZ, z + 1);
        layers.add((int) Math.floor(y));
      }
      // With no positions at all, the bounds become a unit cube at the origin instead of staying
      // infinite.
      if (positions.isEmpty()) {
        minX = minY = minZ = 0;
        maxX = maxY = maxZ = 1;
      }
    }

    /**
     * Block states for one step, computed once per step and aligned with list indices.
     */
    String[] statesAt(int step) {
      return states.computeIfAbsent(step, ignored -> {
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
          result[i] = DisplayFeatures.stateAt(scene, step, list.get(i).json());
        }
        return result;
      });
    }

    /**
     * Added-only and cumulative selections are cached in separate maps, each keyed by step.
     */
    Set<String> selection(int step, boolean added) {
      return (added ? additions : cumulative).computeIfAbsent(step,
        ignored -> DisplayFeatures.selectedBlocks(scene, step, added));
    }
  }

  /**
   * && binds tighter than ||, so overlay alone is enough; otherwise there must be no expanded
   * view, no chooser and no picker, and mouse X must be above -9999.
   */
  private boolean interactive() {
    return overlay || expanded == null && chooser.isEmpty() && pickerKey == null
      && screen.session.mouseX > -9999;
  }

  /**
   * The mouse must be inside both the clip rectangle and the given rectangle, whose values are
   * truncated to int.
   */
  private boolean hovered(float x, float y, float w, float h) {
    return interactive() && screen.session.mouseX >= clipLeft && screen.session.mouseX < clipRight
      && screen.session.mouseY >= clipTop && screen.session.mouseY < clipBottom
      && ComputerScreen.inside((int) x, (int) y, (int) w, (int) h,
        screen.session.mouseX, screen.session.mouseY);
  }

  /**
   * The rectangle is cut to the clip bounds, so x=10, w=30 with clipRight=25 stores width 15; a
   * rectangle cut away entirely adds no hit.
   */
  private void hit(float x, float y, float w, float h, Runnable action) {
    float left = Math.max(x, clipLeft);
    float top = Math.max(y, clipTop);
    float right = Math.min(x + w, clipRight);
    float bottom = Math.min(y + h, clipBottom);
    if (interactive() && right > left && bottom > top) {
      hits.add(new Hit(left, top, right - left, bottom - top, action));
    }
  }

  /**
   * Draws in local coordinates but tests hover and hits in screen coordinates; x=10, scale=2,
   * ox=100 gives a hit at 120 with width w*2.
   */
  private void smallButton(ThemedGraphics g, String label, int x, int y, int w, float ox, float oy,
      float scale, Runnable action) {
    g.fill(x, y, x + w, y + 11, hovered(ox + x * scale, oy + y * scale, w * scale, 11 * scale)
      ? Ui.HOVER : Ui.PANEL);
    outline(g, x, y, w, 11, Ui.LINE);
    g.drawString(font(), screen.trimToWidth(label, w - 2), x + 2, y + 2, Ui.TEXT, false);
    hit(ox + x * scale, oy + y * scale, w * scale, 11 * scale, action);
  }

  private void button(ThemedGraphics g, int x, int y, int w, String label, Runnable action) {
    smallButton(g, label, x, y, w, 0, 0, 1, action);
  }

  /**
   * A selected pill always uses the hover fill and accent outline; its label is centred within w-4
   * pixels.
   */
  private void pill(ThemedGraphics g, int x, int y, int w, String label, boolean selected, Runnable action) {
    boolean over = hovered(x, y, w, 11);
    g.fill(x, y, x + w, y + 11, selected ? Ui.HOVER : (over ? Ui.SURFACE : Ui.PANEL));
    outline(g, x, y, w, 11, selected ? Ui.ACCENT : Ui.LINE);
    String trimmed = screen.trimToWidth(label, w - 4);
    g.drawString(font(), trimmed, x + (w - font().width(trimmed)) / 2, y + 2,
      selected ? Ui.TEXT_STRONG : Ui.TEXT_MUTED, false);
    hit(x, y, w, 11, action);
  }

  private void panel(ThemedGraphics g, int x, int y, int w, int h) {
    g.fill(x, y, x + w, y + h, Ui.BACKGROUND);
    outline(g, x, y, w, h, Ui.BORDER_STRONG);
  }

  /**
   * Four one-pixel fills; the corner pixels are drawn twice.
   */
  private static void outline(ThemedGraphics g, int x, int y, int w, int h, int color) {
    g.fill(x, y, x + w, y + 1, color);
    g.fill(x, y + h - 1, x + w, y + h, color);
    g.fill(x, y, x + 1, y + h, color);
    g.fill(x + w - 1, y, x + w, y + h, color);
  }

  /**
   * Horizontal and vertical lines are fills that include both endpoints; diagonal lines become
   * one-pixel-wide segments between pixel centres.
   */
  private static void line(ThemedGraphics g, int x, int y, int x2, int y2, int color) {
    if (x == x2 || y == y2) {
      g.fill(Math.min(x, x2), Math.min(y, y2), Math.max(x, x2) + 1, Math.max(y, y2) + 1, color);
      return;
    }
    segment(g, x + .5f, y + .5f, x2 + .5f, y2 + .5f, 1, color);
  }

  /**
   * The head length is min(7, 0.6·length) and its half-width is 0.55·head, so a 10-pixel arrow
   * gets a 6-pixel head 3.3 pixels to each side. Arrows shorter than 1 pixel are skipped.
   */
  private static void arrow(ThemedGraphics g, int x, int y, int x2, int y2, int color) {
    float sx = x + .5f, sy = y + .5f, ex = x2 + .5f, ey = y2 + .5f;
    float dx = ex - sx, dy = ey - sy, length = (float) Math.hypot(dx, dy);
    if (length < 1) {
      return;
    }
    float ux = dx / length, uy = dy / length, head = Math.min(7, length * .6f), half = head * .55f;
    float bx = ex - ux * head, by = ey - uy * head;
    // The shaft runs half a pixel past the head's base so the two shapes overlap without a gap.
    segment(g, sx, sy, bx + ux * .5f, by + uy * .5f, 1.5f, color);
    triangle(g, ex, ey, bx - uy * half, by + ux * half, bx + uy * half, by - ux * half, color);
  }

  private static void segment(ThemedGraphics g, float x1, float y1, float x2, float y2, float width, int color) {
    float dx = x2 - x1, dy = y2 - y1, length = (float) Math.hypot(dx, dy);
    if (length < .001f) {
      return;
    }
    // Unit normal scaled to half the width, so the quad straddles the centre line evenly.
    float nx = -dy / length * width / 2, ny = dx / length * width / 2;
    quad2d(g, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x2 - nx, y2 - ny, x2 + nx, y2 + ny, color);
  }

  private static void triangle(ThemedGraphics g, float ax, float ay, float bx, float by, float cx, float cy, int color) {
    // A triangle is sent as a quad whose last corner repeats the third.
    quad2d(g, ax, ay, bx, by, cx, cy, cx, cy, color);
  }

  private static void quad2d(ThemedGraphics g, float ax, float ay, float bx, float by, float cx, float cy,
      float dx, float dy, int color) {
    // The current pose is copied so the submitted element keeps this transform even if the pose
    // changes later.
    Matrix3x2f matrix = new Matrix3x2f(g.pose().matrix());
    float[] points = {ax, ay, bx, by, cx, cy, dx, dy};
    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    for (int i = 0; i < points.length; i += 2) {
      Vector2f point = matrix.transformPosition(points[i], points[i + 1], new Vector2f());
      minX = Math.min(minX, point.x);
      minY = Math.min(minY, point.y);
      maxX = Math.max(maxX, point.x);
      maxY = Math.max(maxY, point.y);
    }
    ScreenRectangle scissor = g.scissor();
    // Screen-space bounding box of the transformed corners, widened outward by floor and ceil to
    // at least one pixel each way.
    ScreenRectangle area = new ScreenRectangle((int) Math.floor(minX), (int) Math.floor(minY),
      Math.max(1, (int) Math.ceil(maxX - minX)), Math.max(1, (int) Math.ceil(maxY - minY)));
    // With a scissor the bounds are its intersection with the box; a null intersection means
    // nothing is visible, and the quad is skipped.
    ScreenRectangle bounds = scissor == null ? area : scissor.intersection(area);
    if (bounds == null) {
      return;
    }
    g.flush();
    g.submitElement(new Quad2d(matrix, points, g.tint(color), scissor, bounds));
  }

  private record Quad2d(Matrix3x2f pose, float[] points, int color,
    ScreenRectangle scissorArea, ScreenRectangle bounds) implements GuiElementRenderState {
    @Override public void buildVertices(VertexConsumer consumer) {
      for (int i = 0; i < points.length; i += 2) {
        consumer.addVertexWith2DPose(pose, points[i], points[i + 1]).setColor(color);
      }
      // Each quad is emitted a second time in reverse order, giving the opposite winding, so one
      // copy faces forward whatever order the corners came in.
      for (int i = points.length - 2; i >= 0; i -= 2) {
        consumer.addVertexWith2DPose(pose, points[i], points[i + 1]).setColor(color);
      }
    }

    @Override public RenderPipeline pipeline() {
      return RenderPipelines.GUI;
    }

    @Override public TextureSetup textureSetup() {
      return TextureSetup.noTexture();
    }
  }

  /**
   * A filled circle is drawn as one row per dy, with dx = floor(sqrt(r²−dy²)); r=3, dy=1 gives
   * dx=2. An outline is 120 line pieces of π/60 each.
   */
  private static void circle(ThemedGraphics g, int x, int y, int radius, int color, boolean fill) {
    if (fill) {
      for (int dy = -radius; dy <= radius; dy++) {
        int dx = (int) Math.sqrt(radius * radius - dy * dy);
        g.fill(x - dx, y + dy, x + dx + 1, y + dy + 1, color);
      }
    } else {
      for (int i = 0; i < 120; i++) {
        line(g, x + (int) (radius * Math.cos(i * Math.PI / 60)), y + (int) (radius * Math.sin(i * Math.PI / 60)),
          x + (int) (radius * Math.cos((i + 1) * Math.PI / 60)), y + (int) (radius * Math.sin((i + 1) * Math.PI / 60)),
          color);
      }
    }
  }

  /**
   * Truncates the document number toward zero.
   */
  private static int n(JsonObject e, String field, int fallback) {
    return (int) CustomDisplays.number(e, field, fallback);
  }

  private boolean styleFlag(String key) {
    if (!activeDocument.has("style")) {
      return false;
    }
    JsonObject style = activeDocument.getAsJsonObject("style");
    // Only a primitive value counts as a flag; objects and arrays read as false.
    return style.has(key) && style.get(key).isJsonPrimitive() && style.get(key).getAsBoolean();
  }

  private int style(String key, int fallback) {
    return activeDocument.has("style") ? color(activeDocument.getAsJsonObject("style"), key, fallback) : fallback;
  }

  /**
   * "#rrggbb" is read as hex with alpha forced opaque, so "#ff0000" becomes 0xffff0000. Other
   * values go through the named colours, then the fallback.
   */
  private static int color(JsonObject e, String key, int fallback) {
    String value = CustomDisplays.string(e, key, "");
    if (value.startsWith("#")) {
      try {
        return (int) (Long.parseLong(value.substring(1), 16) | 0xff000000L);
      } catch (NumberFormatException ignored) {
        // Malformed colors fall through to the named colors and the fallback.
      }
    }
    return switch (value) {
      case "text" -> Ui.TEXT;
      case "muted" -> Ui.TEXT_MUTED;
      case "line" -> Ui.LINE;
      case "background" -> Ui.BACKGROUND;
      case "error" -> Ui.ERROR;
      default -> fallback;
    };
  }

  private static Font font() {
    return Minecraft.getInstance().font;
  }

  /**
   * A "literal:" prefix is stripped and the rest shown as is ("literal:Hi" gives "Hi"); anything
   * else is a translation key whose result is cached.
   */
  private String text(String text) {
    if (text.startsWith("literal:")) {
      return text.substring(8);
    }
    if (texts.size() > 2048) {
      texts.clear();
    }
    return texts.computeIfAbsent(text, key -> Component.translatable(key).getString());
  }

  private String label(String key, Object... args) {
    if (args.length > 0) {
      return Component.translatable("computer.antos.display." + key, args).getString();
    }
    return labels.computeIfAbsent(key,
      ignored -> Component.translatable("computer.antos.display." + key).getString());
  }

  private ItemStack stack(String id) {
    return stacks.computeIfAbsent(id, ignored -> BuiltInRegistries.ITEM
      .getOptional(Identifier.tryParse(id)).map(ItemStack::new).orElse(ItemStack.EMPTY));
  }

  /**
   * Changing state for one display. The initial fields keep the document defaults that reset()
   * restores.
   */
  private static final class View {
    float initialYaw;
    float initialPitch;
    float initialZoom;
    float yaw;
    float pitch;
    float zoom;
    int layer = Integer.MIN_VALUE;
    int choice;
    int step = -1;
    int camera;
    int scrollOffset;
    String mode = "all";
    String variant = "";
    String signature = "";
    String stepsSignature = "";
    String stepId = "";
    String query = "";
    String filterQuery;
    List<Integer> filtered;
    JsonArray filterRows;
    int shownStep = -1;
    long stepChangedAt;
    boolean playing;
    boolean cameraDriven;
    boolean started;
    /**
     * NaN here means there is no camera target; cancelCamera() and reset() both set it back.
     */
    float targetYaw = Float.NaN;
    float targetPitch;
    float targetZoom;
    String selectedBlock = "";
    long selectionRevision;
    long revealedSelection;
    Set<String> highlighted = Set.of();
    Set<String> activeBlocks = Set.of();
    double dragDistance;

    /**
     * reset() copies the initial values into the current camera fields.
     */
    View(float yaw, float pitch, float zoom) {
      this.initialYaw = yaw;
      this.initialPitch = pitch;
      this.initialZoom = zoom;
      reset();
    }

    /**
     * Replaces the current camera only when the document's yaw, pitch or scale differ from the
     * stored defaults, so the user's rotation survives redraws of an unchanged document.
     */
    void defaults(JsonObject scene) {
      float nextYaw = (float) CustomDisplays.number(scene, "yaw", 45);
      float nextPitch = (float) CustomDisplays.number(scene, "pitch", 25);
      float nextZoom = (float) CustomDisplays.number(scene, "scale", 1);
      if (initialYaw != nextYaw || initialPitch != nextPitch || initialZoom != nextZoom) {
        initialYaw = nextYaw;
        initialPitch = nextPitch;
        initialZoom = nextZoom;
        yaw = nextYaw;
        pitch = nextPitch;
        zoom = nextZoom;
        camera = 0;
      }
    }

    void cancelCamera() {
      targetYaw = Float.NaN;
      cameraDriven = false;
    }

    void reset() {
      targetYaw = Float.NaN;
      cameraDriven = false;
      playing = false;
      yaw = initialYaw;
      pitch = initialPitch;
      zoom = initialZoom;
      layer = Integer.MIN_VALUE;
      mode = "all";
      step = -1;
      stepId = "";
      camera = 0;
      scrollOffset = 0;
      selectedBlock = "";
      highlighted = Set.of();
      // Raising the revision marks the selection as changed for anything comparing revisions.
      selectionRevision++;
    }
  }

}
