/*
 * End-to-end tests of the Antazon shop. Each test signs in a fresh account and sends buy or sell
 * requests through client networking. After each flush it checks the last transaction reply in
 * AntazonClientState. It also checks the server-side wallet and the player's inventory. Helpers
 * set the wallet straight in server data, install the introduction disk through a creative phone
 * insert, and count held items across the whole inventory.
 */
package com.eltelio.antos.content.antazon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltelio.antos.RunnerHarness;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.antmail.AntmailAddress;
import com.eltelio.antos.content.antmail.AntmailServerData;
import com.eltelio.antos.content.client.AntazonClientState;
import com.eltelio.antos.content.client.JeiClientState;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.eltelio.antos.content.network.PhoneDiskInsertPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntazonJobsTest {
    private static final Identifier GLASS_BUNDLE = Identifier.parse("antos:glass_bundle");
    private static final Identifier DIAMOND_TRADE = Identifier.parse("antos:diamond_trade");
    private static final Identifier EXPLORER_KIT = Identifier.parse("antos:explorer_kit");
    private static final Identifier APPLE = Identifier.parse("minecraft:apple");

    /**
     * JUnit gives each test a fresh temporary directory, so every test starts with a new world and
     * a new shop state.
     */
    @TempDir
    Path dir;

    @Test
    void purchasePaysAndDeliversOnceAndIsRefusedWhenWalletOrStockIsShort() {
        try (RunnerHarness.Game game = signedIn("azbuyer")) {
            // A new account cannot afford the bundle and gets no glass.
            buy(game, GLASS_BUNDLE, 1);
            assertEquals("insufficient_funds", AntazonClientState.transaction().error());
            assertEquals(0, held(game.player(), "minecraft:glass"));

            setWallet(game, 50);
            // With 50 Antcoins, one bundle costs 20 (50 - 20 = 30) and delivers 8 glass.
            buy(game, GLASS_BUNDLE, 1);
            assertEquals("", AntazonClientState.transaction().error());
            assertEquals(30, AntazonClientState.wallet());
            assertEquals(8, held(game.player(), "minecraft:glass"));

            buy(game, GLASS_BUNDLE, 3); // 2 of the 3 left in stock
            // Three bundles would also cost 60 > 30, yet the reply is out_of_stock, so stock is
            // expected to be checked before funds.
            assertEquals("out_of_stock", AntazonClientState.transaction().error());
            buy(game, GLASS_BUNDLE, 2); // in stock, but 40 > 30 Antcoins
            assertEquals("insufficient_funds", AntazonClientState.transaction().error());
            // Both refused purchases leave the server wallet and the glass count exactly as they
            // were.
            assertEquals(30, AntazonServerData.access(game.server()).wallet(accountId(game)));
            assertEquals(8, held(game.player(), "minecraft:glass"));
        }
    }

    @Test
    void itemPaymentTakesTheDealPriceOnceAndStopsAtThePlayerLimit() {
        try (RunnerHarness.Game game = signedIn("azdealer")) {
            give(game.player(), "minecraft:emerald", 5);
            buy(game, DIAMOND_TRADE, 2); // one unit at the 50% deal (2), one at full price (4)
            assertEquals("insufficient_items", AntazonClientState.transaction().error());
            // One unit at the deal price costs 2 of the 5 emeralds, leaving 3.
            buy(game, DIAMOND_TRADE, 1);
            assertEquals(2, AntazonClientState.transaction().answer().get("paid").getAsLong());
            // 3 + 1 = 4 emeralds is exactly the full price, so the next buy leaves none.
            give(game.player(), "minecraft:emerald", 1);
            buy(game, DIAMOND_TRADE, 1); // the deal's single use is spent
            assertEquals(4, AntazonClientState.transaction().answer().get("paid").getAsLong());
            assertEquals(0, held(game.player(), "minecraft:emerald"));
            assertEquals(2, held(game.player(), "minecraft:diamond"));
            give(game.player(), "minecraft:emerald", 8);
            // With two diamonds bought, the purchase is refused even though 8 emeralds cover the
            // price.
            buy(game, DIAMOND_TRADE, 1);
            assertEquals("limit_reached", AntazonClientState.transaction().error());
        }
    }

    @Test
    void saleCreditsTheWalletUpToItsLimit() {
        try (RunnerHarness.Game game = signedIn("azseller")) {
            give(game.player(), "minecraft:apple", 20);
            // Of 20 apples offered, only 16 are taken and the reply is flagged limited. The wallet
            // shows 32, which is 2 Antcoins per apple, and the other 4 apples stay with the
            // player.
            ComputerNetworking.sellAntazon(APPLE, 20);
            game.flush();
            AntazonClientState.Transaction sale = AntazonClientState.transaction();
            assertEquals("", sale.error());
            assertEquals(16, sale.answer().get("count").getAsInt());
            assertTrue(sale.answer().get("limited").getAsBoolean());
            assertEquals(32, AntazonClientState.wallet());
            assertEquals(4, held(game.player(), "minecraft:apple"));

            // Once the sale limit is reached, even a single apple is refused, and wallet and
            // inventory stay unchanged.
            ComputerNetworking.sellAntazon(APPLE, 1);
            game.flush();
            assertEquals("limit_reached", AntazonClientState.transaction().error());
            assertEquals(32, AntazonServerData.access(game.server()).wallet(accountId(game)));
            assertEquals(4, held(game.player(), "minecraft:apple"));
        }
    }

    @Test
    void installingTheUnlockingDiskMailsTheAccountOnce() {
        try (RunnerHarness.Game game = signedIn("azmailer")) {
            buy(game, EXPLORER_KIT, 1);
            // Before the introduction disk is installed, the kit cannot be bought.
            assertEquals("locked", AntazonClientState.transaction().error());
            installIntroduction(game);
            List<String> mails = antazonMails(game, "azmailer");
            assertEquals(1, mails.size());
            // Installing sends exactly one Antazon mail. It names the product the disk unlocks and
            // not the always-available glass bundle.
            assertTrue(mails.get(0).contains("Explorer kit") && !mails.get(0).contains("Glass bundle"), mails.get(0));
            installIntroduction(game); // already installed
            AnternetAccountNetworking.logout();
            game.flush();
            AnternetAccountNetworking.login("azmailer", "secret1"); // sign-in activates the disks again
            game.flush();
            // Neither a repeated install nor signing in again sends a second unlock mail.
            assertEquals(1, antazonMails(game, "azmailer").size());
            setWallet(game, 15);
            // Once unlocked, a wallet of 15 is enough for the kit.
            buy(game, EXPLORER_KIT, 1);
            assertEquals("", AntazonClientState.transaction().error());
        }
    }

    @Test
    void jeiStateMarksTheLockedProductUntilItsDiskIsInstalled() {
        try (RunnerHarness.Game game = signedIn("azjei")) {
            // Two ticks let the JEI definitions and state reach the client before they are read.
            tick(game, 2);
            JeiClientState.Listing kit = listing(EXPLORER_KIT);
            assertTrue(JeiClientState.state().listingLocked(kit));
            assertFalse(JeiClientState.state().listingLocked(listing(GLASS_BUNDLE)));
            installIntroduction(game);
            tick(game, 101); // the state is resent at latest after its 100-tick backstop
            assertFalse(JeiClientState.state().listingLocked(kit));
        }
    }

    /**
     * Every account uses the password "secret1", which is what the later login in the mail test
     * depends on.
     */
    private RunnerHarness.Game signedIn(String username) {
        RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false);
        AnternetAccountNetworking.createAccount(username, "secret1");
        game.flush();
        return game;
    }

    private static void buy(RunnerHarness.Game game, Identifier product, int quantity) {
        // The flush makes sure the transaction reply has reached AntazonClientState before the
        // caller asserts on it.
        ComputerNetworking.buyAntazon(product, 0, quantity, null);
        game.flush();
    }

    private static UUID accountId(RunnerHarness.Game game) {
        // Reads the id from the server-side session, so the player must be signed in when this is
        // called.
        return AnternetAccountHandler.session(game.player()).accountId();
    }

    private static void setWallet(RunnerHarness.Game game, long antcoins) {
        // Writes the wallet straight into server data without a network round trip. Clients only
        // see the new value in later replies.
        AntazonServerData.access(game.server()).setWallet(accountId(game), antcoins);
    }

    private static void installIntroduction(RunnerHarness.Game game) {
        // Creative mode and a phone in the given slot are what the insert request needs, as the
        // creative-insert test in ObjectJobsTest shows.
        game.player().setGameMode(ServerPlayer.GameMode.CREATIVE);
        game.player().getInventory().setItem(8, new ItemStack(AntOSObjects.ANTROID_PHONE.get()));
        PhoneDiskInsertPayload.send(8, Identifier.parse("antos:introduction"), false);
        game.flush();
    }

    /** The bodies of the mails Antazon sent the account. */
    private static List<String> antazonMails(RunnerHarness.Game game, String username) {
        // Only mails whose sender username is "antazon" are kept. A mail without a Body yields "".
        return AntmailServerData.access(game.server()).mailbox(AntmailAddress.ofUsername(username)).messages().stream()
                .filter(message -> message.sender().username().equals("antazon"))
                .map(message -> message.toTag(true).getStringOr("Body", "")).toList();
    }

    private static void tick(RunnerHarness.Game game, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            game.server().tick();
            game.flush();
        }
    }

    private static JeiClientState.Listing listing(Identifier id) {
        // orElseThrow fails the test if the catalogue has no listing with that id.
        return JeiClientState.definitions().listings().stream().filter(row -> row.id().equals(id.toString())).findFirst().orElseThrow();
    }

    private static void give(ServerPlayer player, String item, int count) {
        player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item)), count));
    }

    private static int held(ServerPlayer player, String item) {
        int count = 0;
        // Sums counts over every slot, so an item split across several stacks is counted in full.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(item)) count += stack.getCount();
        }
        return count;
    }
}
