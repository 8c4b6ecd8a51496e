/*
 * Draws the 3D parts of JSON-described display scenes: animated effects (beams, fire blocks,
 * pulsing glow boxes, rising motes), wire paths with travelling motes, block entities for placed
 * blocks, and translucent fluid volumes. It also draws a 2D overlay for the current step of a
 * tour. Each JSON element is checked with shown(...) against the view's current step before it is
 * drawn. Geometry is handed to record(...) as a callback that submits vertices under the current
 * pose. Three caches on the viewer (block states, block entities and fluid sprites) persist across
 * frames, so each key is resolved or built once instead of every frame.
 */
package com.eltelio.antos.content.client.screen;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/** Draws custom 3D display scenes and their step tours. */
final class CustomDisplayViewer {

    /**
     * The owning screen, used here only to trim progress-bar labels to width.
     */
    private final ComputerScreen screen;

    /**
     * Block states by key, filled through blockState and shared by fire effects and entityIndices.
     * computeIfAbsent stores nothing when blockState returns null, so an unresolvable key is
     * looked up again on every call.
     */
    private final Map<String, BlockState> blockStates = new HashMap<>();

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
     * One placed block from the scene JSON. The raw json is kept so extras such as "nbt" can be
     * read later by blockEntity.
     */
    private record SceneBlock(String id, double x, double y, double z, int layer, boolean ghost, boolean highlight, JsonObject json) {}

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
                case "smoke" -> -6645094;
                case "spark" -> -8070;
                case "beam" -> -50384;
                default -> -1543126;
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
        float[][] off5 = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // RGB is packed once here, and each line gets its own alpha byte in the loop.
        int rgb = Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
        record(pose, (p, c, cs) -> c.submitCustomGeometry(p, RenderTypes.lines(), (pl, buf) -> {
            for (float[] o : off5) {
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
                case "pipe" -> -4669240;
                case "item" -> -3108784;
                case "fluid" -> -12939552;
                case "data" -> -9776897;
                case "redstone" -> -2082246;
                case "beam" -> -50384;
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
                JsonArray a = points.get(i).getAsJsonArray(), b2 = points.get(i + 1).getAsJsonArray();
                // every wire is solid; kinds differ by width and color
                float width = kind.equals("pipe") ? 0.06f : 0.025f;
                float x1 = (float) a.get(0).getAsDouble() + offset, y1 = (float) a.get(1).getAsDouble() + offset, z1 = (float) a.get(2).getAsDouble() + offset;
                float x2 = (float) b2.get(0).getAsDouble() + offset, y2 = (float) b2.get(1).getAsDouble() + offset, z2 = (float) b2.get(2).getAsDouble() + offset;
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
                    JsonArray a = points.get(i).getAsJsonArray(), b2 = points.get(i + 1).getAsJsonArray();
                    double sx = b2.get(0).getAsDouble() - a.get(0).getAsDouble(), sy = b2.get(1).getAsDouble() - a.get(1).getAsDouble(), sz = b2.get(2).getAsDouble() - a.get(2).getAsDouble();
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
    private void stepOverlay(ThemedGraphics g, JsonObject step, View view, JsonObject scene, int x, int y, int w, int viewH, float yaw, float pitch, float zoom) {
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
                cy += chips(g, conditions, x + 4, cy, w - 8, yaw, pitch, zoom) + 2;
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
            double built = Math.min(1.0, (Util.getMillis() - view.stepChangedAt) / (seconds * 1000.0));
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
                g.fill(x + 4, barY, x + 4 + (int) (barW * built), barY + 5, color(bar, "color", Ui.ACCENT));
                outline(g, x + 4, barY, barW, 5, Ui.LINE);
            } finally {
                g.pose().popPose();
            }
        }
    }

    /** Per-step indices of the blocks drawn by their block entity, computed once per step. */
    private int[] entityIndices(SceneInfo info, int step, String[] keys, String sceneId) {
        // The result is computed once per step, and as a side effect the same flags are stored in
        // info.entity. keys must have at least as many entries as info.list.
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
            info.entity.put(step, flags);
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
            renderState.lightCoords = 15728880;  // full brightness
            record(pose, (pl, buf, cs) -> dispatcher.submit(renderState, pl, buf, cs));
        } catch (RuntimeException e) {
            // A render failure replaces the cache entry with empty, so later frames skip this
            // block without retrying.
            blockEntities.put(sceneId + "|" + stateKey, Optional.empty());
        }
    }

    /** A block's fluid drawn as a tinted translucent box up to the fluid's height. */
    private void fluidVolume(PoseStack stack, BlockState state, float alpha) {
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
        record(stack, (p, c, cs) -> c.submitCustomGeometry(p, RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS), (pl, buf) -> {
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
                .setLight(15728880).setNormal(pose, nx, ny, nz);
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
}
