/*
 * Draws a modal overlay for custom displays and handles the mouse and keyboard input aimed at it.
 * The overlay shows a picker, a paged chooser, or one expanded display with an optional hero scene
 * above a scaled document. Each overlay render clears and refills the hits, scenes and scrolls
 * lists with the regions it just drew, and click, scroll and key look those lists up, so input
 * acts only on what the last render showed. The overlay stays open while pickerKey, chooser or
 * expanded is set, and closing clears them in that order. A scene drag runs click, then drag, then
 * release, which share dragging, lastX and lastY.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.ComputerArchiveUnlockClientState;
import com.eltelio.antos.content.client.KeyboardState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.eltelio.antos.content.guide.DisplayFeatures;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class CustomDisplayViewer {
    private final ComputerScreen screen;
    /**
     * Display JSON by id, filled through CustomDisplays::get; computeIfAbsent stores nothing for a
     * null result, so a missing id is looked up again on every render.
     */
    private final Map<String, JsonObject> definitions = new HashMap<>();
    /**
     * Parsed states keyed by their block-state string; a string that fails to parse is cached as
     * the barrier default state, so it is parsed only once.
     */
    private final Map<String, BlockState> blockStates = new HashMap<>();
    /**
     * Filled on the first call to available() and reused after that.
     */
    private List<ComputerGuideData.Entry> availableThisFrame;
    /**
     * Rebuilt on each overlay render in drawing order, so later entries lie on top; click searches
     * backward to hit the topmost one.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<SceneHit> scenes = new ArrayList<>();
    private final List<ScrollHit> scrolls = new ArrayList<>();
    private List<Choice> chooser = List.of();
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
    private String tooltip = "";
    /**
     * Index into hits for keyboard focus, or -1 for none; it is checked against hits.size() before
     * use because hits is rebuilt on every render.
     */
    private int focusIndex = -1;
    private boolean overlay;
    private int chooserOffset;
    /**
     * Clip rectangle set to the whole panel, then narrowed to the scrolling content area once it
     * is known.
     */
    private int clipLeft;
    private int clipRight;
    private int clipTop;
    private int clipBottom;
    private String instanceKey = "";
    /**
     * When set, navigate does nothing.
     */
    private boolean authorMode;
    /**
     * "auto" is rendered as "expanded" in the overlay.
     */
    private String presentation = "auto";
    private String hoveredBlock = "";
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
    private int pickerOffset;

    /**
     * layer is compared with a view's anchor layer in visibility().
     */
    private record SceneBlock(String id, double x, double y, double z, int layer, boolean ghost, boolean highlight, JsonObject json) {}
    private record Hit(float x, float y, float w, float h, Runnable action) {
        boolean inside(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }
    /**
     * picked is the block id that release selects when the press turned out to be a click rather
     * than a drag.
     */
    private record SceneHit(String key, View view, float x, float y, float w, float h, String picked, JsonObject scene) {
        boolean inside(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }
    /**
     * With the secondary constructor, maximum 51 gives step 12, while maximum 50 gives step 1.
     */
    private record ScrollHit(float x, float y, float w, float h, View view, int maximum, int step) {
        // Long content scrolls in bigger steps.
        ScrollHit(float x, float y, float w, float h, View view, int maximum) { this(x, y, w, h, view, maximum, maximum > 50 ? 12 : 1); }
        boolean inside(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }
    /**
     * Returns -1 for every id except the two water ids, which share one fixed tint.
     */
    private static int fluidTint(String id) {
        return !id.equals("minecraft:water") && !id.equals("minecraft:flowing_water") ? -1 : -12618012;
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
                    JsonObject entry = definitions.computeIfAbsent(expanded, CustomDisplays::get);
                    if (entry != null) {
                        JsonObject original = entry;
                        entry = prepare(entry, expandedKey, width - 12, presentation.equals("auto") ? "expanded" : presentation);
                        g.drawString(font(), screen.trimToWidth(text(CustomDisplays.string(entry, "title", expanded)), width - 65), x + 7, y + 7, Ui.TEXT_STRONG, false);
                        variants(g, original, expandedKey, x, y + 17, width);
                        // The content starts 10 pixels lower when the display has a variants row.
                        int content = y + (original.has("variants") ? 34 : 24);
                        Hero hero = hero(entry);
                        JsonObject detail = hero == null ? entry : hero.rest;
                        int heroHeight = hero == null ? 0 : heroHeight(hero.scene, width - 12, (int) ((y + height - content) / 0.85));
                        boolean hasDetail = detail.has("elements") && !detail.getAsJsonArray("elements").isEmpty();
                        // The document scale is the smaller of max(1.5, maximum_scale) and the
                        // width that fits. At width 500 with the defaults, 488 / 320 = 1.525
                        // against 1.5 gives 1.5, and the inset is (488 - 480) / 2 = 4.
                        float kategory = Math.min(Math.max(1.5f, (float) CustomDisplays.number(detail, "maximum_scale", 1)), (float) (width - 12) / (float) CustomDisplays.number(detail, "width", 320));
                        int inset = (int) Math.max(0, (width - 12 - CustomDisplays.number(detail, "width", 320) * kategory) / 2);
                        View kategoryView = view(expandedKey, original);
                        int total = heroHeight + (hasDetail ? (int) (effectiveHeight(detail) * kategory) + 4 : 0);
                        // Scroll range is the content height minus the visible height; clamping
                        // the offset keeps it valid if the content shrinks.
                        int maximum = Math.max(0, total - (y + height - content - 5));
                        kategoryView.materialOffset = Math.min(kategoryView.materialOffset, maximum);
                        scrolls.add(new ScrollHit(x + 3, content, width - 6, y + height - content - 3, kategoryView, maximum));
                        screen.enableComputerScissor(g, x + 3, content, x + width - 3, y + height - 3);
                        clipLeft = x + 3; clipRight = x + width - 3; clipTop = content; clipBottom = y + height - 3;
                        // Scrolling shifts the whole content upward by materialOffset.
                        int originY = content - kategoryView.materialOffset;
                        if (hero != null) {
                            g.pose().pushPose(); g.pose().translate(x + 6, originY, 0);
                            // The hero scene is drawn before the scale is applied, so it fills the
                            // full content width.
                            try { scene(g, hero.scene, instanceKey + "/hero", 0, 0, width - 12, heroHeight, x + 6, originY, 1); }
                            finally { g.pose().popPose(); }
                            originY += heroHeight + 4;
                        }
                        g.pose().pushPose(); g.pose().translate(x + 6 + inset, originY, 0); g.pose().scale(kategory, kategory, 1);
                        // The finally block restores the pose and removes the scissor even if the
                        // document render throws.
                        try { if (hasDetail) renderDocument(g, detail, x + 6 + inset, originY, kategory); } finally { g.pose().popPose(); g.disableScissor(); }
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
            String missing = screen.lookupHint();
            if (!missing.isEmpty()) tooltip = tooltip + '\n' + missing;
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
        for (int index = scrolls.size() - 1; index >= 0; index--) { ScrollHit hit = scrolls.get(index); if (hit.inside(mouseX, mouseY) && hit.maximum > 0) { hit.view.materialOffset = Math.max(0, Math.min(hit.maximum, hit.view.materialOffset - (int) Math.signum(scrollDelta) * hit.step)); return true; } }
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
                case 45, 333 -> view.zoom = Math.max(0.3f, view.zoom / 1.15f);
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

    private record Hero(JsonObject scene, JsonObject rest) {}
    /**
     * A null target means the choice opens its entry directly.
     */
    private record Choice(ComputerGuideData.Entry entry, DisplayArchiveIndex.Result target) {}
}
