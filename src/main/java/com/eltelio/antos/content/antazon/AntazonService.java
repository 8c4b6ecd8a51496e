/*
 * Antazon's rules on the server, for the signed-in account of a player. buy checks a product
 * (unlocked, in rotation, within the server stock and the player's limit), prices the chosen payment
 * option with any running deal, takes the payment from the wallet or from plain items in the
 * inventory, and hands over the rewards; each accepted request pays and delivers once. sell takes
 * plain items of a kind, at most up to the rule's limit left in the period, and credits their value
 * to the wallet. catalog is the shop as the account sees it and starts the tour the first time.
 * Every answer is a JSON object; a refused one carries "error". Nothing is served while the Antazon
 * app is turned off.
 */
package com.eltelio.antos.content.antazon;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.computer.ComputerTaskProgress;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.computer.DiskProfileState;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Every public request first resolves the session account through account(), answering with
 * refusal() when there is none, then reads the overworld's AntazonServerData and judges unlocks
 * through one Unlocks built for that account. Limits, stock and deal uses live in that data as
 * counters under the string keys built by stockKey, buyKey, sellKey and dealKey, each stored with
 * the period that period() derives from the Minecraft day. buy runs its checks first, then prices,
 * then pays, and only after payment records counters and gives items. Both buy and sell call
 * held() before take(), so an inventory that falls short is left untouched. The discount
 * arithmetic in unitPrice and the count in dealRemaining are public, so the catalog and buy quote
 * the same numbers.
 */
public final class AntazonService {
    /**
     * The same day length as in AntazonDeals, so both classes number days alike; for example, game
     * time 50,000 gives day 2.
     */
    private static final long TICKS_PER_DAY = 24_000L;
    /**
     * Caps one purchase, which also bounds the reward count multiplied by it in buy.
     */
    private static final int MAX_QUANTITY = 64;
    /** A full inventory of one item that stacks to 64. */
    private static final int MAX_SALE = 36 * 64;
    /** Hotbar and main inventory; armour is never paid or sold, the offhand is. */
    private static final int MAIN_SLOTS = 36;

    private AntazonService() {
    }

    /**
     * A profile that has no wallet row reads 0 Antcoins.
     */
    public static JsonObject wallet(ServerPlayer player) {
        ComputerWorkspaceData.AccountInfo account = account(player);
        if (account == null) return refusal(player);
        JsonObject answer = new JsonObject();
        answer.addProperty("wallet", AntazonServerData.access(player.level().getServer()).wallet(account.accountId()));
        return answer;
    }

    /** Shows the tour again on the next catalog. */
    public static JsonObject resetTour(ServerPlayer player) {
        ComputerWorkspaceData.AccountInfo account = account(player);
        if (account == null) return refusal(player);
        AntazonServerData.access(player.level().getServer()).resetTour(account.accountId());
        // wallet(player) builds the answer, so the account is resolved a second time; the tour
        // flag then tells the client that the tour has been reset.
        JsonObject answer = wallet(player);
        answer.addProperty("tour", true);
        return answer;
    }

