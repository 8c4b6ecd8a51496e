/*
 * Holds the guide definitions read from the datapack: Archive entries, disks, disk categories,
 * wallpapers, tasks, task categories and reward pools, each from its own computer/<kind> folder,
 * plus the reward list format that disks, tasks, programs and terminal commands share. reload
 * parses every folder, keeps the previous list or map object for each part whose contents did not
 * change, publishes the result, fills ComputerDiskData and compiles the custom displays.
 * datapackRevision goes up on every reload and definitionRevision only when a definition changed.
 * encodeRewards writes the shape parseRewards reads, so an encoded receipt parses back to equal
 * rewards.
 */
package com.eltelio.antos.content.guide;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.computer.ComputerDiskData;
import com.eltelio.antos.content.computer.ComputerProgramData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

public final class ComputerGuideData {
    /** Disks without a "category" go to this one; DisksApp uses it for placeholders too. */
    private static final Identifier GENERAL = Identifier.fromNamespaceAndPath("antos", "general");

    /** One Archive page; descriptionKeys are CustomDisplays.content lines (keys and @ markers). */
    public record Entry(Identifier id, String titleKey, String itemId, String coverItemId, List<GalleryItem> gallery,
                        List<String> lookup, List<String> lookupRecipes, List<String> descriptionKeys) {}
    public record GalleryItem(String id, boolean entity) {}
    public record Disk(Identifier id, Identifier category, String titleKey, List<Identifier> entries, String wallpaper,
                       List<Identifier> tasks, String descriptionKey, boolean hidden, DiskFeatures features,
                       List<TaskReward> rewards) {
        /** A disk with no features and no rewards, as DisksApp builds for an undefined id. */
        public Disk(Identifier id, Identifier category, String titleKey, List<Identifier> entries, String wallpaper,
                    List<Identifier> tasks, String descriptionKey, boolean hidden) {
            this(id, category, titleKey, entries, wallpaper, tasks, descriptionKey, hidden, DiskFeatures.EMPTY, List.of());
        }
    }
    public record DiskCategory(Identifier id, String titleKey) {}
    public record Wallpaper(Identifier id, String titleKey) {}
    /** category is an id string, or "" for none; hidden tasks stay out of sight until they can be started. */
    public record Task(Identifier id, String titleKey, String category, String iconItem, String iconEntity,
                       List<Identifier> requires, List<Identifier> requiresAny, List<Objective> objectives,
                       List<TaskReward> rewards, boolean hidden, TaskAppearance appearance) {}
    /** Counts reports of type on target (TaskObjectiveApi) until goal; optional ones do not block completion. */
    public record Objective(Identifier type, Identifier target, int goal, String descriptionKey, boolean optional,
                            boolean notifyPlayer) {}
    public record TaskCategory(Identifier id, String titleKey) {}
    /**
     * Only the fields of its type are set: item (itemId, count), item_pool (poolId, mode "random"
     * or "choice", count), choice (options), antcoins, experience (experiencePoints),
     * experience_levels (count), advancement (target), effect (target, count = seconds) and mail
     * (subject, body).
     */
    public record TaskReward(String type, Identifier itemId, int count, Identifier poolId, String mode,
                             List<RewardOption> options, long antcoins, int experiencePoints, Identifier target,
                             String subject, String body) {}
    public record RewardOption(String title, List<TaskReward> rewards) {}
    public record RewardPool(List<PoolEntry> entries) {}
    /** Exactly one of itemId and poolId is set. */
    public record PoolEntry(int weight, Identifier itemId, int count, Identifier poolId) {}

    private record Definitions(List<Entry> entries, List<Disk> disks, List<Task> tasks, List<TaskCategory> taskCategories,
                               Map<Identifier, DiskCategory> categories, Map<Identifier, Wallpaper> wallpapers,
                               Map<Identifier, RewardPool> pools, boolean unlockAllGameEntries) {}

    /** The definitions with their id indexes and the entriesFor results computed from them. */
    private static final class Published {
        final Definitions definitions;
        final Map<Identifier, Entry> entries = new LinkedHashMap<>();
        final Map<Identifier, Disk> disks = new LinkedHashMap<>();
        final Map<Identifier, Task> tasks = new LinkedHashMap<>();
        final Map<List<List<Identifier>>, List<Entry>> accessible = new ConcurrentHashMap<>();

