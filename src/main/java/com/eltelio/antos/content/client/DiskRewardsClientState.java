/*
 * Turns "50" access results into reward awards queued per workspace key, keeping at most 16
 * waiting. poll() takes the oldest award for the open workspace. decode() parses a JSON reward
 * array through ComputerGuideData, and label() turns one reward into display text.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.ComputerAccessResultPayload;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Disk completion rewards queued per workspace. */
public final class DiskRewardsClientState {
    /**
     * FIFO queue per workspace key, created when that workspace gets its first award.
     */
    private static final Map<String, ArrayDeque<Award>> AWARDS = new ConcurrentHashMap<>();

    private DiskRewardsClientState() {}

    public static void update(ComputerAccessResultPayload result) {
        if (!result.data().startsWith(ComputerAccessHandler.REWARD_NOTICE + "\0")) return;
        try {
            String[] envelope = result.data().split("\0", 3);
            JsonObject root = JsonParser.parseString(envelope[2]).getAsJsonObject();
            String key = "workspace:" + root.get("workspace").getAsString();
            // An invalid disk id throws here, and the whole award is dropped by the catch.
            Identifier disk = Identifier.parse(root.get("disk").getAsString());
            ArrayDeque<Award> queue = AWARDS.computeIfAbsent(key, ignored -> new ArrayDeque<>());
            // With 16 already waiting, the oldest is discarded before adding, so the queue never
            // grows past 16.
            if (queue.size() >= 16) queue.removeFirst();
            queue.addLast(new Award(root.get("title").getAsString(), decode(disk, root.get("rewards"))));
        } catch (RuntimeException ignored) {
        }
    }

    public static List<ComputerGuideData.TaskReward> decode(Identifier id, JsonElement element) {
        // A null or non-array value yields an empty list instead of failing.
        if (element == null || !element.isJsonArray()) return List.of();
        List<ComputerGuideData.TaskReward> receipt = new ArrayList<>();
        // Each reward is wrapped in its own one-element array and parsed alone. The results are
        // appended in array order.
        for (JsonElement reward : element.getAsJsonArray()) {
            JsonArray single = new JsonArray();
            single.add(reward);
            receipt.addAll(ComputerGuideData.parseRewards(id, single, false));
        }
        return List.copyOf(receipt);
    }

    public static Award poll() {
        ArrayDeque<Award> queue = AWARDS.get(ComputerWorkspaceClientKey.of());
        // Null when this workspace never received an award or its queue is empty.
        return queue == null ? null : queue.pollFirst();
    }

    public static void clearAll() { AWARDS.clear(); }

    public static String label(ComputerGuideData.TaskReward reward) {
        Component component = switch (reward.type()) {
            // An item id missing from the registry still gives a label, using the unknown-item
            // text.
            case "item" -> Component.translatable("computer.antos.disks.reward.item", reward.count(),
                    BuiltInRegistries.ITEM.getOptional(reward.itemId())
                            .map(item -> new ItemStack(item).getHoverName())
                            .orElse(Component.translatable("computer.antos.disks.reward.unknown_item")));
            case "antcoins" -> Component.translatable("computer.antos.disks.reward.antcoins", reward.antcoins());
            case "experience" -> Component.translatable("computer.antos.disks.reward.experience", reward.experiencePoints());
            case "experience_levels" -> Component.translatable("computer.antos.disks.reward.levels", reward.count());
            case "advancement" -> Component.translatable("computer.antos.disks.reward.advancement");
            // Effects not found in the registry use the unknown-effect text; unrecognised reward
            // types fall to the generic "received" text.
            case "effect" -> BuiltInRegistries.MOB_EFFECT.get(reward.target())
                    .<Component>map(effect -> Component.translatable("computer.antos.disks.reward.effect", effect.value().getDisplayName()))
                    .orElse(Component.translatable("computer.antos.disks.reward.unknown_effect"));
            case "mail" -> Component.translatable("computer.antos.disks.reward.mail",
                    reward.subject().isBlank() ? Component.translatable("computer.antos.disks.reward.message")
                            : Component.literal(reward.subject()));
            default -> Component.translatable("computer.antos.disks.reward.received");
        };
        return AntOSPlayerText.apply(component.getString());
    }

    public record Award(String title, List<ComputerGuideData.TaskReward> rewards) {}
}
