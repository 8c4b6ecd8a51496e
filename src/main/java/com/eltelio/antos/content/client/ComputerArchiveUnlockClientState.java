/*
 * The client's copy of the bound workspace's archive-unlock snapshot: unlocked Archive entries,
 * activated and collected disks, and per disk the reward receipt and the paths of the files it
 * copied. update replaces it from the JSON the server sends, for example
 * {"unlocked":["antos:welcome"],"activated_disks":[...],"collected_disks":[...],
 * "disk_rewards":{"antos:introduction":[<encoded rewards>]},"disk_files":{"antos:introduction":["Disks/Intro/readme.txt"]}}.
 * A list whose contents did not change keeps its object, because the Disks app compares by
 * identity.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.guide.ComputerGuideData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class ComputerArchiveUnlockClientState {
    private record Snapshot(List<Identifier> unlocked, List<Identifier> activated, List<Identifier> collected,
                            Map<Identifier, List<ComputerGuideData.TaskReward>> rewards, Map<Identifier, List<String>> files) {}

    private static final Snapshot EMPTY = new Snapshot(List.of(), List.of(), List.of(), Map.of(), Map.of());
    private static volatile Snapshot snapshot = EMPTY;
    private static volatile boolean received;

    private ComputerArchiveUnlockClientState() {}

    public static void update(JsonObject json) {
        Snapshot previous = snapshot;
        Map<Identifier, List<ComputerGuideData.TaskReward>> rewards = new HashMap<>();
        if (json.has("disk_rewards")) for (var entry : json.getAsJsonObject("disk_rewards").entrySet()) {
            Identifier disk = Identifier.tryParse(entry.getKey());
            // Bad rewards are dropped one by one; the rest of the receipt still shows.
            if (disk != null) rewards.put(disk, ComputerGuideData.parseRewards(disk, entry.getValue(), false));
        }
        Map<Identifier, List<String>> files = new HashMap<>();
        if (json.has("disk_files")) for (var entry : json.getAsJsonObject("disk_files").entrySet()) {
            Identifier disk = Identifier.tryParse(entry.getKey());
            if (disk == null) continue;
            List<String> paths = new ArrayList<>();
            for (JsonElement path : entry.getValue().getAsJsonArray()) paths.add(path.getAsString());
            files.put(disk, List.copyOf(paths));
        }
        snapshot = new Snapshot(keep(previous.unlocked(), ids(json, "unlocked")),
                keep(previous.activated(), ids(json, "activated_disks")),
                keep(previous.collected(), ids(json, "collected_disks")), Map.copyOf(rewards), Map.copyOf(files));
        received = true;
    }

    /** Forgets the snapshot, for a workspace change or a disconnect. */
    public static void clear() {
        snapshot = EMPTY;
        received = false;
    }

    public static boolean hasSnapshot() { return received; }
    /** The unlocked Archive entries. */
    public static List<Identifier> get() { return snapshot.unlocked(); }
    public static Collection<Identifier> activatedDisks() { return snapshot.activated(); }
    public static List<Identifier> collectedDisks() { return snapshot.collected(); }
    public static List<ComputerGuideData.TaskReward> diskRewards(Identifier disk) { return snapshot.rewards().getOrDefault(disk, List.of()); }
    public static List<String> diskFiles(Identifier disk) { return snapshot.files().getOrDefault(disk, List.of()); }

    private static List<Identifier> keep(List<Identifier> previous, List<Identifier> next) { return previous.equals(next) ? previous : next; }

    /** Ids that do not parse are skipped. */
    private static List<Identifier> ids(JsonObject json, String key) {
        List<Identifier> ids = new ArrayList<>();
        if (json.has(key)) for (JsonElement element : json.getAsJsonArray(key)) {
            Identifier id = Identifier.tryParse(element.getAsString());
            if (id != null) ids.add(id);
        }
        return List.copyOf(ids);
    }
}