        Published(Definitions definitions) {
            this.definitions = definitions;
            definitions.entries().forEach(entry -> entries.put(entry.id(), entry));
            definitions.disks().forEach(disk -> disks.put(disk.id(), disk));
            definitions.tasks().forEach(task -> tasks.put(task.id(), task));
        }
    }

    private static volatile Published current = new Published(new Definitions(List.of(), List.of(), List.of(),
            List.of(), Map.of(), Map.of(), Map.of(), false));
    private static volatile long datapackRevision;
    private static volatile long definitionRevision;

    private ComputerGuideData() {}

    /**
     * Reload-listener body. The disk files come from ComputerDiskFiles.load, which the listener
     * passes in, so ComputerDiskData gets disks, files and programs from the same reload.
     */
    public static synchronized void reload(ResourceManager manager, Map<Identifier, String> diskFiles) {
        Map<Identifier, Entry> entries = load(manager, "computer/archive_entry", ComputerGuideData::entry);
        Map<Identifier, Disk> disks = load(manager, "computer/disk", ComputerGuideData::disk);
        Map<Identifier, Task> tasks = load(manager, "computer/task", ComputerGuideData::task);
        Map<Identifier, TaskCategory> taskCategories = load(manager, "computer/task_category",
                (id, json) -> new TaskCategory(id, required(json, "title")));
        Map<Identifier, DiskCategory> categories = load(manager, "computer/disk_category",
                (id, json) -> new DiskCategory(id, required(json, "title")));
        Map<Identifier, Wallpaper> wallpapers = load(manager, "computer/wallpaper",
                (id, json) -> new Wallpaper(id, required(json, "title")));
        Map<Identifier, RewardPool> pools = load(manager, "computer/reward_pool", ComputerGuideData::pool);
        boolean unlockAll = false;
        var options = manager.getResource(Identifier.fromNamespaceAndPath("antos", "computer/guide.json"));
        if (options.isPresent()) {
            try (var reader = options.get().openAsReader()) {
                unlockAll = bool(JsonParser.parseReader(reader).getAsJsonObject(), "unlock_all_game_entries");
            } catch (Exception exception) {
                AntOS.LOGGER.warn("Ignoring malformed computer/guide.json", exception);
            }
        }
        // A part whose contents are unchanged keeps its old object, because DisksApp (disks) and
        // JeiIndex (tasks, pools) detect changes by identity.
        Definitions previous = current.definitions;
        Definitions next = new Definitions(keep(previous.entries(), List.copyOf(entries.values())),
                keep(previous.disks(), List.copyOf(disks.values())), keep(previous.tasks(), List.copyOf(tasks.values())),
                keep(previous.taskCategories(), List.copyOf(taskCategories.values())), keep(previous.categories(), Map.copyOf(categories)),
                keep(previous.wallpapers(), Map.copyOf(wallpapers)), keep(previous.pools(), Map.copyOf(pools)), unlockAll);
        if (!next.equals(previous)) {
            current = new Published(next);
            definitionRevision++;
        }
        ComputerDiskData.apply(disks, diskFiles, ComputerProgramData.load(manager));
        CustomDisplays.apply(CustomDisplays.load(manager));
        datapackRevision++;
        AntOS.LOGGER.info("Loaded {} archive entries, {} disks, {} tasks and {} reward pools",
                entries.size(), disks.size(), tasks.size(), pools.size());
    }

    public static long datapackRevision() { return datapackRevision; }
    public static long definitionRevision() { return definitionRevision; }
    public static Collection<Entry> archiveEntries() { return current.definitions.entries(); }

    /**
     * Entries on any of the disks plus the unlocked ones, in Archive order. The same inputs give
     * back the same List object until the definitions change: ArchiveLookup rebuilds its index
     * whenever it gets a different instance.
     */
    public static List<Entry> entriesFor(List<Identifier> diskIds, List<Identifier> unlockedEntries) {
        Published published = current;
        List<List<Identifier>> key = List.of(List.copyOf(diskIds), List.copyOf(unlockedEntries));
        List<Entry> cached = published.accessible.get(key);
        if (cached != null) return cached;
        Set<Identifier> open = new HashSet<>(unlockedEntries);
        for (Identifier diskId : diskIds) {
            Disk disk = published.disks.get(diskId);
            if (disk != null) open.addAll(disk.entries());
        }
        // Bounded so changing unlock lists cannot grow it without end.
        if (published.accessible.size() >= 64) published.accessible.clear();
        List<Entry> result = published.definitions.entries().stream().filter(entry -> open.contains(entry.id())).toList();
        List<Entry> raced = published.accessible.putIfAbsent(key, result);
        return raced != null ? raced : result;
    }

