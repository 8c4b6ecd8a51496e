/*
 * Runs the server side of the MERCHANT marketplace: handle decodes a client request, checks the
 * app setting, the session and the player's state, then routes publish, buy, cancel or deliver
 * through a per-server MerchantStore whose JSON root holds listings, trades, shipments, request
 * records and recovery entries. Each change is made on a snapshot and then committed. Inventory
 * and coin changes are first written as one pending entry by transact and then applied by recover;
 * any part that cannot be applied is kept as a deferred entry for that player. Items leave the
 * store as pending shipments that dispatch drops at the player's feet, and state builds the
 * filtered, sorted, paged view sent back with every reply.
 */
package com.eltelio.antos.content.merchant;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.antazon.AntazonServerData;
import com.eltelio.antos.content.antmail.AntmailAddress;
import com.eltelio.antos.content.antmail.AntmailMessage;
import com.eltelio.antos.content.antmail.AntmailServerData;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.entity.RewardDropEntity;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;

public final class MerchantService {
    /**
     * One store per running server, created lazily by store(); weak keys let an entry go once its
     * server object is no longer referenced elsewhere.
     */
    private static final Map<MinecraftServer, MerchantStore> STORES = new WeakHashMap<>();
    /**
     * Default number of rows per page in state when the request gives no size.
     */
    private static final int PAGE = 12;
    /**
     * Placed between the translation key and each value when receipt builds a mail body.
     */
    private static final String RECEIPT_SEPARATOR = "\u001f";
    /**
     * Cached by savePlayer after its first reflective scan of MinecraftServer; null until then.
     */
    private static Field playerData;

    private MerchantService() {
    }

    /**
     * Builds a one-line admin summary from a fresh snapshot: counts of listings, trades and
     * shipments, the player UUID of the pending entry or "none", and the number of deferred
     * entries, which is 0 when that array is absent.
     */
    public static String report(MinecraftServer server) throws java.io.IOException {
        JsonObject root = store(server).snapshot();
        return "MERCHANT: " + root.getAsJsonArray("listings").size() + " listings, "
                + root.getAsJsonArray("trades").size() + " trades, "
                + root.getAsJsonArray("shipments").size() + " shipments. Recovery: "
                + (root.has("pending") ? text(root.getAsJsonObject("pending"), "player") : "none")
                + ", deferred: " + (root.has("deferred") ? root.getAsJsonArray("deferred").size() : 0);
    }

    /**
     * Lets an administrator drop a player's recovery work. A pending entry of that player still
     * has its wallet rows settled before removal, so coin transfers are kept while the inventory
     * change is dropped. Matching deferred entries are removed outright. The result counts removed
     * entries and a commit happens only when it is above zero; for example, one pending and two
     * deferred entries return 3.
     */
    public static int discardRecovery(MinecraftServer server, UUID player) throws java.io.IOException {
        MerchantStore storage = store(server);
        JsonObject root = storage.snapshot();
        int discarded = 0;
        if (root.has("pending") && text(root.getAsJsonObject("pending"), "player").equals(player.toString())) {
            settleWallets(server, root.getAsJsonObject("pending"));
            root.remove("pending");
            discarded++;
        }
        if (root.has("deferred")) {
            JsonArray deferred = root.getAsJsonArray("deferred");
            int before = deferred.size();
            // asList() is a view backed by the array, so removeIf edits the stored array and the
            // size difference counts what was removed.
            deferred.asList().removeIf(element -> text(element.getAsJsonObject(), "player").equals(player.toString()));
            discarded += before - deferred.size();
            // An emptied array is removed instead of kept, in the same way that recover removes
            // it.
            if (deferred.isEmpty()) root.remove("deferred");
        }
        if (discarded > 0) {
            AntOS.LOGGER.warn("MERCHANT recovery for {} was discarded by an administrator", player);
            storage.commit(root);
        }
        return discarded;
    }

    /**
     * Runs pending and deferred recovery for this player; throws
     * IllegalArgumentException("recovery_conflict") when one of the player's deferred entries
     * still cannot be applied.
     */
    public static void resume(ServerPlayer player) throws java.io.IOException {
        recover(player, store(player.level().getServer()));
    }

    /**
     * Admin path that returns every unsold item of a listing to its owner as a return shipment
     * with a fresh random trade id, then closes the listing. It is refused while any pending entry
     * exists and when the listing has no lots left.
     */
    public static void returnListing(MinecraftServer server, String id) throws java.io.IOException {
        MerchantStore storage = store(server);
        JsonObject root = storage.snapshot();
        require(!root.has("pending"), "recovery_pending");
        JsonObject listing = MerchantStore.find(root, "listings", id);
        require(integer(listing, "lots") > 0, "listing_unavailable");
        // The amount comes from quantity per lot and lots left, e.g. 64 per lot with 3 lots gives
        // 192; Math.toIntExact throws if the long result does not fit in an int.
        shipment(root, text(listing, "owner"), listing, Math.toIntExact(MerchantStore.total(integer(listing, "quantity"), integer(listing, "lots"))), "return",
                UUID.randomUUID().toString());
        // Zero lots hides the listing from browsing and makes cancel fail with
        // listing_unavailable; the higher revision makes a cancel that still carries the old
        // revision fail with listing_changed.
        listing.addProperty("lots", 0);
        listing.addProperty("revision", integer(listing, "revision") + 1);
        storage.commit(root);
    }

    /**
     * Synchronized so that two threads cannot each create a store for the same server; the file
     * lives in the world's data folder.
     */
    private static synchronized MerchantStore store(MinecraftServer server) throws java.io.IOException {
        MerchantStore value = STORES.get(server);
        if (value == null) {
            value = new MerchantStore(server.getWorldPath(LevelResource.ROOT).resolve("data/antos_merchant.json"));
            STORES.put(server, value);
        }
        return value;
    }

