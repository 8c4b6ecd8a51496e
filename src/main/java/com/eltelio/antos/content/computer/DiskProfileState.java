/*
 * Holds one profile's disk progress: activated disks with their first category, subscriptions,
 * copied files, story endings, commands run, directly granted programs, and the last day each quiz
 * paid out. Mutators return whether the state actually changed, and ComputerPrograms relies on
 * that to pay rewards only once. save writes every collection to NBT under fixed keys, and load
 * reads them back, skipping identifiers that fail to parse. Insertion-ordered collections keep
 * their order across a save and load.
 */
package com.eltelio.antos.content.computer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;

/** Persistent per-profile disk state. */
public final class DiskProfileState {
    private final Set<Identifier> activated = new LinkedHashSet<>();
    /**
     * Maps each disk to the category it was first activated under. putIfAbsent keeps that first
     * category even if the disk is activated again.
     */
    private final Map<Identifier, Identifier> categories = new LinkedHashMap<>();
    private final Set<Identifier> subscriptions = new LinkedHashSet<>();
    /**
     * Maps a copied file key to its path. files treats keys starting with a disk id followed by
     * "|" as belonging to that disk.
     */
    private final Map<String, String> copiedFiles = new LinkedHashMap<>();
    /**
     * Stored as "program#ending" strings; program a:story with ending good becomes "a:story#good".
     */
    private final Set<String> endings = new LinkedHashSet<>();
    /**
     * Last day each program's quiz reward was claimed; see claimQuiz.
     */
    private final Map<Identifier, Long> quizClaims = new LinkedHashMap<>();
    private final Set<Identifier> commands = new LinkedHashSet<>();
    private final Set<Identifier> grantedPrograms = new LinkedHashSet<>();

    public List<Identifier> activatedDisks() {
        return List.copyOf(activated);
    }

    public Set<Identifier> subscriptions() {
        return Set.copyOf(subscriptions);
    }

    public boolean activated(Identifier disk) {
        return activated.contains(disk);
    }

    /**
     * Stores the category only if the disk has none yet. Returns true only the first time the disk
     * is activated.
     */
    public boolean activate(Identifier disk, Identifier category) {
        categories.putIfAbsent(disk, category);
        return activated.add(disk);
    }

    /**
     * Adds disks without categories, so seeded disks never count toward categoryCount.
     */
    public void seed(List<Identifier> disks) {
        activated.addAll(disks);
    }

    /**
     * Counts the disks whose recorded category equals category; each disk counts once.
     */
    public int categoryCount(Identifier category) {
        return (int) categories.values().stream().filter(category::equals).count();
    }

    public boolean subscribe(Identifier id) { return subscriptions.add(id); }

    public boolean hasFile(String key) { return copiedFiles.containsKey(key); }

    public void recordFile(String key, String path) { copiedFiles.put(key, path); }

    /**
     * Matches by the prefix disk + "|" and returns distinct paths in insertion order. Key "a:d|x"
     * belongs to disk a:d but not to disk a:dd.
     */
    public List<String> files(Identifier disk) {
        return copiedFiles.entrySet().stream().filter(entry -> entry.getKey().startsWith(disk + "|"))
                .map(Map.Entry::getValue).distinct().toList();
    }

    public boolean recordEnding(Identifier program, String ending) {
        return endings.add(program + "#" + ending);
    }

    /**
     * A blank ending counts every recorded ending of the program; a named ending gives 1 or 0.
     * Matching on program + "#" keeps a:story from also matching a:story2.
     */
    public int endingCount(Identifier program, String ending) {
        return ending.isBlank()
                ? (int) endings.stream().filter(key -> key.startsWith(program + "#")).count()
                : endings.contains(program + "#" + ending) ? 1 : 0;
    }

    public boolean commandRun(Identifier command) { return commands.contains(command); }

    public boolean recordCommand(Identifier command) { return commands.add(command); }

    public Set<Identifier> grantedPrograms() {
        return Set.copyOf(grantedPrograms);
    }

    public boolean programGranted(Identifier program) {
        return grantedPrograms.contains(program);
    }

    public boolean grantProgram(Identifier program) {
        return grantedPrograms.add(program);
    }

    /**
     * Allows a claim only for a day later than the last one claimed: after day 3, day 3 fails and
     * day 4 succeeds, becoming the new mark. A program's first claim always succeeds.
     */
    public boolean claimQuiz(Identifier program, long day) {
        Long previous = quizClaims.get(program);
        if (previous != null && day <= previous) {
            return false;
        }
        quizClaims.put(program, day);
        return true;
    }

