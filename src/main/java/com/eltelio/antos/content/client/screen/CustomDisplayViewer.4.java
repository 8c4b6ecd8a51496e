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
package com.eltelio.antos.content.client.screen;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.client.renderer.DisplaySceneRenderer;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

final class CustomDisplayViewer {
    private final ComputerScreen screen;
    /**
     * Cache of resolved block states keyed by state string; HashMap.computeIfAbsent stores nothing
     * when `blockState` returns null, so such strings are looked up again on every use.
     */
    private final Map<String, BlockState> blockStates = new HashMap<>();

    /**
     * Collects one hit region per interactive scene drawn, with its view, visible screen
     * rectangle, picked block and JSON.
     */
    private final List<SceneHit> scenes = new ArrayList<>();
    /**
     * Set while drawing when the mouse is over a chip with a tooltip, an overflowing step caption
     * or a step dot.
     */
    private String tooltip = "";
    /**
     * When true, `scene` reserves room for and draws the full control strip instead of the compact
     * corner buttons.
     */
    private boolean overlay;
    /**
     * Clip bounds in screen coordinates; the scissor and the registered hit region are both
     * intersected with them.
     */
    private int clipLeft;
    private int clipRight;
    private int clipTop;
    private int clipBottom;
    /**
     * Prefix for SceneHit keys, followed by "/scene/" and the scene's "id".
     */
    private String instanceKey = "";
    /**
     * Id of the block under the mouse for the current draw; cleared before `pickBlock` and stored
     * as SceneHit.picked.
     */
    private String hoveredBlock = "";
    /**
     * When non-null, the compact hover overlay gains an expand button that runs it.
     */
    private Runnable heroExpand;

    /**
     * `scene` sets this to a fresh list just before the 3D pass and back to null in a finally
     * block afterwards.
     */
    private List<DisplaySceneRenderer.Draw> draws;

    private record SceneBlock(String id, double x, double y, double z, int layer, boolean ghost, boolean highlight,
                              JsonObject json) {
    }

    private record SceneHit(String key, View view, float x, float y, float w, float h, String picked,
                            JsonObject scene) {
        /**
         * Half-open rectangle test: with x = 10 and w = 5, mx = 10 is inside and mx = 15 is not.
         */
        boolean inside(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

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
        int stripHeight = steps.isEmpty() ? 0 : 34;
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
            boolean[] entityFlags = info.entity.get(view.step);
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
        g.disableScissor();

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

}
