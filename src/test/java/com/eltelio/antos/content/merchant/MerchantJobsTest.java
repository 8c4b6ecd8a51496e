/*
 * Tests the MERCHANT app's server jobs through its JSON request and reply channel. The request
 * helper builds the actions, send stamps each with a query id, and matching replies are picked out
 * of MerchantClientState. The tests cover a full trade between two connected players with its
 * mails and the Antmail link, replay of the same request id, the spectator refusal, and recovery
 * of a pending trade written to the world's merchant file. They also check the op-only report and
 * discard commands.
 */
package com.eltelio.antos.content.merchant;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.antos.RunnerHarness;
import com.eltelio.antos.content.antazon.AntazonServerData;
import com.eltelio.antos.content.antmail.AntmailAddress;
import com.eltelio.antos.content.antmail.AntmailServerData;
import com.eltelio.antos.content.client.MerchantClientState;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MerchantJobsTest {
    /**
     * Shared across tests, so each account name is unique within the run.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();

    @Test
    void publishBuyAndDeliverBetweenTwoPlayers(@TempDir Path dir) {
        String buyerName = "mbuy" + NAMES.incrementAndGet();
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Seller", false)) {
            Connection seller = game.connection();
            String sellerName = "msel" + NAMES.incrementAndGet();
            UUID sellerAccount = signIn(seller, sellerName);
            game.player().getInventory().setItem(0, diamonds(10));
            // Publishing 3 lots of 2 takes 6 of the 10 diamonds out of slot 0, leaving 4.
            JsonObject published = send(seller, publishing(seller));
            assertEquals("publish", published.get("notice").getAsString(), published.toString());
            assertEquals(4, game.player().getInventory().getItem(0).getCount());
            String listing = published.getAsJsonObject("state").getAsJsonArray("rows").get(0).getAsJsonObject().get("id").getAsString();

            // A second connection on the same server acts as the buyer.
            Connection buyer = Connection.connect(game.server(), new GameProfile(UUID.randomUUID(), "Buyer"));
            UUID buyerAccount = signIn(buyer, buyerName);
            AntazonServerData coins = AntazonServerData.access(game.server());
            coins.setWallet(buyerAccount, 500);
            ServerPlayer player = buyer.getPlayer();
            // Water at the buyer's eye height is placed before the buy; with it the buy comes back
            // as "buy_queued".
            BlockPos eyes = BlockPos.containing(player.getX(), player.getY() + 1.5, player.getZ());
            game.server().overworld().setBlockState(eyes, Blocks.WATER.defaultBlockState());
            JsonObject bought = send(buyer, request("buy", "id", listing, "revision", 0, "lots", 2, "option", 0));
            assertEquals("buy_queued", bought.get("notice").getAsString(), bought.toString());
            // Buying 2 lots at 50 Antcoins moves 100 coins: the buyer goes from 500 to 400 and the
            // seller from 0 to 100.
            assertEquals(400, coins.wallet(buyerAccount));
            assertEquals(100, coins.wallet(sellerAccount));
            // Revision 0 is stale after the first buy, so a second buy that quotes it is refused
            // with "listing_changed".
            assertEquals("listing_changed", send(buyer, request("buy", "id", listing, "revision", 0, "lots", 1, "option", 0)).get("error").getAsString());

            game.server().overworld().setBlockState(eyes, Blocks.AIR.defaultBlockState());
            JsonObject shipment = send(buyer, request("state", "view", "deliveries")).getAsJsonObject("state").getAsJsonArray("rows").get(0).getAsJsonObject();
            // The shipment holds 4 diamonds, 2 lots of 2.
            assertEquals(4, shipment.get("quantity").getAsInt());
            JsonObject delivered = send(buyer, request("deliver", "id", shipment.get("id").getAsString()));
            assertTrue(delivered.get("ok").getAsBoolean(), delivered.toString());
            assertEquals(0, delivered.getAsJsonObject("state").get("pending").getAsInt());
            // After 80 server ticks the 4 diamonds are in the buyer's slot 0.
            for (int tick = 0; tick < 80; tick++) game.server().tick();
            assertEquals(4, player.getInventory().getItem(0).getCount());
            // The seller and the buyer each get exactly one mail sent by "merchant".
            for (String name : List.of(sellerName, buyerName)) {
                assertEquals(1, AntmailServerData.access(game.server()).mailbox(AntmailAddress.ofUsername(name)).messages().stream()
                        .filter(message -> message.sender().username().equals("merchant")).count(), name);
            }
        }
        // The buyer reads the receipt in Antmail, translated, and its link opens the MERCHANT deliveries.
        List<String> reading = List.of("use antos:computer", "tick", "click 400 240", "type " + buyerName, "click 400 262",
                "type secret1", "click 430 285", "tick 5", "key Enter", "tick", "key Enter", "tick", "click 321 266", "tick 3",
                "click 400 210", "tick 3", "shot read");
        // This runs a fresh session on the same world folder, so the accounts and mail made above
        // are still there.
        String read = RunnerHarness.run(dir, reading.toArray(String[]::new));
        // Drops each output line's prefix up to ": ", so that text split across lines can be
        // searched as one string.
        String texts = String.join(" ", read.lines().map(line -> line.substring(line.indexOf(": ") + 2)).toList());
        assertTrue(texts.contains(tr("computer.antos.merchant.receipt.bought_subject"))
                && texts.contains(tr("computer.antos.merchant.receipt.bought_body", "4", diamonds(1).getHoverName().getString())), read);
        // The first two comma- or colon-separated fields of the link's output line are used below
        // as the click position, with y moved down by 4.
        String[] link = read.lines().filter(line -> line.endsWith(": merchant://deliveries")).findFirst().orElseThrow().split("[,:]");
        // Skip passes the MERCHANT tour that a first visit shows over the deliveries.
        List<String> following = new ArrayList<>(reading);
        following.addAll(List.of("click " + link[0] + " " + (Integer.parseInt(link[1]) + 4), "tick 3", "click 320 381", "tick", "shot deliveries"));
        String out = RunnerHarness.run(dir, following.toArray(String[]::new));
        // Only output after the final shot is searched, so the hint must appear on the deliveries
        // screen itself.
        assertTrue(out.substring(out.indexOf("> shot deliveries")).contains(tr("computer.antos.merchant.deliveries_hint")), out);
    }

    @Test
    void aRequestIdRunsOnceAndOnlyForItsOperation(@TempDir Path dir) {
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Replay", false)) {
            signIn(game.connection(), "mrep" + NAMES.incrementAndGet());
            game.player().getInventory().setItem(0, diamonds(10));
            JsonObject publish = publishing(game.connection());
            // The same JsonObject is sent twice, so both sends carry the same request id.
            send(game.connection(), publish);
            JsonObject replayed = send(game.connection(), publish);
            assertTrue(replayed.get("ok").getAsBoolean(), replayed.toString());
            // The replay succeeds but still shows one listing, and slot 0 still holds 4, so the
            // publish ran once.
            assertEquals(1, replayed.getAsJsonObject("state").get("total").getAsInt());
            assertEquals(4, game.player().getInventory().getItem(0).getCount());
            String listing = replayed.getAsJsonObject("state").getAsJsonArray("rows").get(0).getAsJsonObject().get("id").getAsString();
            JsonObject conflict = request("cancel", "id", listing, "revision", 0);
            // Reusing the publish's request id for a cancel is refused with "request_conflict".
            conflict.add("request", publish.get("request"));
            assertEquals("request_conflict", send(game.connection(), conflict).get("error").getAsString());
        }
    }

    @Test
    void aSpectatorBrowsesButCannotTrade(@TempDir Path dir) {
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Ghost", false)) {
            signIn(game.connection(), "mspc" + NAMES.incrementAndGet());
            game.player().getInventory().setItem(0, diamonds(10));
            game.player().setGameMode(ServerPlayer.GameMode.SPECTATOR);
            JsonObject browse = send(game.connection(), request("state", "view", "browse"));
            assertTrue(browse.get("ok").getAsBoolean() && browse.has("state"), browse.toString());
            // Browsing works for a spectator, but the publish is refused and all 10 diamonds stay
            // in slot 0.
            assertEquals("spectator", send(game.connection(), publishing(game.connection())).get("error").getAsString());
            assertEquals(10, game.player().getInventory().getItem(0).getCount());
        }
    }

    @Test
    void joiningFinishesATradeLeftPending(@TempDir Path dir) throws Exception {
        JsonObject pending = new JsonObject();
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Rae", false)) {
            ServerPlayer player = game.player();
            player.getInventory().setItem(0, diamonds(10));
            JsonArray before = new JsonArray(), after = new JsonArray();
            // Builds before and after snapshots of 36 slots, with only slot 0 filled: 10 diamonds
            // before and 4 after.
            for (int slot = 0; slot < 36; slot++) {
                before.add(slot == 0 ? MerchantService.encode(player, diamonds(10)) : JsonNull.INSTANCE);
                after.add(slot == 0 ? MerchantService.encode(player, diamonds(4)) : JsonNull.INSTANCE);
            }
            pending.addProperty("player", player.getUUID().toString());
            pending.add("before", before);
            pending.add("after", after);
            pending.add("removals", JsonParser.parseString("[{\"slot\":0,\"count\":6}]"));
        }
        UUID seller = UUID.randomUUID();
        // A random owner with no account shows that the wallet change is applied even without a
        // sign-in.
        pending.add("wallets", JsonParser.parseString("[{\"owner\":\"" + seller + "\",\"before\":0,\"after\":75}]"));
        // Written between sessions, so the next connect finds the pending trade in the world's
        // merchant file.
        Path file = store(dir, "{\"pending\":" + pending + "}");
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Rae", false)) {
            // Joining applies the after snapshot and the wallet change, and removes the pending
            // entry from the file.
            assertEquals(4, game.player().getInventory().getItem(0).getCount());
            assertEquals(75, AntazonServerData.access(game.server()).wallet(seller));
            assertFalse(JsonParser.parseString(Files.readString(file)).getAsJsonObject().has("pending"));
        }
    }

    @Test
    void adminReportsAndDiscardsRecovery(@TempDir Path dir) throws Exception {
        UUID away = UUID.randomUUID();
        // The pending entry belongs to a player who never joins, so the entry is deferred rather
        // than applied.
        store(dir, "{\"pending\":{\"player\":\"" + away + "\",\"before\":[],\"after\":[],\"wallets\":[]}}");
        String refused = RunnerHarness.run(dir, "command antos merchant report");
        // Without --op the report command errors and prints no report.
        assertTrue(refused.contains("command error") && !refused.contains("MERCHANT:"), refused);
        // With --op: first a report shows 1 deferred entry, then discard removes it, then a second
        // report shows 0.
        String printed = RunnerHarness.run(dir, List.of("--op"), "command antos merchant report",
                "command antos merchant discard " + away, "command antos merchant report");
        assertTrue(printed.contains("MERCHANT: 0 listings, 0 trades, 0 shipments. Recovery: none, deferred: 1"), printed);
        assertTrue(printed.contains("discarded 1 recovery entries of " + away), printed);
        assertTrue(printed.contains("Recovery: none, deferred: 0"), printed);
    }

    private static Path store(Path dir, String json) throws Exception {
        // The world's merchant data file; its folders are made first, since the world may not
        // exist yet.
        Path file = dir.resolve("world/data/antos_merchant.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        return file;
    }

    private static UUID signIn(Connection connection, String name) {
        AnternetAccountNetworking.createAccount(name, "secret1");
        flush(connection);
        // The flush makes the account creation complete before the session is read.
        return AnternetAccountHandler.session(connection.getPlayer()).accountId();
    }

    /** A publish of slot 0 as the app makes it: the slot as the last state showed it, 3 lots of 2 at 50 Antcoins. */
    private static JsonObject publishing(Connection connection) {
        // Reads slot 0 as the latest state reports it; publish sends it as "expected", so a slot
        // that changed in between can be detected.
        JsonElement expected = send(connection, request("state")).getAsJsonObject("state").getAsJsonArray("inventory").get(0);
        return request("publish", "slot", 0, "expected", expected, "quantity", 2, "lots", 3,
                "payments", JsonParser.parseString("[{\"item\":\"antcoins\",\"quantity\":50}]"));
    }

    /** A request with a fresh request id for changes; fields are name, value pairs. */
    private static JsonObject request(String action, Object... fields) {
        JsonObject request = new JsonObject();
        request.addProperty("action", action);
        // Every action except "state" gets a new request id, so replaying a request means
        // resending the same object.
        if (!action.equals("state")) request.addProperty("request", UUID.randomUUID().toString());
        for (int i = 0; i < fields.length; i += 2) {
            // Values are placed by type: a JsonElement as is, a Number as a number, anything else
            // as a string.
            if (fields[i + 1] instanceof JsonElement value) request.add((String) fields[i], value);
            else if (fields[i + 1] instanceof Number value) request.addProperty((String) fields[i], value);
            else request.addProperty((String) fields[i], (String) fields[i + 1]);
        }
        return request;
    }

    /** Sends as ComputerNetworking does and returns the reply MerchantClientState received for it. */
    private static JsonObject send(Connection connection, JsonObject request) {
        String query = UUID.randomUUID().toString();
        // The query id lets the right reply be found among all the replies drained below, since
        // other replies are discarded.
        request.addProperty("query", query);
        ComputerNetworking.merchant(request.toString());
        flush(connection);
        for (JsonObject reply : MerchantClientState.drain()) if (MerchantProtocol.matches(reply, "query", query)) return reply;
        // Fails the test if no drained reply carries this query id.
        throw new AssertionError("no reply to " + request);
    }

    private static void flush(Connection connection) {
        // Flushes, runs the client's queued tasks, then flushes again, so whatever the client sent
        // while handling the replies also goes out.
        connection.flush();
        Minecraft.getInstance().runTasks();
        connection.flush();
    }

    private static String tr(String key, Object... arguments) {
        // Resolves a translation key with its arguments, so expected texts follow the active
        // language.
        return Component.translatable(key, arguments).getString();
    }

    private static ItemStack diamonds(int count) {
        // A stack of vanilla diamonds of the given count.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("diamond")), count);
    }
}