    public CompoundTag save() {
        CompoundTag result = new CompoundTag();
        result.put("Activated", strings(activated.stream().map(Identifier::toString).toList()));
        result.put("Subscriptions", strings(subscriptions.stream().map(Identifier::toString).toList()));
        result.put("Endings", strings(List.copyOf(endings)));
        result.put("Commands", strings(commands.stream().map(Identifier::toString).toList()));
        result.put("GrantedPrograms", strings(grantedPrograms.stream().map(Identifier::toString).toList()));
        ListTag categoryTags = new ListTag();
        // Each category mapping is saved as a row holding Disk and Category strings.
        categories.forEach((disk, category) -> { CompoundTag row = new CompoundTag(); row.putString("Disk", disk.toString()); row.putString("Category", category.toString()); categoryTags.add(row); });
        result.put("Categories", categoryTags);
        ListTag fileTags = new ListTag();
        copiedFiles.forEach((key, path) -> { CompoundTag row = new CompoundTag(); row.putString("Key", key); row.putString("Path", path); fileTags.add(row); });
        result.put("CopiedFiles", fileTags);
        ListTag claims = new ListTag();
        quizClaims.forEach((program, day) -> { CompoundTag row = new CompoundTag(); row.putString("Program", program.toString()); row.putLong("Day", day); claims.add(row); });
        result.put("QuizClaims", claims);
        return result;
    }

    /**
     * Missing lists read as empty, so an empty tag gives an empty state. Ending strings and
     * copied-file keys are restored as they are, and a quiz row without Day gets day 0.
     */
    public static DiskProfileState load(CompoundTag tag) {
        DiskProfileState state = new DiskProfileState();
        for (String id : values(tag.getListOrEmpty("Activated"))) {
            Identifier parsed = Identifier.tryParse(id); if (parsed != null) {
                state.activated.add(parsed);
            }
        }
        for (String id : values(tag.getListOrEmpty("Subscriptions"))) {
            Identifier parsed = Identifier.tryParse(id); if (parsed != null) {
                state.subscriptions.add(parsed);
            }
        }
        state.endings.addAll(values(tag.getListOrEmpty("Endings")));
        for (String id : values(tag.getListOrEmpty("Commands"))) {
            Identifier parsed = Identifier.tryParse(id); if (parsed != null) {
                state.commands.add(parsed);
            }
        }
        for (String id : values(tag.getListOrEmpty("GrantedPrograms"))) {
            Identifier parsed = Identifier.tryParse(id); if (parsed != null) {
                state.grantedPrograms.add(parsed);
            }
        }
        ListTag categories = tag.getListOrEmpty("Categories");
        for (int index = 0; index < categories.size(); index++) {
            CompoundTag row = categories.getCompoundOrEmpty(index);
            Identifier disk = Identifier.tryParse(row.getStringOr("Disk", ""));
            Identifier category = Identifier.tryParse(row.getStringOr("Category", ""));
            if (disk != null && category != null) {
                // The first row for a disk wins, the same rule activate follows.
                state.categories.putIfAbsent(disk, category);
            }
        }
        ListTag files = tag.getListOrEmpty("CopiedFiles");
        for (int index = 0; index < files.size(); index++) {
            CompoundTag row = files.getCompoundOrEmpty(index);
            state.copiedFiles.put(row.getStringOr("Key", ""), row.getStringOr("Path", ""));
        }
        ListTag claims = tag.getListOrEmpty("QuizClaims");
        for (int index = 0; index < claims.size(); index++) {
            CompoundTag row = claims.getCompoundOrEmpty(index);
            Identifier program = Identifier.tryParse(row.getStringOr("Program", ""));
            if (program != null) {
                state.quizClaims.put(program, row.getLongOr("Day", 0L));
            }
        }
        return state;
    }

    /**
     * Converts between string lists and NBT string lists. When reading, values turns non-string
     * entries into empty strings.
     */
    private static ListTag strings(List<String> values) { ListTag result = new ListTag(); values.forEach(value -> result.add(StringTag.valueOf(value))); return result; }
    private static List<String> values(ListTag tag) { ArrayList<String> result = new ArrayList<>(); for (int index = 0; index < tag.size(); index++) { result.add(tag.getStringOr(index, "")); } return List.copyOf(result); }
}