    /**
     * Entry point for one encoded request; it returns a JSON reply instead of throwing. The reply
     * starts as an invalid_request failure and becomes the request's envelope once parsing
     * succeeds. An IllegalArgumentException's message becomes the reply's error code, so each
     * require() failure reaches the client by name, while any other exception is logged and
     * reported as storage_error.
     */
    public static JsonObject handle(ServerPlayer player, String encoded) {
        JsonObject result = MerchantProtocol.failure(encoded, "invalid_request");
        try {
            JsonObject request = MerchantProtocol.parse(encoded);
            result = MerchantProtocol.envelope(request);
            require(AntOSSettings.appEnabled("MERCHANT"), "disabled");
            ComputerWorkspaceData.AccountInfo account = AnternetAccountHandler.session(player);
            require(account != null, "unauthorized");
            MerchantStore storage = store(player.level().getServer());
            String action = text(request, "action");
            // An empty string from MerchantAccess means the action is allowed; any other value is
            // used directly as the error code.
            String restriction = MerchantAccess.failure(action, player.isAlive(), player.isSpectator());
            require(restriction.isEmpty(), restriction);
            // Every action except state first settles this player's interrupted work, so a new
            // trade does not start while the player's entries are still open; a recovery_conflict
            // here ends the request.
            if (!action.equals("state")) recover(player, storage);
            String owner = account.accountId().toString();
            if (!action.equals("state")) {
                // The round trip through UUID puts the request id into canonical lower-case form;
                // a malformed id throws IllegalArgumentException, and handle reports that
                // exception's message as the error.
                String requestId = UUID.fromString(text(request, "request")).toString();
                JsonObject root = storage.snapshot();
                // An id already recorded for this owner is not run again, so a resent publish, buy
                // or cancel does not repeat its effects; the reply still reports ok with a fresh
                // state.
                MerchantStore.validateReplay(root, owner, requestId, MerchantProtocol.operation(request));
                boolean recorded = MerchantStore.requested(root, owner, requestId);
                // A replayed delivery request retries the dispatch if the shipment is still pending.
                if (recorded && action.equals("deliver")) {
                    JsonObject shipment = MerchantStore.find(root, "shipments", text(request, "id"));
                    require(text(shipment, "owner").equals(owner), "unauthorized");
                    if (text(shipment, "status").equals("pending")) dispatch(player, storage, root, shipment);
                }
                if (!recorded) switch (action) {
                    case "publish" -> publish(player, storage, root, request, owner, account.username(), requestId);
                    case "buy" -> buy(player, storage, root, request, owner, account.username(), requestId);
                    case "cancel" -> cancel(player, storage, root, request, owner, requestId);
                    case "deliver" -> deliver(player, storage, root, request, owner, requestId);
                    default -> throw new IllegalArgumentException("invalid_request");
                }
                // After a buy, the notice becomes buy_queued when this request's purchase shipment
                // is still pending after the immediate dispatch attempt, for example because the
                // player stood under water. A new snapshot is read because buy commits its own
                // changes.
                String notice = action;
                if (action.equals("buy")) for (JsonElement element : storage.snapshot().getAsJsonArray("shipments")) {
                    JsonObject row = element.getAsJsonObject();
                    if (text(row, "trade").equals(requestId) && text(row, "owner").equals(owner) && text(row, "kind").equals("purchase") && text(row, "status").equals("pending")) notice = "buy_queued";
                }
                result.addProperty("notice", notice);
                result.addProperty("request", requestId);
            }
            // After a non-state action a failed refresh, storage errors included, is only logged,
            // since the action is already committed; the reply then reports ok without a state field.
            try {
                result.add("state", storage.read(data -> state(player, data, request, owner)));
            } catch (RuntimeException | java.io.IOException exception) {
                if (action.equals("state")) throw exception;
                AntOS.LOGGER.warn("MERCHANT settled a request but could not refresh its view", exception);
            }
            result.addProperty("ok", true);
        } catch (IllegalArgumentException exception) {
            result.addProperty("ok", false);
            result.addProperty("error", exception.getMessage() == null ? "invalid_request" : exception.getMessage());
        } catch (Exception exception) {
            AntOS.LOGGER.error("MERCHANT request failed for {}", player.getUUID(), exception);
            result.addProperty("ok", false);
            result.addProperty("error", "storage_error");
        }
        return result;
    }

    /**
     * Recovers when any pending entry exists or this player has deferred entries. A pending entry
     * can belong to another player; recover then settles it for that player if online, or moves it
     * to deferred. Errors are caught and logged so they do not propagate into the login.
     */
    public static void recoverOnLogin(ServerPlayer player) {
        try {
            MerchantStore storage = store(player.level().getServer());
            if (storage.hasPending() || storage.hasDeferred(player.getUUID().toString())) recover(player, storage);
        } catch (Exception exception) {
            AntOS.LOGGER.error("Could not recover interrupted MERCHANT transaction for {}", player.getUUID(), exception);
        }
    }

