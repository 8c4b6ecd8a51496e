/*
 * The Antazon catalog from the datapack: products under antazon/product and the item pools they may
 * draw on under antazon/item_pool. reload is the body of the datapack reload listener; it also loads
 * the sell rules and the deal campaigns. A product naming an item pool becomes one product per pool
 * entry, with the id "<product>/<item path>" and the entry's item as its first reward; all of them
 * share the product's own id as their limit key, so stock, limits and deals count them together. A
 * pool with a rotation offers only `size` of its entries in each period of `days` Minecraft days.
 * version grows whenever a reload changes the products.
 */
package com.eltelio.antos.content.antazon;

import com.eltelio.antos.content.guide.ComputerGuideData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class AntazonData {
    private static final Set<String> RESETS = Set.of("none", "minecraft_day", "minecraft_week");
    private static final Set<String> VARIANT_MODES = Set.of("choose", "random", "all");

    private static volatile List<Product> products = List.of();
    private static volatile Map<Identifier, Product> byId = Map.of();
    private static volatile long version;

    private AntazonData() {
    }

    public static synchronized void reload(ResourceManager manager) {
        Map<Identifier, ItemPool> pools = ComputerGuideData.load(manager, "antazon/item_pool", AntazonData::pool);
        List<Product> loaded = new ArrayList<>();
        ComputerGuideData.load(manager, "antazon/product", (id, json) -> products(id, json, pools)).values().forEach(loaded::addAll);
        if (!loaded.equals(products)) {
            Map<Identifier, Product> index = new LinkedHashMap<>();
            loaded.forEach(product -> index.putIfAbsent(product.id(), product));
            products = List.copyOf(loaded);
            byId = index;
            version++;
        }
        AntazonSellData.reload(manager);
        AntazonDeals.reload(manager);
    }

    public static long version() {
        return version;
    }

    /** Every loaded product, disabled ones included, in id order. */
    public static List<Product> products() {
        return products;
    }

    static Product product(Identifier id) {
        return id == null ? null : byId.get(id);
    }

    /** False only for a pool entry whose pool rotates and leaves it out on that day. */
    public static boolean availableOn(Product product, long day) {
        ItemPool pool = product.itemPool();
        if (product.poolEntry() == null || pool == null || pool.rotation() == null) return true;
        List<PoolEntry> entries = new ArrayList<>(pool.entries());
        Collections.shuffle(entries, new Random(pool.id().hashCode() * 31L + day / pool.rotation().days()));
        return entries.subList(0, Math.min(pool.rotation().size(), entries.size())).contains(product.poolEntry());
    }

    /** The product's own id; the entries of a pool product share it. */
    public static Identifier limitKey(Product product) {
        return product.definition();
    }

    private static List<Product> products(Identifier id, JsonObject json, Map<Identifier, ItemPool> pools) {
        String name = required(json, "name");
        List<Reward> rewards = new ArrayList<>();
        for (JsonElement element : array(json, "rewards")) {
            JsonObject reward = element.getAsJsonObject();
            rewards.add(new Reward(item(reward, "item"), positive(integer(reward, "count", 1))));
        }
        Variants variants = null;
        if (json.has("variants")) {
            JsonObject object = json.getAsJsonObject("variants");
            String mode = string(object, "mode", "choose");
            List<Identifier> items = new ArrayList<>();
            for (JsonElement element : array(object, "items")) items.add(item(element.getAsString()));
            if (!VARIANT_MODES.contains(mode) || items.isEmpty()) throw new IllegalArgumentException("bad variants");
            variants = new Variants(mode, List.copyOf(items));
        }
        List<Payment> payments = new ArrayList<>();
        for (JsonElement element : array(json, "payments")) payments.add(payment(element.getAsJsonObject()));
        if (payments.isEmpty()) throw new IllegalArgumentException("payments are required");
        JsonObject limits = json.has("availability") ? json.getAsJsonObject("availability") : new JsonObject();
        Availability availability = new Availability(Math.max(0, integer(limits, "server_stock", 0)),
                Math.max(0, integer(limits, "player_limit", 0)), reset(limits, "player_limit_reset"));
        Unlock unlock = unlock(json);
        boolean enabled = !json.has("enabled") || json.get("enabled").getAsBoolean();
        boolean hidden = json.has("hidden_until_unlocked") && json.get("hidden_until_unlocked").getAsBoolean();
        if (!json.has("item_pool")) {
            return List.of(new Product(id, id, enabled, name, List.copyOf(rewards), variants, List.copyOf(payments), hidden,
                    null, null, availability, unlock.tasks(), unlock.disks(), unlock.commands(), unlock.mode()));
        }
        ItemPool pool = pools.get(Identifier.parse(json.get("item_pool").getAsString()));
        if (pool == null) throw new IllegalArgumentException("unknown item_pool");
        List<Product> entries = new ArrayList<>();
        for (PoolEntry entry : pool.entries()) {
            List<Reward> withEntry = new ArrayList<>();
            withEntry.add(new Reward(entry.item(), entry.count()));
            withEntry.addAll(rewards);
            entries.add(new Product(id.withSuffix("/" + entry.item().getPath()), id, enabled, name, List.copyOf(withEntry),
                    variants, List.copyOf(payments), hidden, entry, pool, availability,
                    unlock.tasks(), unlock.disks(), unlock.commands(), unlock.mode()));
        }
        return entries;
    }

    /** "antcoins" needs only an amount; "item" pays with an item id, or an item tag written "#tag". */
    private static Payment payment(JsonObject json) {
        String type = string(json, "type", "antcoins");
        int amount = positive(integer(json, "amount", 0));
        if (type.equals("antcoins")) return new Payment(type, "", amount);
        if (!type.equals("item")) throw new IllegalArgumentException("unknown payment type " + type);
        String resource = required(json, "resource");
        return new Payment(type, resource.startsWith("#") ? "#" + Identifier.parse(resource.substring(1)) : item(resource).toString(), amount);
    }

    /** Duplicate items of a pool are left out, since entry product ids are made from the item path. */
    private static ItemPool pool(Identifier id, JsonObject json) {
        Map<String, PoolEntry> entries = new LinkedHashMap<>();
        for (JsonElement element : array(json, "entries")) {
            JsonObject entry = element.getAsJsonObject();
            Identifier item = item(entry, "item");
            entries.putIfAbsent(item.getPath(), new PoolEntry(item, positive(integer(entry, "count", 1))));
        }
        if (entries.isEmpty()) throw new IllegalArgumentException("entries are required");
        Rotation rotation = null;
        if (json.has("rotation")) {
            JsonObject object = json.getAsJsonObject("rotation");
            rotation = new Rotation(positive(integer(object, "size", 1)), positive(integer(object, "days", 1)));
        }
        return new ItemPool(id, List.copyOf(entries.values()), rotation);
    }

    /** The "unlock" object: mode ("all" unless given) and the task, disk and command ids. */
    static Unlock unlock(JsonObject json) {
        JsonObject object = json.has("unlock") ? json.getAsJsonObject("unlock") : new JsonObject();
        return new Unlock(string(object, "mode", "all"), ids(object, "tasks"), ids(object, "disks"), ids(object, "commands"));
    }

    static String reset(JsonObject json, String key) {
        String reset = string(json, key, "none");
        if (!RESETS.contains(reset)) throw new IllegalArgumentException("unknown reset " + reset);
        return reset;
    }

    static Identifier item(JsonObject json, String key) {
        return item(required(json, key));
    }

    static String string(JsonObject json, String key, String fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : fallback;
    }

    static String required(JsonObject json, String key) {
        String value = string(json, key, "");
        if (value.isBlank()) throw new IllegalArgumentException(key + " is required");
        return value;
    }

    static int positive(int value) {
        if (value <= 0) throw new IllegalArgumentException("amounts must be positive");
        return value;
    }

    private static Identifier item(String text) {
        Identifier id = Identifier.parse(text);
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("unknown item " + id);
        return id;
    }

    private static List<JsonElement> array(JsonObject json, String key) {
        List<JsonElement> elements = new ArrayList<>();
        if (json.has(key)) json.getAsJsonArray(key).forEach(elements::add);
        return elements;
    }

    private static List<Identifier> ids(JsonObject json, String key) {
        List<Identifier> ids = new ArrayList<>();
        for (JsonElement element : array(json, key)) ids.add(Identifier.parse(element.getAsString()));
        return List.copyOf(ids);
    }

    /**
     * One listing. definition is the id of the product file; poolEntry and itemPool are set only on
     * the entries of a pool product, and variants only when the buyer gets variant items.
     */
    public record Product(Identifier id, Identifier definition, boolean enabled, String name, List<Reward> rewards,
            Variants variants, List<Payment> payments, boolean hiddenUntilUnlocked, PoolEntry poolEntry, ItemPool itemPool,
            Availability availability, List<Identifier> unlockTasks, List<Identifier> unlockDisks,
            List<Identifier> unlockCommands, String unlockMode) {
        public List<Identifier> variantItems() {
            return variants == null ? List.of() : variants.items();
        }
    }

    public record Reward(Identifier item, int count) {
    }

    /** mode "choose" lets the buyer pick one item, "random" gives one at random, "all" gives each. */
    public record Variants(String mode, List<Identifier> items) {
    }

    /** One payment option: type "antcoins" (resource "") or "item" (an item id or "#tag"), amount per unit. */
    public record Payment(String type, String resource, int amount) {
    }

    public record PoolEntry(Identifier item, int count) {
    }

    public record ItemPool(Identifier id, List<PoolEntry> entries, Rotation rotation) {
    }

    public record Rotation(int size, int days) {
    }

    /** 0 means no server stock cap or no player limit; the reset is none, minecraft_day or minecraft_week. */
    public record Availability(int serverStock, int playerLimit, String playerLimitReset) {
    }

    record Unlock(String mode, List<Identifier> tasks, List<Identifier> disks, List<Identifier> commands) {
    }
}
