/*
 * The MERCHANT marketplace's JSON store: one file in the world's data folder whose root holds the
 * arrays listings, trades, shipments and requests, and at times a pending object and a deferred
 * array. Callers change a deep-copied snapshot and commit it whole; the file is written beside the
 * old one, forced to disk and moved over it, so a crash leaves either the old or the new root. The
 * static helpers read and check rows of a root: lookups, lot totals, request replays, purchase
 * quotes, delivery batches and payment prices.
 */
package com.eltelio.antos.content.merchant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class MerchantStore {
    private static final String[] COLLECTIONS = {"listings", "trades", "shipments", "requests"};
    /**
     * Request records kept per account, newest first; a client only ever resends its latest
     * request, and older records are dropped so the file does not grow without end.
     */
    private static final int REQUESTS_PER_ACCOUNT = 100;

    private final Path file;
    /**
     * The last committed root. A failed commit sets it to null, since the file may then hold
     * either root, and the next access reads the file again.
     */
    private JsonObject root;

    public MerchantStore(Path file) throws IOException {
        this.file = file;
        root = load();
    }

    public synchronized JsonObject snapshot() throws IOException {
        return current().deepCopy();
    }

    /**
     * Hands the committed root itself to the reader, which must not change it; this spares the
     * copy a snapshot makes.
     */
    public synchronized JsonObject read(Function<JsonObject, JsonObject> reader) throws IOException {
        return reader.apply(current());
    }

    public synchronized boolean hasPending() throws IOException {
        return current().has("pending");
    }

    public synchronized boolean hasDeferred(String player) throws IOException {
        JsonObject value = current();
        if (!value.has("deferred")) return false;
        for (JsonElement element : value.getAsJsonArray("deferred")) {
            if (player.equals(text(element.getAsJsonObject(), "player"))) return true;
        }
        return false;
    }

    /**
     * Writes the whole root and keeps a copy of it, so later edits of the caller's object do not
     * reach the store until committed again.
     */
    public synchronized void commit(JsonObject next) throws IOException {
        trimRequests(next);
        JsonObject copy = next.deepCopy();
        root = null;
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer bytes = ByteBuffer.wrap(copy.toString().getBytes(StandardCharsets.UTF_8));
            while (bytes.hasRemaining()) channel.write(bytes);
            channel.force(true);
        }
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
        root = copy;
    }

    private JsonObject current() throws IOException {
        if (root == null) root = load();
        return root;
    }

    /**
     * A missing file gives a fresh root; an unreadable one fails, so it is never overwritten by an
     * empty store. Every collection array exists afterwards.
     */
    private JsonObject load() throws IOException {
        JsonObject value = new JsonObject();
        if (Files.exists(file)) {
            try {
                value = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            } catch (RuntimeException exception) {
                throw new IOException("Unreadable MERCHANT store " + file, exception);
            }
        }
        for (String collection : COLLECTIONS) if (!value.has(collection)) value.add(collection, new JsonArray());
        return value;
    }

    // Walks from the newest record back, so each account keeps its latest records.
    private static void trimRequests(JsonObject root) {
        JsonArray requests = root.getAsJsonArray("requests");
        Map<String, Integer> kept = new HashMap<>();
        for (int index = requests.size() - 1; index >= 0; index--) {
            if (kept.merge(text(requests.get(index).getAsJsonObject(), "account"), 1, Integer::sum) > REQUESTS_PER_ACCOUNT) {
                requests.remove(index);
            }
        }
    }

    /**
     * The row of the collection with this id; an absent listing fails as listing_unavailable, any
     * other absent row as not_found.
     */
    public static JsonObject find(JsonObject root, String collection, String id) {
        for (JsonElement element : root.getAsJsonArray(collection)) {
            JsonObject row = element.getAsJsonObject();
            if (id.equals(text(row, "id"))) return row;
        }
        throw new IllegalArgumentException(collection.equals("listings") ? "listing_unavailable" : "not_found");
    }

    /**
     * Items in the given lots, e.g. 64 per lot and 3 lots give 192; both must be positive.
     */
    public static long total(int quantityPerLot, int lots) {
        require(quantityPerLot > 0 && lots > 0, "invalid_quantity");
        return (long) quantityPerLot * lots;
    }

    /**
     * Listings of the owner that still have lots; sold-out and closed ones do not count.
     */
    public static int activeListings(JsonObject root, String owner) {
        int count = 0;
        for (JsonElement element : root.getAsJsonArray("listings")) {
            JsonObject row = element.getAsJsonObject();
            if (owner.equals(text(row, "owner")) && MerchantProtocol.integer(row, "lots") > 0) count++;
        }
        return count;
    }

    /**
     * A request id already recorded for the owner must come back with the same operation;
     * reusing it for another one fails as request_conflict.
     */
    public static void validateReplay(JsonObject root, String owner, String requestId, JsonElement operation) {
        JsonObject record = record(root, owner, requestId);
        require(record == null || operation.equals(record.get("operation")), "request_conflict");
    }

    public static boolean requested(JsonObject root, String owner, String requestId) {
        return record(root, owner, requestId) != null;
    }

    private static JsonObject record(JsonObject root, String owner, String requestId) {
        for (JsonElement element : root.getAsJsonArray("requests")) {
            JsonObject row = element.getAsJsonObject();
            if (owner.equals(text(row, "account")) && requestId.equals(text(row, "id"))) return row;
        }
        return null;
    }

    /**
     * price is in the chosen payment and quantity in items, both for all lots bought; remaining
     * and revision are the listing's values after the purchase.
     */
    public record Purchase(long price, long quantity, int remaining, int revision) {
    }

    /**
     * Checks a purchase against the listing: not the buyer's own, the revision the buyer saw
     * (else listing_changed), lots still on offer and an existing payment option. Both totals must
     * fit an int, as they become inventory plans and shipments.
     */
    public static Purchase quote(JsonObject listing, String buyer, int revision, int lots, int option) {
        require(!buyer.equals(text(listing, "owner")), "own_listing");
        require(MerchantProtocol.integer(listing, "revision") == revision, "listing_changed");
        int available = MerchantProtocol.integer(listing, "lots");
        require(available > 0, "listing_unavailable");
        require(lots > 0 && lots <= available, "invalid_quantity");
        JsonArray payments = listing.getAsJsonArray("payments");
        require(option >= 0 && option < payments.size(), "invalid_payment");
        long price = total(MerchantProtocol.integer(payments.get(option).getAsJsonObject(), "quantity"), lots);
        long quantity = total(MerchantProtocol.integer(listing, "quantity"), lots);
        require(price <= Integer.MAX_VALUE && quantity <= Integer.MAX_VALUE, "invalid_quantity");
        return new Purchase(price, quantity, available - lots, revision + 1);
    }

    /**
     * sent is what one drop carries and remaining what stays queued.
     */
    public record Batch(int sent, int remaining) {
    }

    /**
     * One drop carries at most the given number of full stacks: with 108 stacks, 150 items of a
     * 64-stack item all go at once, while 10,000 send 6,912 and leave 3,088.
     */
    public static Batch deliveryBatch(int quantity, int maxStackSize, int stacks) {
        int sent = (int) Math.min(quantity, (long) Math.max(1, maxStackSize) * stacks);
        return new Batch(sent, quantity - sent);
    }

    /**
     * True when one lot can be paid with some option, only options in the currency counting when
     * one is given; available maps "antcoins" and item ids to what the player holds.
     */
    public static boolean affordable(JsonObject listing, String currency, Map<String, Long> available) {
        for (JsonElement element : listing.getAsJsonArray("payments")) {
            JsonObject payment = element.getAsJsonObject();
            String item = text(payment, "item");
            if ((currency.isEmpty() || item.equals(currency))
                    && available.getOrDefault(item, 0L) >= MerchantProtocol.integer(payment, "quantity")) return true;
        }
        return false;
    }

    /**
     * The cheapest per-lot price in the currency, or -1 when no option pays in it.
     */
    public static long paymentPrice(JsonObject listing, String currency) {
        long price = -1;
        for (JsonElement element : listing.getAsJsonArray("payments")) {
            JsonObject payment = element.getAsJsonObject();
            if (!currency.equals(text(payment, "item"))) continue;
            int quantity = MerchantProtocol.integer(payment, "quantity");
            if (price < 0 || quantity < price) price = quantity;
        }
        return price;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static void require(boolean condition, String error) {
        if (!condition) throw new IllegalArgumentException(error);
    }
}
