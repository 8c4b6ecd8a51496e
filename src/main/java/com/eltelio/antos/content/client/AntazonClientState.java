/*
 * The client's copy of the Antazon shop for the signed-in workspace, read from the Antazon computer
 * results: the wallet (in every Antazon answer that carries one), the catalog's products and sell
 * prices and whether the tour is due (catalog), the tour again after a reset, and the latest order
 * or sale answer with a revision that grows with each. An accepted order or sale is also recorded in
 * the notification history. What was kept for another workspace reads as empty.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.ComputerAccessResultPayload;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class AntazonClientState {
    private static String workspace = "";
    private static long wallet;
    private static boolean tour;
    private static List<ProductRow> products = List.of();
    private static List<PriceRow> prices = List.of();
    private static Transaction transaction;

    private AntazonClientState() {
    }

    public static void update(ComputerAccessResultPayload result) {
        String[] fields = result.data().split("\0", 3);
        if (fields.length < 3) return;
        int code;
        try {
            code = Integer.parseInt(fields[0]);
        } catch (NumberFormatException exception) {
            return;
        }
        if (code != ComputerAccessHandler.ANTAZON_WALLET && code != ComputerAccessHandler.RESET_ANTAZON_ONBOARDING
                && code != ComputerAccessHandler.ANTAZON_CATALOG && code != ComputerAccessHandler.ANTAZON_BUY
                && code != ComputerAccessHandler.ANTAZON_SELL) return;
        String current = ComputerWorkspaceClientKey.of();
        if (!current.equals(workspace)) {
            clear();
            workspace = current;
        }
        JsonObject answer;
        try {
            answer = fields[2].isBlank() ? new JsonObject() : JsonParser.parseString(fields[2]).getAsJsonObject();
            if (answer.has("wallet")) wallet = answer.get("wallet").getAsLong();
            if (code == ComputerAccessHandler.RESET_ANTAZON_ONBOARDING) {
                tour = true;
            } else if (code == ComputerAccessHandler.ANTAZON_CATALOG && fields[1].isEmpty()) {
                catalog(answer);
            }
        } catch (RuntimeException exception) {
            answer = new JsonObject();
        }
        if (code == ComputerAccessHandler.ANTAZON_BUY || code == ComputerAccessHandler.ANTAZON_SELL) {
            boolean order = code == ComputerAccessHandler.ANTAZON_BUY;
            long revision = transaction == null ? 1 : transaction.revision() + 1;
            transaction = new Transaction(revision, order ? "order" : "sale", fields[1], answer);
            if (fields[1].isEmpty()) notice(order, answer);
        }
    }

    public static long wallet() {
        return current() ? wallet : 0L;
    }

    /** Whether the shop should show its tour; set by the catalog that started it and by a reset. */
    public static boolean tour() {
        return current() && tour;
    }

    public static List<ProductRow> products() {
        return current() ? products : List.of();
    }

    public static List<PriceRow> prices() {
        return current() ? prices : List.of();
    }

    /** The latest order or sale answer; null before the first one. */
    public static Transaction transaction() {
        return current() ? transaction : null;
    }

    public static void clear() {
        workspace = "";
        wallet = 0L;
        tour = false;
        products = List.of();
        prices = List.of();
        transaction = null;
    }

    private static boolean current() {
        return workspace.equals(ComputerWorkspaceClientKey.of());
    }

    private static void catalog(JsonObject answer) {
        long received = System.currentTimeMillis();
        List<ProductRow> productRows = new ArrayList<>();
        for (JsonElement element : answer.getAsJsonArray("products")) {
            JsonObject row = element.getAsJsonObject();
            List<JeiClientState.Stack> rewards = new ArrayList<>();
            for (JsonElement reward : array(row, "rewards")) {
                JsonObject item = reward.getAsJsonObject();
                rewards.add(new JeiClientState.Stack(item.get("item").getAsString(), item.get("count").getAsInt(), 1.0, ""));
            }
            List<JeiClientState.Payment> payments = new ArrayList<>();
            for (JsonElement payment : array(row, "payments")) {
                JsonObject option = payment.getAsJsonObject();
                payments.add(new JeiClientState.Payment(option.get("type").getAsString(), option.get("resource").getAsString(),
                        option.get("amount").getAsInt()));
            }
            JeiClientState.Deal deal = null;
            if (row.has("deal")) {
                JsonObject offer = row.getAsJsonObject("deal");
                List<Integer> dealPrices = new ArrayList<>();
                for (JsonElement price : array(offer, "prices")) dealPrices.add(price.getAsInt());
                long endsIn = offer.get("ends_in_ms").getAsLong();
                deal = new JeiClientState.Deal(offer.get("label").getAsString(), offer.get("discount").getAsInt(),
                        offer.get("remaining").getAsInt(), endsIn > 0 ? received + endsIn : 0L, List.copyOf(dealPrices));
            }
            productRows.add(new ProductRow(row.get("id").getAsString(), row.get("name").getAsString(),
                    row.has("pool_item") ? row.get("pool_item").getAsString() : "", List.copyOf(rewards),
                    row.has("variant_mode") ? row.get("variant_mode").getAsString() : "", strings(row, "variants"),
                    List.copyOf(payments), deal, row.get("locked").getAsBoolean(), row.get("available").getAsBoolean(),
                    row.get("stock").getAsInt(), row.get("limit").getAsInt(), row.get("limit_reset").getAsString(),
                    strings(row, "unlock_disks")));
        }
        List<PriceRow> priceRows = new ArrayList<>();
        for (JsonElement element : answer.getAsJsonArray("prices")) {
            JsonObject row = element.getAsJsonObject();
            priceRows.add(new PriceRow(row.get("item").getAsString(), row.get("value").getAsLong(), row.get("locked").getAsBoolean(),
                    row.get("limit").getAsInt(), row.get("limit_reset").getAsString(), strings(row, "unlock_disks")));
        }
        tour = answer.get("tour").getAsBoolean();
        products = List.copyOf(productRows);
        prices = List.copyOf(priceRows);
    }

    /** Records "Ordered 2 × Glass bundle" or "Sold 16 × Apple for 32 Antcoins" in the notification history. */
    private static void notice(boolean order, JsonObject answer) {
        try {
            if (order) {
                ComputerNotificationClientState.record("order", Component.translatable("computer.antos.notify.order_title"),
                        Component.translatable("computer.antos.notify.order", answer.get("quantity").getAsInt(),
                                Component.translatable(answer.get("name").getAsString())));
            } else {
                Identifier item = Identifier.parse(answer.get("item").getAsString());
                ComputerNotificationClientState.record("sale", Component.translatable("computer.antos.notify.sale_title"),
                        Component.translatable("computer.antos.notify.sale", answer.get("count").getAsInt(),
                                new ItemStack(BuiltInRegistries.ITEM.getValue(item)).getHoverName(),
                                answer.get("credited").getAsLong(), AntOSPlayerText.currencyName()));
            }
        } catch (RuntimeException ignored) {
        }
    }

    private static List<JsonElement> array(JsonObject object, String key) {
        List<JsonElement> elements = new ArrayList<>();
        if (object.has(key)) object.getAsJsonArray(key).forEach(elements::add);
        return elements;
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : array(object, key)) values.add(element.getAsString());
        return List.copyOf(values);
    }

    /**
     * One product as the account sees it. stock and limit are what is left (-1 for no cap); deal is
     * the running deal with its price for each payment option, or null.
     */
    public record ProductRow(String id, String name, String poolItem, List<JeiClientState.Stack> rewards, String variantMode,
            List<String> variants, List<JeiClientState.Payment> payments, JeiClientState.Deal deal, boolean locked,
            boolean available, int stock, int limit, String limitReset, List<String> unlockDisks) {
    }

    /** What Antazon pays for one item; limit is what is left to sell in the period (-1 for no limit). */
    public record PriceRow(String item, long value, boolean locked, int limit, String limitReset, List<String> unlockDisks) {
    }

    /** kind is "order" or "sale"; error is blank when accepted; answer is the server's JSON. */
    public record Transaction(long revision, String kind, String error, JsonObject answer) {
    }
}