    /**
     * The products and sell prices as the account sees them: locked ones marked, hidden locked ones
     * left out, stock and limits as what is left (-1 for none), and the running deal of a product.
     */
    public static JsonObject catalog(ServerPlayer player) {
        ComputerWorkspaceData.AccountInfo account = account(player);
        if (account == null) return refusal(player);
        MinecraftServer server = player.level().getServer();
        AntazonServerData data = AntazonServerData.access(server);
        // One Unlocks serves products, sell rules and the deal draw, so all three are judged by
        // the same progress.
        Unlocks unlocks = Unlocks.of(server, account);
        UUID profile = account.accountId();
        long gameTime = server.overworld().getGameTime();
        // Integer division floors the day, so every tick of day 2 (48,000 to 71,999) draws the
        // same deals and uses the same daily period.
        long day = gameTime / TICKS_PER_DAY;
        // Deals are keyed by limit key, so every product sharing a key shows the same deal.
        Map<Identifier, AntazonDeals.Active> deals = AntazonDeals.deals(profile, unlocks::test, day);
        JsonArray products = new JsonArray();
        for (AntazonData.Product product : AntazonData.products()) {
            boolean locked = !unlocks.test(product);
            // A locked product is left out only when it is also hidden until unlocked; other
            // locked products are listed with locked set to true.
            if (!product.enabled() || locked && product.hiddenUntilUnlocked()) continue;
            Identifier key = AntazonData.limitKey(product);
            AntazonData.Availability availability = product.availability();
            JsonObject row = new JsonObject();
            row.addProperty("id", product.id().toString());
            row.addProperty("name", product.name());
            if (product.poolEntry() != null) row.addProperty("pool_item", product.poolEntry().item().toString());
            JsonArray rewards = new JsonArray();
            for (AntazonData.Reward reward : product.rewards()) {
                JsonObject item = new JsonObject();
                item.addProperty("item", reward.item().toString());
                item.addProperty("count", reward.count());
                rewards.add(item);
            }
            row.add("rewards", rewards);
            if (product.variants() != null) {
                row.addProperty("variant_mode", product.variants().mode());
                row.add("variants", strings(product.variantItems()));
            }
            JsonArray payments = new JsonArray();
            for (AntazonData.Payment payment : product.payments()) {
                JsonObject option = new JsonObject();
                option.addProperty("type", payment.type());
                option.addProperty("resource", payment.resource());
                option.addProperty("amount", payment.amount());
                payments.add(option);
            }
            row.add("payments", payments);
            row.addProperty("locked", locked);
            // Rotation is reported here, not filtered, so a product out of rotation is still
            // listed and buy refuses it instead.
            row.addProperty("available", AntazonData.availableOn(product, day));
            // The server stock counter uses period 0 and never resets; stock 10 with 7 sold shows
            // 3, the floor at 0 covers a stock lowered below what has been sold, and a stock of 0
            // means no cap and shows -1.
            row.addProperty("stock", availability.serverStock() > 0 ? Math.max(0, availability.serverStock() - data.count(stockKey(key), 0)) : -1);
            // The same as stock, except that the player's counter reads 0 once its day or week is
            // over.
            row.addProperty("limit", availability.playerLimit() > 0 ? Math.max(0, availability.playerLimit()
                    - data.count(buyKey(profile, key), period(availability.playerLimitReset(), day))) : -1);
            row.addProperty("limit_reset", availability.playerLimitReset());
            AntazonDeals.Active deal = deals.get(key);
            // A remaining of -1 means no cap, so the offer is shown for -1 or any positive count
            // and dropped only when the uses are spent.
            int remaining = deal == null ? 0 : dealRemaining(data, profile, product, deal);
            if (deal != null && remaining != 0) {
                JsonObject offer = new JsonObject();
                offer.addProperty("label", deal.campaign().label());
                offer.addProperty("discount", deal.discountPercent());
                offer.addProperty("remaining", remaining);
                // Game time drives the day-based ends and wall-clock time drives the instant,
                // matching how AntazonDeals decides which campaigns run.
                offer.addProperty("ends_in_ms", deal.campaign().endsInMillis(gameTime, System.currentTimeMillis()));
                JsonArray prices = new JsonArray();
                // Prices follow the order of payments, so the client pairs each price with the
                // payment option of the same index.
                for (AntazonData.Payment payment : product.payments()) prices.add(unitPrice(payment, deal));
                offer.add("prices", prices);
                row.add("deal", offer);
            }
            row.add("unlock_disks", strings(product.unlockDisks()));
            products.add(row);
        }
        JsonArray prices = new JsonArray();
        for (AntazonSellData.Rule rule : AntazonSellData.rules()) {
            boolean locked = !unlocks.test(rule);
            if (locked && rule.hiddenUntilUnlocked()) continue;
            JsonObject row = new JsonObject();
            row.addProperty("item", rule.item().toString());
            row.addProperty("value", rule.value());
            row.addProperty("limit", rule.limit() > 0 ? Math.max(0, rule.limit()
                    - data.count(sellKey(profile, rule.item()), period(rule.limitReset(), day))) : -1);
            row.addProperty("limit_reset", rule.limitReset());
            row.addProperty("locked", locked);
            row.add("unlock_disks", strings(rule.unlockDisks()));
            prices.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("wallet", data.wallet(profile));
        // startTour marks the account, so this reads true on the first catalog only, until
        // resetTour clears the mark.
        answer.addProperty("tour", data.startTour(profile));
        answer.add("products", products);
        answer.add("prices", prices);
        return answer;
    }

    /**
     * request: {product, payment (index of the payment option, default 0), quantity (1 to 64,
     * default 1), variant (the chosen item when the product's variants are chosen)}. Deal prices
     * apply to as many units as the deal has uses left.
     */
    public static JsonObject buy(ServerPlayer player, String request) {
        ComputerWorkspaceData.AccountInfo account = account(player);
        if (account == null) return refusal(player);
        JsonObject value = parse(request);
        if (value == null) return error("invalid_request");
        // An unparsable or missing product id ends as unknown_product, just like a disabled
        // product.
        AntazonData.Product product = AntazonData.product(Identifier.tryParse(AntazonData.string(value, "product", "")));
        if (product == null || !product.enabled()) return error("unknown_product");
        int option = AntazonData.integer(value, "payment", 0);
        int quantity = AntazonData.integer(value, "quantity", 1);
        Identifier variant = Identifier.tryParse(AntazonData.string(value, "variant", ""));
        // The payment is an index into the product's payment list.
        if (option < 0 || option >= product.payments().size()) return error("invalid_payment");
        if (quantity < 1 || quantity > MAX_QUANTITY) return error("invalid_quantity");
        String mode = product.variants() == null ? "" : product.variants().mode();
        if (mode.equals("choose") && !product.variantItems().contains(variant)) return error("invalid_variant");
        MinecraftServer server = player.level().getServer();
        Unlocks unlocks = Unlocks.of(server, account);
        // The lock is checked before rotation, so a locked product answers locked even when it is
        // out of rotation.
        if (!unlocks.test(product)) return error("locked");
        long day = server.overworld().getGameTime() / TICKS_PER_DAY;
        if (!AntazonData.availableOn(product, day)) return error("not_in_rotation");
        AntazonServerData data = AntazonServerData.access(server);
        UUID profile = account.accountId();
        Identifier key = AntazonData.limitKey(product);
        AntazonData.Availability availability = product.availability();
        long period = period(availability.playerLimitReset(), day);
        // The whole quantity must fit: with stock 10, 8 sold and a request for 3, the total would
        // be 11, so the request is refused rather than partly filled.
        if (availability.serverStock() > 0 && data.count(stockKey(key), 0) + quantity > availability.serverStock()) return error("out_of_stock");
        if (availability.playerLimit() > 0 && data.count(buyKey(profile, key), period) + quantity > availability.playerLimit()) return error("limit_reached");
        // The deal is drawn again at purchase time with the same profile, day and unlocks as the
        // catalog, so the catalog's prices are not taken from the request.
        AntazonDeals.Active deal = AntazonDeals.deals(profile, unlocks::test, day).get(key);
        int remaining = deal == null ? 0 : dealRemaining(data, profile, product, deal);
        // No deal gives 0 discounted units, an uncapped deal covers every unit, and otherwise the
        // uses left cap it; quantity 5 with 2 uses left gives 2 discounted and 3 at full price.
        int discounted = deal == null ? 0 : remaining < 0 ? quantity : Math.min(quantity, remaining);
        AntazonData.Payment payment = product.payments().get(option);
        // With amount 30 and 25 percent off, the unit price is 22, so 2 deal units and 3 plain
        // ones cost 44 + 90 = 134; the long casts keep 64 times a large amount from overflowing.
        long total = (long) discounted * unitPrice(payment, deal) + (long) (quantity - discounted) * payment.amount();
        // Any payment type other than antcoins is paid in items matched by its resource.
        if (payment.type().equals("antcoins")) {
            long wallet = data.wallet(profile);
            if (wallet < total) return error("insufficient_funds");
            data.setWallet(profile, wallet - total);
        } else {
            Predicate<ItemStack> accepted = matcher(payment.resource());
            // The holding is counted before anything is taken, so a short inventory leaves both it
            // and the counters unchanged.
            if (held(player, accepted) < total) return error("insufficient_items");
            take(player, accepted, total);
        }
        // Counters are recorded only after payment succeeded; the stock counter uses period 0 and
        // therefore counts for ever.
        data.add(stockKey(key), 0, quantity);
        data.add(buyKey(profile, key), period, quantity);
        // Deal uses are counted per profile, campaign id and limit key with period 0, so they hold
        // for the campaign's whole run, and a campaign with another id starts from zero.
        if (discounted > 0) data.add(dealKey(profile, deal, key), 0, discounted);
        // The reward count times the quantity is computed as a long, and give splits it into
        // stacks.
        for (AntazonData.Reward reward : product.rewards()) give(player, reward.item(), (long) reward.count() * quantity);
        List<Identifier> variants = product.variantItems();
        // all gives every variant quantity times, random draws one variant independently for each
        // unit, choose gives the variant checked earlier, and any other mode adds nothing.
        switch (mode) {
            case "all" -> variants.forEach(item -> give(player, item, quantity));
            case "random" -> {
                for (int unit = 0; unit < quantity; unit++) give(player, variants.get(ThreadLocalRandom.current().nextInt(variants.size())), 1);
            }
            case "choose" -> give(player, variant, quantity);
            default -> {
            }
        }
        // Sends the inventory changes made by take and give to the player's open menu.
        player.containerMenu.broadcastChanges();
        JsonObject answer = new JsonObject();
        answer.addProperty("product", product.id().toString());
        answer.addProperty("name", product.name());
        answer.addProperty("quantity", quantity);
        answer.addProperty("type", payment.type());
        answer.addProperty("resource", payment.resource());
        answer.addProperty("paid", total);
        answer.addProperty("wallet", data.wallet(profile));
        return answer;
    }

    /**
     * request: {item, count}. A count past the limit left in the period is cut down to it
     * ("limited": true); the player must hold as many plain items as are sold.
     */
    public static JsonObject sell(ServerPlayer player, String request) {
        ComputerWorkspaceData.AccountInfo account = account(player);
        if (account == null) return refusal(player);
        JsonObject value = parse(request);
        if (value == null) return error("invalid_request");
        // The first rule for the item is used; an unparsable item id is answered as unknown_item.
        AntazonSellData.Rule rule = AntazonSellData.rule(Identifier.tryParse(AntazonData.string(value, "item", "")));
        if (rule == null) return error("unknown_item");
        int count = AntazonData.integer(value, "count", 1);
        // MAX_SALE bounds the count, which also keeps the multiplication for the credit small.
        if (count < 1 || count > MAX_SALE) return error("invalid_quantity");
        MinecraftServer server = player.level().getServer();
        if (!Unlocks.of(server, account).test(rule)) return error("locked");
        AntazonServerData data = AntazonServerData.access(server);
        UUID profile = account.accountId();
        long period = period(rule.limitReset(), server.overworld().getGameTime() / TICKS_PER_DAY);
        boolean limited = false;
        // The count is trimmed to what the limit leaves: limit 100 with 80 sold this period and a
        // request for 50 sells 20 and answers limited; with nothing left the sale is refused.
        if (rule.limit() > 0) {
            long left = rule.limit() - data.count(sellKey(profile, rule.item()), period);
            if (left <= 0) return error("limit_reached");
            if (count > left) {
                count = (int) left;
                limited = true;
            }
        }
        Item item = BuiltInRegistries.ITEM.getValue(rule.item());
        // Selling matches the exact item only, with no tags, and usable() still demands plain
        // stacks.
        Predicate<ItemStack> accepted = stack -> stack.is(item);
        if (held(player, accepted) < count) return error("insufficient_items");
        take(player, accepted, count);
        player.containerMenu.broadcastChanges();
        // count is at least 1 here, so the division is defined, and a product that would pass
        // Long.MAX_VALUE is credited as Long.MAX_VALUE.
        long credited = rule.value() > Long.MAX_VALUE / count ? Long.MAX_VALUE : rule.value() * count;
        long wallet = data.wallet(profile);
        // The wallet also saturates at Long.MAX_VALUE instead of wrapping negative.
        data.setWallet(profile, wallet > Long.MAX_VALUE - credited ? Long.MAX_VALUE : wallet + credited);
        // The count recorded is the one actually sold after trimming.
        data.add(sellKey(profile, rule.item()), period, count);
        JsonObject answer = new JsonObject();
        answer.addProperty("item", rule.item().toString());
        answer.addProperty("count", count);
        answer.addProperty("credited", credited);
        answer.addProperty("limited", limited);
        answer.addProperty("wallet", data.wallet(profile));
        return answer;
    }

    /** Discounted units the profile may still buy under the deal; -1 when the campaign sets no cap. */
    public static int dealRemaining(AntazonServerData data, UUID profile, AntazonData.Product product, AntazonDeals.Active deal) {
        // A uses value of 0 or less means no cap, which callers read as -1.
        int uses = deal.campaign().uses();
        if (uses <= 0) return -1;
        // The key comes from the product's limit key, the same key buy records under; 3 uses with
        // 1 spent leaves 2, and overspending floors at 0.
        return (int) Math.max(0L, uses - data.count(dealKey(profile, deal, AntazonData.limitKey(product)), 0));
    }

    /** The amount per unit, less the deal's discount rounded in the buyer's favour; the plain amount without a deal. */
    public static int unitPrice(AntazonData.Payment payment, AntazonDeals.Active deal) {
        if (deal == null) return payment.amount();
        // Integer division rounds down, in the buyer's favour: 30 at 25 percent off gives 22, and
        // 100 percent off gives 0; the long cast keeps amount times 100 from overflowing an int.
        return (int) ((long) payment.amount() * (100 - deal.discountPercent()) / 100);
    }

    /** Counters reset with the period: the day, the week (7 days), or never (0). */
    private static long period(String reset, long day) {
        // Any other reset string, including an empty one, gives period 0, so that counter never
        // resets.
        return switch (reset) {
            case "minecraft_day" -> day;
            // floorDiv puts day 15 in week 2 and day -1 in week -1, where plain division would
            // give week 0.
            case "minecraft_week" -> Math.floorDiv(day, 7L);
            default -> 0L;
        };
    }

    /**
     * Keys are joined with pipes; a counter stored with an earlier period reads 0 through
     * AntazonServerData.count.
     */
    private static String stockKey(Identifier key) {
        return "stock|" + key;
    }

    private static String buyKey(UUID profile, Identifier key) {
        return "buy|" + profile + "|" + key;
    }

    private static String sellKey(UUID profile, Identifier item) {
        return "sell|" + profile + "|" + item;
    }

    /**
     * The campaign id is part of the key, so each campaign counts its own uses for the same
     * product.
     */
    private static String dealKey(UUID profile, AntazonDeals.Active deal, Identifier key) {
        return "deal|" + profile + "|" + deal.campaign().id() + "|" + key;
    }

    /** The session's account while the Antazon app is on; null otherwise (see refusal). */
    private static ComputerWorkspaceData.AccountInfo account(ServerPlayer player) {
        // With the app off, no session is even looked up; a player without a session also yields
        // null.
        return AntOSSettings.appEnabled("ANTAZON") ? AnternetAccountHandler.session(player) : null;
    }

    private static JsonObject refusal(ServerPlayer player) {
        // The answer tells the app being off (unavailable) apart from a player who is not signed
        // in (unauthenticated).
        return error(AntOSSettings.appEnabled("ANTAZON") ? "unauthenticated" : "unavailable");
    }

    private static JsonObject error(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", code);
        return answer;
    }

    private static JsonObject parse(String request) {
        try {
            // Both malformed JSON and a top level that is not an object end up as null, which
            // callers answer with invalid_request.
            return JsonParser.parseString(request).getAsJsonObject();
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static JsonArray strings(List<Identifier> ids) {
        JsonArray array = new JsonArray();
        ids.forEach(id -> array.add(id.toString()));
        return array;
    }

    /** An item id, or "#tag" for any item of the tag. */
    private static Predicate<ItemStack> matcher(String resource) {
        // A resource without a leading # names one item; the tag's members are copied into a set
        // when the matcher is made.
        if (!resource.startsWith("#")) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(resource));
            return stack -> stack.is(item);
        }
        Set<Item> items = new HashSet<>();
        for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, Identifier.parse(resource.substring(1))))) {
            items.add(holder.value());
        }
        return stack -> items.contains(stack.getItem());
    }

    /** Only plain stacks count: no name, enchantment or other component of their own. */
    private static boolean usable(ItemStack stack, Predicate<ItemStack> accepted) {
        // A fresh stack of the same item serves as the plain form, and the comparison leaves the
        // count out.
        return !stack.isEmpty() && accepted.test(stack) && ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem()));
    }

    private static long held(ServerPlayer player, Predicate<ItemStack> accepted) {
        Inventory inventory = player.getInventory();
        long total = 0L;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Slots below 36 and the offhand slot are counted, so armour slots are never counted.
            if ((slot < MAIN_SLOTS || slot == Inventory.SLOT_OFFHAND) && usable(stack, accepted)) total += stack.getCount();
        }
        return total;
    }

    private static void take(ServerPlayer player, Predicate<ItemStack> accepted, long amount) {
        Inventory inventory = player.getInventory();
        // take walks the same slots in the same order as held, from slot 0 upward, and stops once
        // the amount is met; it relies on held having confirmed there is enough.
        for (int slot = 0; slot < inventory.getContainerSize() && amount > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if ((slot < MAIN_SLOTS || slot == Inventory.SLOT_OFFHAND) && usable(stack, accepted)) {
                // The cast cannot overflow, because the result is at most the stack's count.
                int taken = (int) Math.min(amount, stack.getCount());
                stack.shrink(taken);
                amount -= taken;
            }
        }
        inventory.setChanged();
    }

    /** Whole stacks go into the inventory; what does not fit drops at the player. */
    private static void give(ServerPlayer player, Identifier id, long count) {
        Item item = BuiltInRegistries.ITEM.getValue(id);
        // Stacks are cut at the item's own maximum: 100 of an item that stacks to 64 gives 64 and
        // then 36, and an item that stacks to 16 goes in pieces of 16.
        int max = new ItemStack(item).getMaxStackSize();
        for (long left = count; left > 0; ) {
            ItemStack stack = new ItemStack(item, (int) Math.min(left, max));
            left -= stack.getCount();
            // A stack that the inventory does not accept is dropped at the player.
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    /** An account's unlock test as JeiIndex judges it: tasks by its effective progress, disks activated, commands run. */
    record Unlocks(Predicate<Identifier> task, Predicate<Identifier> disk, Predicate<Identifier> command) {
        static Unlocks of(MinecraftServer server, ComputerWorkspaceData.AccountInfo account) {
            ComputerWorkspaceData data = ComputerWorkspaceData.access(server);
            // Tasks are judged by the account's effective progress over its workspace's progress,
            // not by the workspace alone.
            ComputerTaskProgress progress = data.effectiveProgress(account.accountId(), data.progress(account.workspaceId()));
            DiskProfileState state = data.diskState(account.accountId());
            return new Unlocks(progress::isComplete, state::activated, state::commandRun);
        }

        /**
         * Products and sell rules go through the same AntazonUnlocks.test with the same three
         * predicates, so both follow one unlock rule.
         */
        boolean test(AntazonData.Product product) {
            return AntazonUnlocks.test(product.unlockTasks(), product.unlockDisks(), product.unlockCommands(),
                    product.unlockMode(), task, disk, command);
        }

        boolean test(AntazonSellData.Rule rule) {
            return AntazonUnlocks.test(rule.unlockTasks(), rule.unlockDisks(), rule.unlockCommands(),
                    rule.unlockMode(), task, disk, command);
        }
    }
}