    public static Entry availableEntry(List<Identifier> diskIds, List<Identifier> unlockedEntries, Identifier entryId) {
        for (Entry entry : entriesFor(diskIds, unlockedEntries)) if (entry.id().equals(entryId)) return entry;
        return null;
    }

    /** The title key, or else the name of the page's item, or else the entry id. */
    public static Component archiveTitle(Entry entry) {
        if (!entry.titleKey().isBlank()) return Component.translatable(entry.titleKey());
        Identifier item = entry.itemId().isBlank() ? null : Identifier.tryParse(entry.itemId());
        return (item == null ? Optional.<Component>empty()
                : BuiltInRegistries.ITEM.getOptional(item).<Component>map(found -> new ItemStack(found).getHoverName()))
                .orElse(Component.literal(entry.id().toString()));
    }

    public static Disk disk(Identifier id) { return id == null ? null : current.disks.get(id); }

    /** The same List object while the disk definitions are unchanged; DisksApp compares it by identity. */
    public static List<Disk> disks() { return current.definitions.disks(); }

    /** Disk art: textures/gui/disk/<path>.png in the disk's namespace. */
    public static Identifier diskTexture(Identifier diskId) {
        return Identifier.fromNamespaceAndPath(diskId.getNamespace(), "gui/disk/" + diskId.getPath());
    }

    public static DiskCategory category(Identifier id) { return id == null ? null : current.definitions.categories().get(id); }
    public static Wallpaper wallpaper(Identifier id) { return id == null ? null : current.definitions.wallpapers().get(id); }
    /** Set by "unlock_all_game_entries" in antos:computer/guide.json. */
    public static boolean unlockAllGameEntries() { return current.definitions.unlockAllGameEntries(); }
    public static Collection<Task> tasks() { return current.definitions.tasks(); }
    public static Task task(Identifier id) { return id == null ? null : current.tasks.get(id); }
    public static Iterable<TaskCategory> taskCategories() { return current.definitions.taskCategories(); }
    public static Map<Identifier, RewardPool> taskRewardPools() { return current.definitions.pools(); }
    public static RewardPool taskRewardPool(Identifier id) { return id == null ? null : current.definitions.pools().get(id); }

    /**
     * Reads one reward object or an array of them; null or JSON null gives an empty list. A strict
     * parse throws on the first bad reward, otherwise bad rewards are logged and left out.
     */
    public static List<TaskReward> parseRewards(Identifier source, JsonElement json, boolean strict) {
        if (json == null || json.isJsonNull()) return List.of();
        List<JsonElement> rows = new ArrayList<>();
        if (json.isJsonArray()) json.getAsJsonArray().forEach(rows::add);
        else rows.add(json);
        List<TaskReward> rewards = new ArrayList<>();
        for (JsonElement row : rows) {
            try {
                rewards.add(reward(row.getAsJsonObject(), true));
            } catch (RuntimeException exception) {
                if (strict) throw new IllegalArgumentException("Invalid reward in " + source + ": " + exception.getMessage(), exception);
                AntOS.LOGGER.warn("Ignoring invalid reward in {}: {}", source, exception.getMessage());
            }
        }
        return List.copyOf(rewards);
    }

    public static JsonArray encodeRewards(List<TaskReward> rewards) {
        JsonArray array = new JsonArray();
        for (TaskReward reward : rewards) {
            JsonObject json = new JsonObject();
            json.addProperty("type", reward.type());
            switch (reward.type()) {
                case "item" -> { json.addProperty("item", reward.itemId().toString()); json.addProperty("count", reward.count()); }
                case "item_pool" -> {
                    json.addProperty("pool", reward.poolId().toString());
                    json.addProperty("mode", reward.mode());
                    json.addProperty("count", reward.count());
                }
                case "choice" -> {
                    JsonArray options = new JsonArray();
                    for (RewardOption option : reward.options()) {
                        JsonObject encoded = new JsonObject();
                        encoded.addProperty("title", option.title());
                        encoded.add("rewards", encodeRewards(option.rewards()));
                        options.add(encoded);
                    }
                    json.add("options", options);
                }
                case "antcoins" -> json.addProperty("amount", reward.antcoins());
                case "experience" -> json.addProperty("amount", reward.experiencePoints());
                case "experience_levels" -> json.addProperty("count", reward.count());
                case "advancement" -> json.addProperty("target", reward.target().toString());
                case "effect" -> { json.addProperty("target", reward.target().toString()); json.addProperty("count", reward.count()); }
                case "mail" -> { json.addProperty("subject", reward.subject()); json.addProperty("body", reward.body()); }
                default -> { }
            }
            array.add(json);
        }
        return array;
    }

