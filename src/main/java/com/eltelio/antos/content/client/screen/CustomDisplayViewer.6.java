/*
 * Draws guide display scenes described in JSON: hover markers go straight to the GUI, while
 * blocks, items, entities, wireframe boxes and moving items become deferred draw commands. Each
 * command keeps a copy of the pose matrix current when it was recorded. submitScene then hands the
 * whole list to DisplaySceneRenderer as one picture, clipped to the scene's on-screen rectangle.
 * record does nothing unless draws holds a list, so scene drawing only has an effect between
 * setting that list and calling submitScene. Block models and entities are cached across frames,
 * and each cache is cleared once it grows past a fixed size.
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
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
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
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;

// Draws custom display scenes.
final class CustomDisplayViewer {
    /**
     * Text of the hovered marker. marker only assigns it, and only when a marker with text is
     * under the mouse, so it keeps its last value until something else resets it.
     */
    private String tooltip = "";

    /** Floating marker icon over a point in the scene, with an optional hover tooltip. */
    private void marker(ThemedGraphics g, JsonObject marker, float px, float py, float ox, float oy, float gs) {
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

        // Hit-tests in screen space: the box's GUI position is scaled by gs and offset by ox, oy.
        // For example, with gs = 2 and x = 10, the box starts at ox + 20 and is 32 pixels wide.
        if (marker.has("text") && hovered(ox + x * gs, oy + y * gs, 16.0F * gs, 16.0F * gs)) {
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

    // Draw commands recorded for the current scene; null when nothing is being recorded.
    private List<DisplaySceneRenderer.Draw> draws;

    // Block models resolved once per state and replayed each frame.
    private final Map<BlockState, BlockModelRenderState> blockModels = new HashMap<>();
    /**
     * Per-state model parts, used only for translucent blocks. The map is cleared together with
     * blockModels.
     */
    private final Map<BlockState, List<BlockStateModelPart>> blockParts = new HashMap<>();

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
            record(pose, (target, collector, camera) -> model.submit(target, collector, 0xF000F0, OverlayTexture.NO_OVERLAY, 0));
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
                instance.setLightCoords(0xF000F0);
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
        record(pose, (target, collector, camera) -> state.submit(target, collector, 0xF000F0, OverlayTexture.NO_OVERLAY, 0));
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
        state.lightCoords = 0xF000F0;
        record(pose, (target, collector, camera) -> dispatcher.submit(state, camera, 0.0D, 0.0D, 0.0D, target, collector));
    }

    // Properties that need a separately configured entity instance.
    private static final Set<String> ENTITY_PROPS = Set.of(
        "nbt", "held", "offhand", "helmet", "chestplate", "leggings", "boots", "baby", "profession", "pose", "name");
    /**
     * One shared entity per id. HashMap.computeIfAbsent stores nothing when the result is null, so
     * unknown ids are looked up again on each call.
     */
    private final Map<String, Entity> entities = new HashMap<>();
    /**
     * Keyed by JsonObject identity, so equal objects from separate parses get separate entities.
     * Optional records failed creations so they are not retried.
     */
    private final Map<JsonObject, Optional<Entity>> propEntities = new IdentityHashMap<>();
    private Set<String> accessibleIdsThisFrame;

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

}
