/*
 * One workspace's task progress: the completed tasks, the count reached on each objective of the
 * tasks still open, the unlocked Archive entries and the pinned tasks, all in the order they were
 * added. save and load keep it as a tag in the workspace data. ComputerTasks moves objectives
 * forward; disks and terminal commands grant tasks and unlock entries directly.
 */
package com.eltelio.antos.content.computer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;

public final class ComputerTaskProgress {
    private final Set<Identifier> completed = new LinkedHashSet<>();
    /** Keyed "<task>#<objective index>"; cleared for a task once it completes. */
    private final Map<String, Integer> counts = new HashMap<>();
    private final Set<Identifier> unlocked = new LinkedHashSet<>();
    private final Set<Identifier> pinned = new LinkedHashSet<>();

    public boolean isComplete(Identifier task) {
        return completed.contains(task);
    }

    /** Marks the task complete, as a disk or terminal command does. */
    public void grant(Identifier task) {
        complete(task);
    }

    public void unlockArchiveEntry(Identifier entry) {
        unlocked.add(entry);
    }

    public List<Identifier> unlockedArchiveEntries() {
        return List.copyOf(unlocked);
    }

    /** True only when the task was not complete before. */
    boolean complete(Identifier task) {
        counts.keySet().removeIf(key -> key.startsWith(task + "#"));
        return completed.add(task);
    }

    int count(Identifier task, int objective) {
        return completed.contains(task) ? Integer.MAX_VALUE : counts.getOrDefault(task + "#" + objective, 0);
    }

    /** Adds amount without passing goal and returns the new count. */
    int advance(Identifier task, int objective, int amount, int goal) {
        int next = (int) Math.min(goal, (long) count(task, objective) + amount);
        counts.put(task + "#" + objective, next);
        return next;
    }

    List<Identifier> pinned() {
        return List.copyOf(pinned);
    }

    /** False when nothing changed. */
    boolean setPinned(Identifier task, boolean pin) {
        return pin ? pinned.add(task) : pinned.remove(task);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put("Completed", ids(completed));
        tag.put("Unlocked", ids(unlocked));
        tag.put("Pinned", ids(pinned));
        CompoundTag values = new CompoundTag();
        counts.forEach(values::putInt);
        tag.put("Counts", values);
        return tag;
    }

    /** Ids that no longer parse are dropped. */
    public static ComputerTaskProgress load(CompoundTag tag) {
        ComputerTaskProgress progress = new ComputerTaskProgress();
        read(tag.getListOrEmpty("Completed"), progress.completed);
        read(tag.getListOrEmpty("Unlocked"), progress.unlocked);
        read(tag.getListOrEmpty("Pinned"), progress.pinned);
        CompoundTag values = tag.getCompoundOrEmpty("Counts");
        for (String key : values.keySet()) progress.counts.put(key, values.getIntOr(key, 0));
        return progress;
    }

    private static ListTag ids(Set<Identifier> ids) {
        ListTag list = new ListTag();
        for (Identifier id : ids) list.add(StringTag.valueOf(id.toString()));
        return list;
    }

    private static void read(ListTag list, Set<Identifier> into) {
        for (int index = 0; index < list.size(); index++) {
            Identifier id = Identifier.tryParse(list.getStringOr(index, ""));
            if (id != null) into.add(id);
        }
    }
}