    /** Options may hold any reward except another choice. */
    private static TaskReward reward(JsonObject json, boolean choiceAllowed) {
        String type = string(json, "type", "");
        // count, subject and body are read only for the types that use them, so encoding and
        // parsing again gives an equal reward.
        int count = Set.of("item", "item_pool", "experience_levels", "effect").contains(type) ? integer(json, "count", 1) : 1;
        if (count < 1) throw new IllegalArgumentException("count must be at least 1");
        Identifier item = null, pool = null, target = null;
        String mode = "", subject = "", body = "";
        List<RewardOption> options = List.of();
        long antcoins = 0;
        int experience = 0;
        switch (type) {
            case "item" -> item = id(json, "item");
            case "item_pool" -> {
                pool = id(json, "pool");
                mode = string(json, "mode", "random");
                if (!mode.equals("random") && !mode.equals("choice")) throw new IllegalArgumentException("mode must be random or choice");
            }
            case "choice" -> {
                if (!choiceAllowed || !json.has("options")) throw new IllegalArgumentException("choice needs options and cannot be nested");
                List<RewardOption> parsed = new ArrayList<>();
                for (JsonElement element : json.getAsJsonArray("options")) {
                    JsonObject option = element.getAsJsonObject();
                    List<TaskReward> rewards = new ArrayList<>();
                    if (option.has("rewards")) for (JsonElement row : option.getAsJsonArray("rewards")) rewards.add(reward(row.getAsJsonObject(), false));
                    parsed.add(new RewardOption(string(option, "title", ""), List.copyOf(rewards)));
                }
                if (parsed.isEmpty()) throw new IllegalArgumentException("choice needs options");
                options = List.copyOf(parsed);
            }
            case "antcoins" -> antcoins = positive(json.has("amount") ? json.get("amount").getAsLong() : 0);
            case "experience" -> experience = (int) positive(json.has("amount") ? json.get("amount").getAsInt() : 0);
            case "experience_levels" -> { }
            case "mail" -> { subject = string(json, "subject", ""); body = string(json, "body", ""); }
            case "advancement", "effect" -> target = id(json, "target");
            default -> throw new IllegalArgumentException("unknown reward type '" + type + "'");
        }
        return new TaskReward(type, item, count, pool, mode, options, antcoins, experience, target, subject, body);
    }

    private static Entry entry(Identifier id, JsonObject json) {
        List<GalleryItem> gallery = new ArrayList<>();
        if (json.has("gallery")) for (JsonElement element : json.getAsJsonArray("gallery")) {
            JsonObject item = element.getAsJsonObject();
            gallery.add(new GalleryItem(itemString(string(item, "id", "")), bool(item, "entity")));
        }
        // Item ids are normalized, so "stone" is stored as "minecraft:stone", the form Look-up
        // compares with; tags keep their leading "#".
        List<String> lookup = strings(json, "lookup").stream()
                .map(value -> value.startsWith("#") ? "#" + itemString(value.substring(1)) : itemString(value)).toList();
        return new Entry(id, string(json, "title", ""), itemString(string(json, "item", "")),
                itemString(string(json, "cover_item", "")), List.copyOf(gallery), lookup,
                strings(json, "lookup_recipes").stream().map(ComputerGuideData::itemString).toList(),
                CustomDisplays.content(json.get("content")));
    }

    private static Disk disk(Identifier id, JsonObject json) {
        return new Disk(id, json.has("category") ? id(json, "category") : GENERAL, required(json, "title"),
                ids(json, "entries"), string(json, "wallpaper", ""), ids(json, "tasks"), string(json, "description", ""),
                bool(json, "hidden"), DiskFeatures.parse(json), parseRewards(id, json.get("rewards"), true));
    }

