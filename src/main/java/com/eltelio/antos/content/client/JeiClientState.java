/*
 * Rebuilds the client's copy of the AntOS JEI data from chunked, gzip-compressed JSON payloads and
 * hands it to registered listeners. update collects the chunks per kind in PENDING until every
 * part is present, then joins, decompresses and parses them into an immutable Definitions (kind 0)
 * or a per-player State (kind 1). A State is accepted only when its version equals that of the
 * current Definitions, so definitions must arrive first. Readers call definitions() and state() at
 * any time and are told of each successful change through the listeners.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.network.JeiSyncPayload;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class JeiClientState {
    /**
     * Status codes decoded from State task entries; taskStatus returns -1, which is none of these,
     * for a task the state does not list.
     */
    public static final int TASK_LOCKED = 0;
    public static final int TASK_AVAILABLE = 1;
    public static final int TASK_COMPLETE = 2;
    public static final int TASK_CLAIMED = 3;

    /**
     * Copy-on-write, so a listener may be added while notifyListeners is iterating without a
     * ConcurrentModificationException.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Half-received transfers keyed by payload kind, so a definitions transfer and a state
     * transfer can be assembled side by side.
     */
    private static final Map<Integer, Pending> PENDING = new HashMap<>();
    /**
     * Each update replaces the whole record, so a reader holding one never sees fields from two
     * different payloads.
     */
    private static volatile Definitions definitions = Definitions.EMPTY;
    private static volatile State state = State.EMPTY;

    private JeiClientState() {}

    public static void addListener(Runnable listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    public static Definitions definitions() { return definitions; }
    public static State state() { return state; }

    /**
     * Drops partial transfers as well, then notifies so listeners see the empty data.
     */
    public static void clear() {
        PENDING.clear();
        definitions = Definitions.EMPTY;
        state = State.EMPTY;
        notifyListeners();
    }

    public static void update(JeiSyncPayload payload) {
        Pending pending = PENDING.get(payload.kind());
        // A new transfer starts when none is pending, the version or part count changed, or part 0
        // arrives again; part 0 therefore always discards older chunks of that kind.
        if (pending == null
                || pending.version != payload.version()
                || pending.parts.length != payload.parts()
                || payload.part() == 0) {
            // Part counts outside 1 to 64 or out-of-range part numbers are dropped before any
            // buffer is allocated.
            if (payload.parts() < 1 || payload.parts() > 64
                    || payload.part() < 0 || payload.part() >= payload.parts()) return;
            pending = new Pending(payload.version(), new byte[payload.parts()][]);
            PENDING.put(payload.kind(), pending);
        }
        // Repeats the range check for chunks added to an existing transfer, which skipped the
        // block above.
        if (payload.part() < 0 || payload.part() >= pending.parts.length) return;
        // A duplicate part simply overwrites the earlier copy.
        pending.parts[payload.part()] = payload.data();
        // Example: with parts = 3, parts 0 and 2 leave slot 1 null and return here; part 1
        // completes the set.
        for (byte[] part : pending.parts) if (part == null) return;
        // Removed before decoding, so a corrupt transfer is not retried and the next chunk starts
        // fresh.
        PENDING.remove(payload.kind());

        String text;
        try {
            text = decompress(pending.parts);
        } catch (IOException exception) {
            AntOS.LOGGER.warn("Ignoring unreadable AntOS JEI data", exception);
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            // Kind 0 carries definitions, kind 1 carries per-player state.
            if (payload.kind() == 0) {
                definitions = Definitions.parse(root);
                // New definitions invalidate a state from another version, because State indexes
                // refer to definition list positions.
                if (state.version() != definitions.version()) state = State.EMPTY;
            } else if (payload.kind() == 1) {
                State parsed = State.parse(root);
                // Dropped silently, with no notification, until matching definitions have arrived.
                if (parsed.version() != definitions.version()) return;
                state = parsed;
            } else {
                // Unknown kinds are ignored; their assembled chunks are already discarded.
                return;
            }
        } catch (RuntimeException exception) {
            AntOS.LOGGER.warn("Ignoring malformed AntOS JEI data", exception);
            return;
        }
        // Listeners run only after a payload was fully accepted.
        notifyListeners();
    }

    private static void notifyListeners() {
        // A failing listener is logged and does not stop the remaining ones.
        for (Runnable listener : LISTENERS) {
            try { listener.run(); } catch (RuntimeException exception) {
                AntOS.LOGGER.error("AntOS JEI listener failed", exception);
            }
        }
    }

    private static String decompress(byte[][] parts) throws IOException {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // Chunks are concatenated in part order before gunzipping, since the gzip stream spans all
        // of them.
        for (byte[] part : parts) joined.write(part);
        try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(joined.toByteArray()))) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    /**
     * Missing, non-primitive or non-numeric values yield the fallback; getAsInt on text such as
     * "abc" throws and is caught.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        JsonElement value = object.get(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    private static long number(JsonObject object, String key, long fallback) {
        JsonElement value = object.get(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsLong() : fallback;
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    private static double decimal(JsonObject object, String key, double fallback) {
        JsonElement value = object.get(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsDouble() : fallback;
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    /**
     * Missing or non-primitive values read as false.
     */
    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /**
     * A fresh empty array lets callers loop without null checks.
     */
    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> values = new ArrayList<>();
        for (JsonElement value : array(object, key)) {
            // Non-primitive elements are skipped rather than failing the payload.
            if (value.isJsonPrimitive()) values.add(value.getAsString());
        }
        return List.copyOf(values);
    }

    private static BitSet bits(JsonObject object, String key) {
        BitSet values = new BitSet();
        for (JsonElement value : array(object, key)) {
            // Not guarded: a non-numeric or negative entry throws here and update rejects the
            // whole payload.
            if (value.isJsonPrimitive()) values.set(value.getAsInt());
        }
        return values;
    }

    private static Map<String, String> map(JsonObject object, String key) {
        Map<String, String> values = new HashMap<>();
        JsonElement value = object.get(key);
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonPrimitive()) values.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        return Map.copyOf(values);
    }

    /**
     * A missing or non-object "unlock" gives NONE, whose mode is "all" with no requirements.
     */
    private static Unlock unlock(JsonObject entry) {
        JsonElement value = entry.get("unlock");
        if (value == null || !value.isJsonObject()) return Unlock.NONE;
        JsonObject object = value.getAsJsonObject();
        return new Unlock(string(object, "mode", "all"), strings(object, "tasks"), strings(object, "disks"), strings(object, "commands"));
    }

    public record Definitions(long version, List<Listing> listings, List<Sell> sell,
                              List<Task> tasks, Map<String, String> taskTitles, Map<String, String> diskTitles) {
        static final Definitions EMPTY = new Definitions(0, List.of(), List.of(), List.of(), Map.of(), Map.of());

        static Definitions parse(JsonObject root) {
            List<Listing> listings = new ArrayList<>();
            for (JsonElement value : array(root, "listings")) {
                // Each element must be an object; otherwise the exception aborts the whole
                // definitions payload.
                JsonObject object = value.getAsJsonObject();
                List<Stack> rewards = new ArrayList<>();
                for (JsonElement reward : array(object, "rewards")) {
                    JsonObject item = reward.getAsJsonObject();
                    // Listing rewards always get chance 1.0 and no group; only task items read
                    // those fields.
                    rewards.add(new Stack(string(item, "item", ""), integer(item, "count", 1), 1.0, ""));
                }
                List<Payment> payments = new ArrayList<>();
                for (JsonElement cost : array(object, "payments")) {
                    JsonObject payment = cost.getAsJsonObject();
                    payments.add(new Payment(string(payment, "type", ""), string(payment, "resource", ""), integer(payment, "amount", 0)));
                }
                // The index is the position in this list, which is how State bitsets and deal keys
                // refer to listings.
                listings.add(new Listing(listings.size(), string(object, "id", ""), string(object, "name", ""),
                        string(object, "pool_item", ""), string(object, "variant_mode", ""), strings(object, "variants"),
                        List.copyOf(rewards), List.copyOf(payments), bool(object, "hidden"), bool(object, "rotating"),
                        integer(object, "stock", 0), integer(object, "limit", 0), string(object, "limit_reset", "none"), unlock(object)));
            }

            List<Sell> sell = new ArrayList<>();
            for (JsonElement value : array(root, "sell")) {
                JsonObject object = value.getAsJsonObject();
                sell.add(new Sell(sell.size(), string(object, "item", ""), integer(object, "value", 0),
                        integer(object, "limit", 0), string(object, "limit_reset", "none"), bool(object, "hidden"), unlock(object)));
            }

            List<Task> tasks = new ArrayList<>();
            for (JsonElement value : array(root, "tasks")) {
                JsonObject object = value.getAsJsonObject();
                List<Stack> items = new ArrayList<>();
                for (JsonElement itemValue : array(object, "items")) {
                    JsonObject item = itemValue.getAsJsonObject();
                    items.add(new Stack(string(item, "item", ""), integer(item, "count", 1),
                            decimal(item, "chance", 1.0), string(item, "group", "")));
                }
                tasks.add(new Task(tasks.size(), string(object, "id", ""), string(object, "title", ""),
                        string(object, "category", ""), List.copyOf(items), number(object, "antcoins", 0),
                        integer(object, "experience", 0), integer(object, "levels", 0),
                        strings(object, "requires"), strings(object, "requires_any")));
            }

            return new Definitions(number(root, "version", 0), List.copyOf(listings), List.copyOf(sell),
                    List.copyOf(tasks), map(root, "titles"), map(root, "disks"));
        }
    }

    public record State(long version, boolean signedIn, boolean account, BitSet locked,
                        BitSet unavailable, Map<Integer, Deal> deals, BitSet sellLocked,
                        Map<Integer, Integer> tasks) {
        static final State EMPTY = new State(0, false, false, new BitSet(), new BitSet(), Map.of(), new BitSet(), Map.of());

        static State parse(JsonObject root) {
            Map<Integer, Deal> deals = new HashMap<>();
            // Read once so every deal's end time is measured from the same receipt moment.
            long received = System.currentTimeMillis();
            for (JsonElement value : array(root, "deals")) {
                JsonObject object = value.getAsJsonObject();
                List<Integer> prices = new ArrayList<>();
                // Prices are read with getAsInt directly, so a bad price rejects the whole state
                // payload.
                for (JsonElement price : array(object, "prices")) prices.add(price.getAsInt());
                long duration = number(object, "ends_in_ms", 0);
                deals.put(integer(object, "i", -1), new Deal(string(object, "label", ""),
                        integer(object, "discount", 0), integer(object, "remaining", -1),
                        duration > 0 ? received + duration : 0, List.copyOf(prices)));
            }

            // Each task entry packs the task index and its status as index * 4 + status.
            Map<Integer, Integer> tasks = new HashMap<>();
            // Example: entry 13 gives task index 3 with status 1, TASK_AVAILABLE; a repeated index
            // keeps the last status.
            for (JsonElement value : array(root, "tasks")) {
                int entry = value.getAsInt();
                tasks.put(entry / 4, entry % 4);
            }

            return new State(number(root, "version", 0), bool(root, "signed_in"), bool(root, "account"),
                    bits(root, "locked"), bits(root, "unavailable"), Map.copyOf(deals),
                    bits(root, "sell_locked"), Map.copyOf(tasks));
        }

        /**
         * Indexes absent from a bitset read as false, so an empty state reports everything
         * unlocked and available.
         */
        public boolean listingLocked(Listing listing) { return locked.get(listing.index()); }
        public boolean listingUnavailable(Listing listing) { return unavailable.get(listing.index()); }
        public Deal deal(Listing listing) { return deals.get(listing.index()); }
        public boolean sellLocked(Sell rule) { return sellLocked.get(rule.index()); }
        public int taskStatus(Task task) { return tasks.getOrDefault(task.index(), -1); }
    }

    public record Listing(int index, String id, String name, String poolItem, String variantMode,
                          List<String> variants, List<Stack> rewards, List<Payment> payments,
                          boolean hidden, boolean rotating, int stock, int limit,
                          String limitReset, Unlock unlock) {}
    public record Sell(int index, String item, int value, int limit, String limitReset, boolean hidden, Unlock unlock) {}
    public record Task(int index, String id, String title, String category, List<Stack> items,
                       long antcoins, int experience, int levels, List<String> requires,
                       List<String> requiresAny) {}
    public record Stack(String item, int count, double chance, String group) {}
    public record Payment(String type, String resource, int amount) {}
    public record Deal(String label, int discount, int remaining, long endsAt, List<Integer> prices) {}
    public record Unlock(String mode, List<String> tasks, List<String> disks, List<String> commands) {
        static final Unlock NONE = new Unlock("all", List.of(), List.of(), List.of());
        /**
         * Ignores mode, so an Unlock with mode "any" but no lists is still empty.
         */
        public boolean empty() { return tasks.isEmpty() && disks.isEmpty() && commands.isEmpty(); }
    }

    /**
     * One in-progress transfer: its version and one slot per part, null until that part arrives.
     */
    private static final class Pending {
        private final long version;
        private final byte[][] parts;
        private Pending(long version, byte[][] parts) {
            this.version = version;
            this.parts = parts;
        }
    }
}