    /**
     * Lists the item in one inventory slot and takes lots times quantity matching items from the
     * player through transact, in the same commit that adds the listing.
     */
    private static void publish(ServerPlayer player, MerchantStore storage, JsonObject root, JsonObject request, String owner, String seller, String requestId) throws java.io.IOException {
        int slot = integer(request, "slot");
        // Only slots 0 to 35 are accepted, the same range that inventory() and plan() snapshot.
        require(slot >= 0 && slot < 36, "invalid_item");
        ItemStack offered = player.getInventory().getItem(slot).copy();
        require(!offered.isEmpty(), "invalid_item");
        // The client sends the encoded stack it saw; any difference from the slot's current stack
        // means the inventory changed after the form was shown.
        require(encode(player, offered).equals(request.getAsJsonObject("expected")), "inventory_changed");
        // Each account may have at most 50 active listings.
        require(MerchantStore.activeListings(root, owner) < 50, "listing_limit");
        int amount = integer(request, "quantity");
        int lots = integer(request, "lots");
        // total is a long and is checked against Integer.MAX_VALUE before the int cast passed to
        // plan.
        long total = MerchantStore.total(amount, lots);
        require(total <= Integer.MAX_VALUE, "invalid_quantity");
        JsonArray payments = request.getAsJsonArray("payments");
        require(payments != null && !payments.isEmpty(), "payment_required");
        JsonArray accepted = new JsonArray();
        // Each option is rebuilt with only item and quantity, so two options with the same item
        // and quantity compare equal and fail as duplicate_payment; the same item at different
        // quantities is allowed. Non-coin items must be known registry ids.
        for (JsonElement element : payments) {
            JsonObject payment = element.getAsJsonObject();
            String currency = text(payment, "item");
            int quantity = integer(payment, "quantity");
            require(quantity > 0, "invalid_quantity");
            if (!currency.equals("antcoins")) require(!plain(currency).isEmpty(), "invalid_currency");
            JsonObject option = new JsonObject();
            option.addProperty("item", currency);
            option.addProperty("quantity", quantity);
            require(!accepted.contains(option), "duplicate_payment");
            accepted.add(option);
        }
        // plan only describes the removal as snapshots and per-slot counts; the inventory changes
        // later, when recover settles the pending entry.
        Plan plan = plan(player, offered, (int) total);
        // The listing keeps a single item as its prototype; quantity and lots carry the amounts.
        offered.setCount(1);
        JsonObject listing = new JsonObject();
        listing.addProperty("id", UUID.randomUUID().toString());
        listing.addProperty("owner", owner);
        listing.addProperty("seller", seller);
        putStack(player, listing, offered);
        // Name and item id are stored next to the stack so state can search and sort without
        // decoding stacks.
        listing.addProperty("name", offered.getHoverName().getString());
        listing.addProperty("item", BuiltInRegistries.ITEM.getKey(offered.getItem()).toString());
        listing.addProperty("quantity", amount);
        listing.addProperty("lots", lots);
        listing.addProperty("revision", 0);
        listing.addProperty("created", System.currentTimeMillis());
        listing.add("payments", accepted);
        // The listing is added to root before transact commits, so the listing, the pending entry
        // and the request record are written in one commit.
        root.getAsJsonArray("listings").add(listing);
        transact(player, storage, root, plan, owner, requestId, new JsonArray(), request);
    }

    /**
     * Charges the buyer in antcoins or in items for the chosen lots, queues the goods as a
     * purchase shipment, records the trade, mails receipts to both sides, then tries to drop the
     * goods at once.
     */
    private static void buy(ServerPlayer player, MerchantStore storage, JsonObject root, JsonObject request, String owner, String buyer, String requestId) throws java.io.IOException {
        JsonObject listing = MerchantStore.find(root, "listings", text(request, "id"));
        ItemStack goodsPrototype = stackOf(player, listing);
        require(!goodsPrototype.isEmpty(), "invalid_item");
        int lots = integer(request, "lots");
        int option = integer(request, "option");
        // quote supplies the price, the item count, the lots left and the new revision that are
        // written below.
        MerchantStore.Purchase quote = MerchantStore.quote(listing, owner, integer(request, "revision"), lots, option);
        JsonArray alternatives = listing.getAsJsonArray("payments");
        JsonObject payment = alternatives.get(option).getAsJsonObject();
        long price = quote.price();
        long count = quote.quantity();
        Plan plan = null;
        JsonArray wallets = new JsonArray();
        String seller = text(listing, "owner");
        // Coins are not moved here; before and after balances go into the pending entry for
        // settleWallets, which lets recovery tell whether a transfer already happened. Example:
        // buyer 500, seller 20, price 120 gives rows 500 to 380 and 20 to 140.
        if (text(payment, "item").equals("antcoins")) {
            AntazonServerData coins = AntazonServerData.access(player.level().getServer());
            long buyerBalance = coins.wallet(UUID.fromString(owner));
            long sellerBalance = coins.wallet(UUID.fromString(seller));
            require(buyerBalance >= price, "insufficient_payment");
            // Rejects a price that would push the seller's balance past Long.MAX_VALUE.
            require(sellerBalance <= Long.MAX_VALUE - price, "wallet_full");
            wallets.add(wallet(owner, buyerBalance, buyerBalance - price));
            wallets.add(wallet(seller, sellerBalance, sellerBalance + price));
        } else {
            // Item payments are taken from the buyer's inventory by the plan and reach the seller
            // as a payment shipment tied to this request id.
            ItemStack currency = plain(text(payment, "item"));
            plan = plan(player, currency, (int) price);
            JsonObject source = new JsonObject();
            putStack(player, source, currency);
            shipment(root, seller, source, (int) price, "payment", requestId);
        }
        // A coin purchase leaves the inventory as is but still needs a plan; before and after are
        // the same snapshot, so settleInventory returns true at once.
        if (plan == null) plan = unchanged(player);
        JsonObject goods = shipment(root, owner, listing, (int) count, "purchase", requestId);
        listing.addProperty("lots", quote.remaining());
        listing.addProperty("revision", quote.revision());
        JsonObject trade = new JsonObject();
        trade.addProperty("id", requestId);
        trade.addProperty("buyer", owner);
        trade.addProperty("buyerName", buyer);
        trade.addProperty("seller", seller);
        trade.addProperty("sellerName", text(listing, "seller"));
        trade.addProperty("created", System.currentTimeMillis());
        // The trade row carries its own copy of the stack, so history still shows it after the
        // listing changes.
        copyStack(listing, trade);
        trade.addProperty("quantity", count);
        trade.add("payment", payment.deepCopy());
        trade.addProperty("paid", price);
        root.getAsJsonArray("trades").add(trade);
        transact(player, storage, root, plan, owner, requestId, wallets, request);
        // Receipts are sent only after transact has committed; receipt logs its own failures, so
        // mail problems do not undo the trade.
        receipt(player.level().getServer(), text(listing, "seller"), "sold", Long.toString(count), text(listing, "name"), buyer);
        receipt(player.level().getServer(), buyer, "bought", Long.toString(count), text(listing, "name"));
        // Dispatch works on a fresh snapshot taken after transact's commits. If the player is not
        // in a safe spot the goods stay pending, the purchase still succeeds, and handle reports
        // buy_queued.
        JsonObject current = storage.snapshot();
        try {
            dispatch(player, storage, current, MerchantStore.find(current, "shipments", text(goods, "id")));
        } catch (IllegalArgumentException | java.io.IOException exception) {
            AntOS.LOGGER.warn("MERCHANT purchase remains queued: {}", exception.getMessage());
        }
    }