    private static Task task(Identifier id, JsonObject json) {
        List<Objective> objectives = new ArrayList<>();
        if (json.has("objectives")) for (JsonElement element : json.getAsJsonArray("objectives")) {
            JsonObject objective = element.getAsJsonObject();
            int goal = integer(objective, "goal", 1);
            if (goal < 1) throw new IllegalArgumentException("goal must be at least 1");
            objectives.add(new Objective(id(objective, "type"), id(objective, "target"), goal,
                    string(objective, "description", ""), bool(objective, "optional"), bool(objective, "notify")));
        }
        String category = string(json, "category", "");
        return new Task(id, required(json, "title"), category.isBlank() ? "" : Identifier.parse(category).toString(),
                itemString(string(json, "icon_item", "")), string(json, "icon_entity", ""), ids(json, "requires"),
                ids(json, "requires_any"), List.copyOf(objectives), parseRewards(id, json.get("rewards"), true),
                bool(json, "hidden"), json.has("appearance") ? TaskAppearance.parse(json.getAsJsonObject("appearance"))
                        : TaskAppearance.DEFAULT);
    }

    private static RewardPool pool(Identifier id, JsonObject json) {
        List<PoolEntry> entries = new ArrayList<>();
        if (json.has("entries")) for (JsonElement element : json.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            Identifier item = present(entry, "item") ? id(entry, "item") : null;
            Identifier nested = present(entry, "pool") ? id(entry, "pool") : null;
            if ((item == null) == (nested == null)) throw new IllegalArgumentException("a pool entry needs either item or pool");
            entries.add(new PoolEntry(integer(entry, "weight", 1), item, Math.max(1, integer(entry, "count", 1)), nested));
        }
        if (entries.isEmpty()) throw new IllegalArgumentException("a reward pool needs entries");
        return new RewardPool(List.copyOf(entries));
    }

    /**
     * Parses every .json file below folder, in id order; "antos:computer/disk/intro.json" gets the
     * id "antos:intro". A file that fails to parse is logged and left out. The Antazon loaders
     * read their folders through it too.
     */
    public static <T> Map<Identifier, T> load(ResourceManager manager, String folder, BiFunction<Identifier, JsonObject, T> parser) {
        Map<Identifier, T> loaded = new LinkedHashMap<>();
        var resources = manager.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList();
        for (var resource : resources) {
            String path = resource.getKey().getPath();
            Identifier id = Identifier.fromNamespaceAndPath(resource.getKey().getNamespace(),
                    path.substring(folder.length() + 1, path.length() - ".json".length()));
            try (var reader = resource.getValue().openAsReader()) {
                loaded.put(id, parser.apply(id, JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception exception) {
                AntOS.LOGGER.warn("Ignoring malformed {} {}: {}", folder, id, exception.getMessage());
            }
        }
        return loaded;
    }

    private static <T> T keep(T previous, T next) { return previous.equals(next) ? previous : next; }

    private static long positive(long value) {
        if (value <= 0) throw new IllegalArgumentException("amount must be positive");
        return value;
    }

    private static boolean present(JsonObject object, String key) { return object.has(key) && !object.get(key).isJsonNull(); }
    private static String string(JsonObject object, String key, String fallback) { return present(object, key) ? object.get(key).getAsString() : fallback; }
    private static boolean bool(JsonObject object, String key) { return present(object, key) && object.get(key).getAsBoolean(); }
    private static int integer(JsonObject object, String key, int fallback) { return present(object, key) ? object.get(key).getAsInt() : fallback; }

    private static String required(JsonObject object, String key) {
        String value = string(object, key, "");
        if (value.isBlank()) throw new IllegalArgumentException(key + " is required");
        return value;
    }

    private static Identifier id(JsonObject object, String key) { return Identifier.parse(required(object, key)); }

    /** Blank stays blank; anything else must be an identifier and is written in full. */
    private static String itemString(String value) { return value.isBlank() ? "" : Identifier.parse(value).toString(); }

    private static List<String> strings(JsonObject object, String key) {
        if (!present(object, key)) return List.of();
        List<String> values = new ArrayList<>();
        for (JsonElement element : object.getAsJsonArray(key)) values.add(element.getAsString());
        return List.copyOf(values);
    }

    private static List<Identifier> ids(JsonObject object, String key) {
        return strings(object, key).stream().map(Identifier::parse).distinct().toList();
    }
}
