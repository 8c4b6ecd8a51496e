/*
 * Captures a box of the server world as a JSON display document and writes it to a file under the
 * server directory. The two corners are turned into a min and max corner. Every non-air block is
 * recorded with its position relative to the min corner and its serialized state. Non-player
 * entities inside the box are recorded with rounded relative positions, yaw and some equipment
 * details. Both lists go into one fixed-size "scene" element, which is pretty-printed to
 * antos/captures/<name>.json. The result is the number of blocks written, or 0 on any failure.
 */
package com.eltelio.antos.content.guide;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class DisplayCapture {
    private DisplayCapture() {}

    public static int capture(CommandSourceStack source, BlockPos first, BlockPos second, String name) {
        // Corners may be given in any order, so each axis takes its own min and max; relative
        // coordinates then never go negative.
        var min = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
        var max = new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
        // Sizes are inclusive: corners at x=10 and x=12 give 3 columns. The 64-per-axis cap limits
        // the scan to at most 64^3 positions.
        int x = max.getX() - min.getX() + 1;
        int y = max.getY() - min.getY() + 1;
        int z = max.getZ() - min.getZ() + 1;
        if (x > 64 || y > 64 || z > 64) {
            source.sendFailure(Component.translatable("commands.antos.display.capture.too_big"));
            return 0;
        }
        ServerLevel level = source.getLevel();
        var blocks = new JsonArray();
        // betweenClosed includes both corners; each pos is only read inside the iteration and is
        // never stored.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            // The check runs before adding, so at most 4096 non-air blocks are kept. Reaching a
            // 4097th aborts the whole capture before any file is written.
            if (blocks.size() >= CustomDisplays.MAX_BLOCKS) {
                source.sendFailure(Component.translatable("commands.antos.display.capture.too_big"));
                return 0;
            }
            var block = new JsonObject();
            var position = new JsonArray();
            // A block at the min corner gets [0,0,0].
            position.add(pos.getX() - min.getX());
            position.add(pos.getY() - min.getY());
            position.add(pos.getZ() - min.getZ());
            block.add("pos", position);
            block.addProperty("state", BlockStateParser.serialize(state));
            blocks.add(block);
        }

        var entities = new JsonArray();
        // The box's upper bounds get +1 so it covers the full volume of the last block cell on
        // each axis; players are never captured.
        for (Entity entity : level.getEntities((Entity) null, new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1), candidate -> !(candidate instanceof Player))) {
            // Unlike blocks, entities beyond 64 are dropped silently and the capture still
            // succeeds.
            if (entities.size() >= 64) {
                break;
            }
            var object = new JsonObject();
            var position = new JsonArray();
            // X and Z are shifted by 0.5 so an entity centred in a block cell lands on that cell's
            // integer offset: x=10.5 with min x=10 gives 0.0. Y is not shifted.
            position.add(round(entity.getX() - min.getX() - 0.5));
            position.add(round(entity.getY() - min.getY()));
            position.add(round(entity.getZ() - min.getZ() - 0.5));
            object.add("pos", position);
            object.addProperty("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
            // Yaw is rounded to whole degrees.
            object.addProperty("rotation", Math.round(entity.getYRot()));
            if (entity instanceof LivingEntity living) {
                if (!living.getMainHandItem().isEmpty()) {
                    object.addProperty("held", BuiltInRegistries.ITEM.getKey(living.getMainHandItem().getItem()).toString());
                }
                if (!living.getOffhandItem().isEmpty()) {
                    object.addProperty("offhand", BuiltInRegistries.ITEM.getKey(living.getOffhandItem().getItem()).toString());
                }
                if (living.isBaby()) {
                    object.addProperty("baby", true);
                }
            }
            if (entity instanceof Villager villager) {
                // Falls back to "minecraft:none" when the profession holder has no registry key.
                object.addProperty("profession", villager.getVillagerData().profession().unwrapKey().map(key -> key.identifier().toString()).orElse("minecraft:none"));
            }
            entities.add(object);
        }

        var scene = new JsonObject();
        scene.addProperty("id", "scene");
        scene.addProperty("type", "scene");
        // The fixed 196x176 scene at offset 2,2 leaves a 2-unit margin inside the 200x180 display.
        scene.addProperty("x", 2);
        scene.addProperty("y", 2);
        scene.addProperty("width", 196);
        scene.addProperty("height", 176);
        scene.addProperty("yaw", 45);
        scene.addProperty("pitch", 30);
        scene.add("blocks", blocks);
        // The "entities" key is left out entirely when nothing was captured.
        if (!entities.isEmpty()) {
            scene.add("entities", entities);
        }
        var elements = new JsonArray();
        elements.add(scene);
        var display = new JsonObject();
        display.addProperty("version", 1);
        display.addProperty("title", "literal:" + name);
        display.addProperty("width", 200);
        display.addProperty("height", 180);
        display.add("elements", elements);

        // Files.writeString with default options replaces any existing capture of the same name.
        Path file = source.getServer().getServerDirectory().resolve("antos").resolve("captures").resolve(name + ".json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(display), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // A failed directory creation or write reports the exception message and returns 0,
            // like the size failures.
            source.sendFailure(Component.translatable("commands.antos.display.capture.failed", exception.getMessage()));
            return 0;
        }
        int blockCount = blocks.size();
        int entityCount = entities.size();
        source.sendSuccess(() -> Component.translatable("commands.antos.display.capture.done", blockCount, entityCount, file.toString()), false);
        // A box holding only air still writes a file but also returns 0.
        return blockCount;
    }

    /**
     * Rounds to two decimals: 1.23456 becomes 123.456, then 123, then 1.23. Math.round rounds
     * halves upward, so -0.125 gives -0.12.
     */
    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