    /**
     * Builds one wallet row for settleWallets, which applies it only if the balance still equals
     * before.
     */
    private static JsonObject wallet(String owner, long before, long after) {
        JsonObject value = new JsonObject();
        value.addProperty("owner", owner);
        value.addProperty("before", before);
        value.addProperty("after", after);
        return value;
    }

    /**
     * Owner-only close of a listing that still has lots, where the revision must match what the
     * owner saw. Unsold items go back as a return shipment tied to this request id, and the
     * request is recorded in the same commit so a resend is skipped.
     */
    private static void cancel(ServerPlayer player, MerchantStore storage, JsonObject root, JsonObject request, String owner, String requestId) throws java.io.IOException {
        JsonObject listing = MerchantStore.find(root, "listings", text(request, "id"));
        require(text(listing, "owner").equals(owner), "unauthorized");
        require(integer(listing, "lots") > 0, "listing_unavailable");
        require(integer(listing, "revision") == integer(request, "revision"), "listing_changed");
        int quantity = Math.toIntExact(MerchantStore.total(integer(listing, "quantity"), integer(listing, "lots")));
        shipment(root, owner, listing, quantity, "return", requestId);
        listing.addProperty("lots", 0);
        listing.addProperty("revision", integer(listing, "revision") + 1);
        recordRequest(root, owner, requestId, request);
        storage.commit(root);
    }

    /**
     * Sends one of the caller's pending shipments. The request is recorded in root before dispatch
     * commits, so both are written together; if the drop is then rolled back, a resend of the same
     * id takes handle's replay path, which retries while the shipment is still pending.
     */
    private static void deliver(ServerPlayer player, MerchantStore storage, JsonObject root, JsonObject request, String owner, String requestId) throws java.io.IOException {
        JsonObject shipment = MerchantStore.find(root, "shipments", text(request, "id"));
        require(text(shipment, "owner").equals(owner), "unauthorized");
        require(text(shipment, "status").equals("pending"), "already_dispatched");
        recordRequest(root, owner, requestId, request);
        dispatch(player, storage, root, shipment);
    }

    /**
     * Drops at most one batch of a shipment as a reward entity at the player's position. The
     * player must be alive, not a spectator and not changing dimension, inside the world border in
     * a loaded chunk, more than two blocks above the level's minimum height, and neither in lava
     * nor under water.
     */
    private static void dispatch(ServerPlayer player, MerchantStore storage, JsonObject root, JsonObject shipment) throws java.io.IOException {
        require(player.isAlive() && !player.isSpectator() && !player.isChangingDimension(), "unsafe_delivery");
        ServerLevel level = player.level();
        BlockPos location = player.blockPosition();
        require(level.getWorldBorder().isWithinBounds(location) && level.hasChunkAt(location)
                && location.getY() > level.getMinY() + 2, "unsafe_delivery");
        require(!player.isInLava() && !player.isUnderWater(), "unsafe_delivery");
        ItemStack prototype = stackOf(player, shipment);
        require(!prototype.isEmpty(), "invalid_item");
        int originalQuantity = integer(shipment, "quantity");
        // deliveryBatch splits the shipment into the amount sent now and a remainder, from the
        // quantity, the item's stack size and the fixed 108.
        MerchantStore.Batch batch = MerchantStore.deliveryBatch(originalQuantity, prototype.getMaxStackSize(), 108);
        int amount = batch.sent();
        List<ItemStack> stacks = new ArrayList<>();
        // The sent amount is cut into full stacks, e.g. 150 of an item that stacks to 64 gives 64,
        // 64 and 22.
        while (amount > 0) {
            int count = Math.min(amount, prototype.getMaxStackSize());
            ItemStack stack = prototype.copy();
            stack.setCount(count);
            stacks.add(stack);
            amount -= count;
        }
        RewardDropEntity drop = new RewardDropEntity(AntOSObjects.REWARD_DROP_ENTITY.get(), level);
        drop.setPos(location.getX() + 0.5, RewardDropEntity.spawnHeight(level, location), location.getZ() + 0.5);
        drop.setRewards(stacks, player);
        // Whatever does not fit in this drop stays queued as a new pending shipment.
        JsonObject remainder = batch.remaining() > 0
                ? shipment(root, text(shipment, "owner"), shipment, batch.remaining(), text(shipment, "kind"), text(shipment, "trade")) : null;
        // The row is reduced to the amount sent, marked dispatched with dimension and block
        // position, and committed before the entity is added, so a spawned drop is never left
        // behind a shipment that is still pending.
        shipment.addProperty("quantity", batch.sent());
        shipment.addProperty("status", "dispatched");
        shipment.addProperty("dimension", level.dimension().identifier().toString());
        shipment.addProperty("location", location.getX() + ", " + location.getY() + ", " + location.getZ());
        storage.commit(root);
        // If adding the entity or saving chunks fails and the drop is not in the level, the
        // remainder row is removed, the shipment returns to pending with its original quantity,
        // and unsafe_delivery is raised; if the drop did enter the level, the dispatched record
        // stands and only a warning is logged.
        try {
            require(level.addFreshEntity(drop), "unsafe_delivery");
            level.getChunkSource().save(false);
        } catch (RuntimeException exception) {
            if (level.getEntity(drop.getUUID()) == null) {
                if (remainder != null) root.getAsJsonArray("shipments").remove(remainder);
                shipment.addProperty("quantity", originalQuantity);
                shipment.addProperty("status", "pending");
                storage.commit(root);
                throw new IllegalArgumentException("unsafe_delivery");
            }
            AntOS.LOGGER.warn("MERCHANT shipment was added despite a delivery hook failure", exception);
        }
        // The player is told of the drop only after the entity was added or was found in the
        // level.
        player.sendSystemMessage(Component.translatable("computer.antos.merchant.incoming"));
    }

    /**
     * Appends a pending shipment with a fresh id, copying stack and nbt from source; trade links
     * it to the request that caused it, or to a random id for admin returns.
     */
    private static JsonObject shipment(JsonObject root, String owner, JsonObject source, int quantity, String kind, String trade) {
        JsonObject row = new JsonObject();
        row.addProperty("id", UUID.randomUUID().toString());
        row.addProperty("owner", owner);
        copyStack(source, row);
        row.addProperty("quantity", quantity);
        row.addProperty("kind", kind);
        row.addProperty("trade", trade);
        row.addProperty("created", System.currentTimeMillis());
        row.addProperty("status", "pending");
        root.getAsJsonArray("shipments").add(row);
        return row;
    }

    /**
     * Marks a request id as handled for an account with its operation value; handle's replay
     * checks read these records.
     */
    private static void recordRequest(JsonObject root, String owner, String id, JsonObject request) {
        JsonObject value = new JsonObject();
        value.addProperty("account", owner);
        value.addProperty("id", id);
        value.add("operation", MerchantProtocol.operation(request));
        root.getAsJsonArray("requests").add(value);
    }

    /**
     * Stores the intended inventory and wallet changes as a pending entry before applying them,
     * so an interrupted transaction can be completed later.
     */
    private static void transact(ServerPlayer player, MerchantStore storage, JsonObject next, Plan plan, String owner, String requestId, JsonArray wallets, JsonObject request) throws java.io.IOException {
        // The entry holds the acting player's UUID, inventory before and after, per-slot removals
        // and wallet rows; add replaces any existing pending key. The recover call right after
        // reads it back, so normally the entry lasts only across this one commit.
        JsonObject pending = new JsonObject();
        pending.addProperty("player", player.getUUID().toString());
        pending.add("before", plan.before());
        pending.add("after", plan.after());
        pending.add("removals", plan.removals());
        pending.add("wallets", wallets);
        next.add("pending", pending);
        recordRequest(next, owner, requestId, request);
        storage.commit(next);
        recover(player, storage);
    }

    /**
     * Works in two stages. First the single pending entry, whoever it belongs to, is removed from
     * root, its wallet rows are applied and cleared, and its inventory change is applied if that
     * player is online and the inventory still matches; otherwise it moves to deferred. Then this
     * player's deferred entries are tried in order, stopping at the first that cannot apply, and
     * recovery_conflict is thrown after committing what did settle.
     */
    private static void recover(ServerPlayer player, MerchantStore storage) throws java.io.IOException {
        if (storage.hasPending()) {
            JsonObject root = storage.snapshot();
            if (root.has("pending")) {
                JsonObject pending = root.getAsJsonObject("pending");
                root.remove("pending");
                settleWallets(player.level().getServer(), pending);
                // Wallet rows are cleared once settled, so a deferred copy of the entry does not
                // move coins a second time.
                pending.add("wallets", new JsonArray());
                ServerPlayer actor = player.level().getServer().getPlayerList().getPlayer(UUID.fromString(text(pending, "player")));
                // Inventory changes that cannot be applied now are deferred until the player can be settled.
                if (actor == null || !settleInventory(actor, pending)) {
                    if (!root.has("deferred")) root.add("deferred", new JsonArray());
                    root.getAsJsonArray("deferred").add(pending);
                }
                storage.commit(root);
            }
        }
        String id = player.getUUID().toString();
        if (!storage.hasDeferred(id)) return;
        JsonObject root = storage.snapshot();
        JsonArray deferred = root.getAsJsonArray("deferred");
        boolean settled = true;
        // index-- makes up for the removal so the next entry is not skipped; break leaves the
        // failed entry and all later ones in place.
        for (int index = 0; index < deferred.size(); index++) {
            JsonObject entry = deferred.get(index).getAsJsonObject();
            if (text(entry, "player").equals(id)) {
                if (!settleInventory(player, entry)) {
                    settled = false;
                    break;
                }
                deferred.remove(index--);
            }
        }
        if (deferred.isEmpty()) root.remove("deferred");
        storage.commit(root);
        require(settled, "recovery_conflict");
    }

    /**
     * Applies each wallet row only while the balance still equals before; a balance already equal
     * to after counts as done, and any other value is left alone and logged. Example: with row 500
     * to 380, balance 500 becomes 380, balance 380 is skipped quietly, and balance 450 is logged.
     * The overworld data storage is saved only when something changed.
     */
    private static void settleWallets(MinecraftServer server, JsonObject pending) {
        AntazonServerData coins = AntazonServerData.access(server);
        boolean changed = false;
        for (JsonElement element : pending.getAsJsonArray("wallets")) {
            JsonObject row = element.getAsJsonObject();
            UUID owner = UUID.fromString(text(row, "owner"));
            long balance = coins.wallet(owner);
            if (balance == row.get("before").getAsLong()) {
                coins.setWallet(owner, row.get("after").getAsLong());
                changed = true;
            } else if (balance != row.get("after").getAsLong()) {
                AntOS.LOGGER.warn("MERCHANT left wallet {} unchanged during recovery: expected {} or {}, found {}", owner, row.get("before"), row.get("after"), balance);
            }
        }
        if (changed) server.overworld().getDataStorage().saveAndJoin();
    }

    /**
     * Applies a planned inventory change only when the inventory still matches its recorded state;
     * returns false when it has diverged from both the before and after snapshots.
     */
    private static boolean settleInventory(ServerPlayer player, JsonObject entry) {
        JsonArray before = entry.getAsJsonArray("before");
        JsonArray after = entry.getAsJsonArray("after");
        // Equal snapshots mean there is nothing to apply, as with coin-only purchases.
        if (before.equals(after)) return true;
        JsonArray current = inventory(player);
        // The change is already in the inventory, so reapplying it would take the items twice.
        if (current.equals(after)) return true;
        if (!current.equals(before)) return false;
        Inventory inventory = player.getInventory();
        // Recorded removals shrink exact counts in exact slots and leave other slots and
        // components untouched; entries without removals fall back to writing each differing
        // slot's after value.
        if (entry.has("removals")) for (JsonElement element : entry.getAsJsonArray("removals")) {
            JsonObject removal = element.getAsJsonObject();
            inventory.getItem(integer(removal, "slot")).shrink(integer(removal, "count"));
        } else for (int slot = 0; slot < 36; slot++) if (!before.get(slot).equals(after.get(slot))) {
            inventory.setItem(slot, after.get(slot).isJsonNull() ? ItemStack.EMPTY : decode(player, after.get(slot).getAsJsonObject()));
        }
        // Marks the inventory changed, pushes it to the open menu, and saves the player at once so
        // the item change is written to disk like the wallet change.
        inventory.setChanged();
        player.containerMenu.broadcastChanges();
        savePlayer(player);
        return true;
    }

    // Saves just this player through the server's PlayerDataStorage field, falling back to saving everyone.
    private static void savePlayer(ServerPlayer player) {
        // The first call scans MinecraftServer's declared fields for one of type PlayerDataStorage
        // and caches it; if none matches, playerData stays null, the get call throws
        // NullPointerException, and the catch saves every player instead.
        try {
            if (playerData == null) {
                for (Field field : MinecraftServer.class.getDeclaredFields()) {
                    if (field.getType() == PlayerDataStorage.class) {
                        field.setAccessible(true);
                        playerData = field;
                    }
                }
            }
            ((PlayerDataStorage) playerData.get(player.level().getServer())).save(player);
        } catch (RuntimeException | ReflectiveOperationException | LinkageError exception) {
            player.level().getServer().getPlayerList().saveAll();
        }
    }

    /**
     * Snapshot of inventory slots 0 to 35 as encoded stacks, with JsonNull for empty slots;
     * settleInventory compares these arrays to tell whether the inventory has changed.
     */
    private static JsonArray inventory(ServerPlayer player) {
        JsonArray result = new JsonArray();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            result.add(item.isEmpty() ? JsonNull.INSTANCE : encode(player, item));
        }
        return result;
    }

    /**
     * before and after are full 36-slot snapshots; removals lists slot and count pairs for slots
     * that lose items.
     */
    private record Plan(JsonArray before, JsonArray after, JsonArray removals) {
    }

    /**
     * A plan that changes nothing, used when payment is in coins; after is a deep copy, so the two
     * arrays are separate but equal.
     */
    private static Plan unchanged(ServerPlayer player) {
        JsonArray before = inventory(player);
        return new Plan(before, before.deepCopy(), new JsonArray());
    }

    /**
     * Asks MerchantInventory.take for the stacks left after removing quantity items that match
     * prototype, then compares them slot by slot with the live stacks to build the after snapshot
     * and the removals.
     */
    private static Plan plan(ServerPlayer player, ItemStack prototype, int quantity) {
        List<ItemStack> live = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) live.add(player.getInventory().getItem(slot));
        List<ItemStack> remaining = MerchantInventory.take(live, prototype, quantity);
        JsonArray before = inventory(player);
        JsonArray after = new JsonArray();
        JsonArray removals = new JsonArray();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = remaining.get(slot);
            after.add(item.isEmpty() ? JsonNull.INSTANCE : encode(player, item));
            // Only slots that lost items get a removal; a slot that went from 40 to 0 records
            // count 40.
            int taken = live.get(slot).getCount() - item.getCount();
            if (taken > 0) {
                JsonObject removal = new JsonObject();
                removal.addProperty("slot", slot);
                removal.addProperty("count", taken);
                removals.add(removal);
            }
        }
        return new Plan(before, after, removals);
    }

    /**
     * Stores the stack in two forms: JSON under stack, and NBT text under nbt built with
     * registry-aware ops; stackOf prefers the nbt form when it is present. An encoding failure
     * becomes invalid_item.
     */
    private static void putStack(ServerPlayer player, JsonObject row, ItemStack stack) {
        row.add("stack", encode(player, stack));
        try {
            row.addProperty("nbt", ItemStack.CODEC.encodeStart(
                    RegistryOps.create(NbtOps.INSTANCE, player.level().getServer().registryAccess()), stack).getOrThrow().toString());
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("invalid_item");
        }
    }

    /**
     * nbt is copied only when present, so rows built without it keep decoding from the JSON form.
     */
    private static void copyStack(JsonObject source, JsonObject row) {
        row.add("stack", source.get("stack").deepCopy());
        if (source.has("nbt")) row.add("nbt", source.get("nbt").deepCopy());
    }

    /**
     * Rows without nbt fall back to the JSON stack; any parse failure is reported as invalid_item.
     */
    private static ItemStack stackOf(ServerPlayer player, JsonObject row) {
        if (!row.has("nbt")) return decode(player, row.getAsJsonObject("stack"));
        try {
            return ItemStack.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, player.level().getServer().registryAccess()),
                    TagParser.parseCompoundFully(text(row, "nbt"))).getOrThrow();
        } catch (Exception exception) {
            throw new IllegalArgumentException("invalid_item");
        }
    }

    /**
     * Public JSON encoding with registry context; failures become invalid_item, so callers inside
     * handle report them to the client by name.
     */
    public static JsonObject encode(ServerPlayer player, ItemStack stack) {
        try {
            return ItemStack.CODEC.encodeStart(
                    player.level().getServer().registryAccess().createSerializationContext(JsonOps.INSTANCE), stack)
                    .getOrThrow().getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("invalid_item");
        }
    }

    /**
     * Inverse of encode for stored JSON stacks; failures become invalid_item.
     */
    private static ItemStack decode(ServerPlayer player, JsonObject value) {
        try {
            return ItemStack.CODEC.parse(
                    player.level().getServer().registryAccess().createSerializationContext(JsonOps.INSTANCE), value)
                    .getOrThrow();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("invalid_item");
        }
    }

    /**
     * Resolves an item id to a single default stack of that item; an unparsable or unknown id
     * fails as invalid_currency.
     */
    private static ItemStack plain(String id) {
        Identifier key = Identifier.tryParse(id);
        require(key != null && BuiltInRegistries.ITEM.containsKey(key), "invalid_currency");
        return new ItemStack(BuiltInRegistries.ITEM.getValue(key));
    }

    /**
     * Builds the view from the root handed in by storage.read. The summary view returns only the
     * wallet and the count of pending shipments. Other views choose a collection (deliveries uses
     * shipments, history uses trades, anything else uses listings), filter it for this owner, sort
     * and page it, then add the selected row, seller profiles and the player's inventory.
     */
    private static JsonObject state(ServerPlayer player, JsonObject root, JsonObject request, String owner) {
        JsonObject result = new JsonObject();
        String view = request.has("view") ? text(request, "view") : "browse";
        // The search is lower-cased and trimmed; an empty search matches every row, since
        // contains("") is always true.
        String search = request.has("search") ? text(request, "search").toLowerCase(java.util.Locale.ROOT).trim() : "";
        String currency = request.has("currency") ? text(request, "currency") : "";
        boolean affordable = request.has("affordable") && request.get("affordable").getAsBoolean();
        String sort = request.has("sort") ? text(request, "sort") : "newest";
        if (view.equals("summary")) {
            result.addProperty("view", "summary");
            result.addProperty("wallet", AntazonServerData.access(player.level().getServer()).wallet(UUID.fromString(owner)));
            result.addProperty("pending", root.getAsJsonArray("shipments").asList().stream().map(JsonElement::getAsJsonObject)
                    .filter(row -> text(row, "owner").equals(owner) && text(row, "status").equals("pending")).count());
            return result;
        }
        AntmailServerData mail = AntmailServerData.access(player.level().getServer());
        Map<String, Long> available = affordable ? availablePayments(player) : Map.of();
        List<JsonObject> rows = new ArrayList<>();
        String collection = view.equals("deliveries") ? "shipments" : view.equals("history") ? "trades" : "listings";
        for (JsonElement element : root.getAsJsonArray(collection)) {
            JsonObject row = element.getAsJsonObject();
            if (collection.equals("listings")) {
                // Sold-out listings are hidden from every listing view.
                if (integer(row, "lots") < 1) continue;
                if (view.equals("mine") && !text(row, "owner").equals(owner)) continue;
                String haystack = text(row, "name") + " " + text(row, "seller") + " " + text(row, "item");
                // A row matches when the search text appears in its name, seller username or item
                // id, or in the seller's display name from the mail profile.
                if (!haystack.toLowerCase(java.util.Locale.ROOT).contains(search)
                        && !identity(mail, text(row, "seller")).displayName().toLowerCase(java.util.Locale.ROOT).contains(search)) continue;
                // A negative paymentPrice is taken to mean the listing does not accept that
                // currency.
                if (!currency.isEmpty() && paymentPrice(row, currency) < 0) continue;
                // The affordable filter also hides the player's own listings.
                if (affordable && (text(row, "owner").equals(owner) || !MerchantStore.affordable(row, currency, available))) continue;
            } else if (collection.equals("shipments")) {
                if (!text(row, "owner").equals(owner)) continue;
                // showDispatched set to false hides rows that are not pending; when it is absent
                // every shipment is shown.
                if (request.has("showDispatched") && !request.get("showDispatched").getAsBoolean() && !text(row, "status").equals("pending")) continue;
            } else if (!text(row, "buyer").equals(owner) && !text(row, "seller").equals(owner)) continue;
            rows.add(row);
        }
        // Newest first by default; name sort is alphabetical; price sort is ascending and applies
        // only when a currency is given, otherwise newest first stays.
        Comparator<JsonObject> order = Comparator.comparingLong(row -> row.get("created").getAsLong());
        order = order.reversed();
        if (collection.equals("listings") && sort.equals("name")) order = Comparator.comparing(row -> text(row, "name"));
        if (collection.equals("listings") && sort.equals("price") && !currency.isEmpty()) {
            order = Comparator.comparingLong(row -> paymentPrice(row, currency));
        }
        rows.sort(order);
        // The page is clamped to the last one: 25 rows at size 12 give a last page of (25-1)/12 =
        // 2, so a request for page 5 returns page 2 holding only row 24; with no rows the page
        // becomes 0.
        int size = request.has("size") ? Math.max(1, integer(request, "size")) : PAGE;
        int page = request.has("page") ? Math.max(0, integer(request, "page")) : 0;
        page = Math.min(page, Math.max(0, (rows.size() - 1) / size));
        JsonArray pageRows = new JsonArray();
        // Deep copies keep the reply separate from the stored rows.
        for (int index = page * size; index < Math.min(rows.size(), (page + 1) * size); index++) pageRows.add(rows.get(index).deepCopy());
        // A selection may be any listing or one of the owner's shipments; trades are never
        // selected.
        if (request.has("selected")) for (JsonElement element : root.getAsJsonArray(collection)) {
            JsonObject row = element.getAsJsonObject();
            if (text(row, "id").equals(text(request, "selected")) && (collection.equals("listings")
                    || (collection.equals("shipments") && text(row, "owner").equals(owner)))) {
                result.add("selection", row.deepCopy());
                break;
            }
        }
        // Profiles are keyed by username and added once each, for the page rows and the selection.
        JsonObject profiles = new JsonObject();
        for (JsonElement element : pageRows) addProfiles(mail, profiles, element.getAsJsonObject(), collection);
        if (result.has("selection")) addProfiles(mail, profiles, result.getAsJsonObject("selection"), collection);
        result.add("profiles", profiles);
        result.add("rows", pageRows);
        result.addProperty("total", rows.size());
        result.addProperty("page", page);
        result.addProperty("size", size);
        result.addProperty("owner", owner);
        result.addProperty("view", view);
        result.addProperty("wallet", AntazonServerData.access(player.level().getServer()).wallet(UUID.fromString(owner)));
        result.addProperty("pending", root.getAsJsonArray("shipments").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(row -> text(row, "owner").equals(owner) && text(row, "status").equals("pending")).count());
        result.add("inventory", inventory(player));
        return result;
    }

    /**
     * Mail profiles are looked up only for valid usernames; otherwise MerchantIdentity.of receives
     * null.
     */
    private static MerchantIdentity identity(AntmailServerData mail, String username) {
        return MerchantIdentity.of(username, AntmailAddress.isValidUsername(username)
                ? mail.profile(AntmailAddress.ofUsername(username)) : null);
    }

    /**
     * Listings contribute their seller, trades both parties, shipments nobody; blank names are
     * skipped.
     */
    private static void addProfiles(AntmailServerData mail, JsonObject profiles, JsonObject row, String collection) {
        List<String> names = collection.equals("listings") ? List.of(text(row, "seller"))
                : collection.equals("trades") ? List.of(text(row, "buyerName"), text(row, "sellerName")) : List.of();
        for (String name : names) if (!name.isBlank() && !profiles.has(name))
            profiles.add(name, identity(mail, name).encode());
    }

    private static long paymentPrice(JsonObject listing, String currency) {
        return MerchantStore.paymentPrice(listing, currency);
    }

    /**
     * Maps each currency to what the player can pay: the antcoins balance and summed counts of
     * plain items per id. Stacks whose components differ from the item's default stack, such as a
     * renamed item, are left out, since item payments are planned against a default stack from
     * plain().
     */
    private static Map<String, Long> availablePayments(ServerPlayer player) {
        Map<String, Long> available = new HashMap<>();
        available.put("antcoins", AntazonServerData.access(player.level().getServer()).wallet(AnternetAccountHandler.session(player).accountId()));
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (!item.isEmpty()) {
                String id = BuiltInRegistries.ITEM.getKey(item.getItem()).toString();
                if (ItemStack.isSameItemSameComponents(item, new ItemStack(item.getItem()))) available.merge(id, (long) item.getCount(), Long::sum);
            }
        }
        return available;
    }

    /**
     * Mails a receipt from the merchant address with translation keys in place of text: the
     * subject key ends in _subject, and the body key ends in _body followed by each value after a
     * separator. Example: kind bought with values 3 and Torch gives key
     * computer.antos.merchant.receipt.bought. A trailing line points to the deliveries view, and
     * failures are only logged.
     */
    private static void receipt(MinecraftServer server, String username, String kind, String... values) {
        String key = "computer.antos.merchant.receipt." + kind;
        String body = key + "_body" + RECEIPT_SEPARATOR + String.join(RECEIPT_SEPARATOR, values);
        try {
            AntmailServerData.access(server).deliver(server, AntmailMessage.create(AntmailAddress.ofUsername("merchant"),
                    AntmailAddress.ofUsername(username), key + "_subject", body + "\n\nmerchant://deliveries",
                    server.overworld().getGameTime(), List.of()));
        } catch (RuntimeException exception) {
            AntOS.LOGGER.warn("Could not send MERCHANT receipt", exception);
        }
    }

    /**
     * Gson's get returns null for a missing key, so an absent field throws NullPointerException
     * here, which handle reports as storage_error.
     */
    private static String text(JsonObject object, String key) {
        return object.get(key).getAsString();
    }

    private static int integer(JsonObject object, String key) {
        return MerchantProtocol.integer(object, key);
    }

    /**
     * The message doubles as the error code that handle returns to the client.
     */
    private static void require(boolean condition, String error) {
        if (!condition) throw new IllegalArgumentException(error);
    }
}
