/*
 * Tests Antmail between accounts. A second player can join, and from then on client requests go
 * through that connection. Mail must survive a server restart that reuses the same directory. Bad
 * input must come back with its error codes, and alerts must follow sessions and phones. A console
 * password reset must sign sessions out, and account commands are checked for permission. The
 * static counter gives every call to user() a fresh name. AntmailClientState holds only the latest
 * reply, so each assertion follows the request it checks.
 */
package com.eltelio.antos.content.antmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltelio.antos.RunnerHarness;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.client.AnternetAccountClientState;
import com.eltelio.antos.content.client.AntmailClientState;
import com.eltelio.antos.content.client.ComputerNotificationClientState;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.AntmailNetworking;
import com.eltelio.antos.content.network.AntmailServerHandler;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntmailJobsTest {
    /**
     * Static and shared across all tests in this class, so names keep growing through a run. For
     * example, the first test's user("bob") and user("alice") give "bob1" and "alice2".
     */
    private static int users;

    @TempDir
    Path dir;

    private static String user(String name) {
        return name + ++users;
    }

    /** Joins another player; the client senders go through the newest connection from then on. */
    private static Connection join(RunnerHarness.Game game, String name) {
        return Connection.connect(game.server(), new GameProfile(UUID.randomUUID(), name));
    }

    private static void flush(Connection connection) {
        // Flushes and runs client tasks twice, so that a reply produced during the first round is
        // also delivered.
        connection.flush();
        Minecraft.getInstance().runTasks();
        connection.flush();
        Minecraft.getInstance().runTasks();
    }

    private static String detail() {
        return AntmailClientState.get().detail();
    }

    /** The mailbox rows of the latest reply. */
    private static List<CompoundTag> rows() {
        // A reply without a Messages list decodes to no rows.
        ListTag list = AntmailWire.decodeTag(AntmailClientState.get().data()).getListOrEmpty("Messages");
        List<CompoundTag> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) rows.add(list.getCompoundOrEmpty(i));
        return rows;
    }

    private static long mailAlerts() {
        // Counts only mail alerts in the client notification history. The joined connections share
        // this history here, so alerts for either player add up in the one count.
        return ComputerNotificationClientState.history().entries().stream().filter(e -> e.kind().equals("mail")).count();
    }

    @Test
    void mailSentByOnePlayerIsReadByTheRecipientAfterARestart() throws Exception {
        String bob = user("bob"), alice = user("alice");
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount(bob, "secret1");
            game.flush();
            // From here on the account calls go through Alex's connection, so alice is Alex's
            // account and the sender of the mail.
            Connection second = join(game, "Alex");
            AnternetAccountNetworking.createAccount(alice, "secret1");
            AntmailNetworking.sendMail(bob, "Picnic", "Bring bread.\nSee you.", "");
            flush(second);
            assertEquals(AntmailServerHandler.STATUS_OK, AntmailClientState.get().status());
            assertEquals("sent", detail());
        }
        // Opening the same directory again acts as a server restart, so bob's mail must have been
        // saved.
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.login(bob, "secret1");
            AntmailNetworking.requestState();
            game.flush();
            CompoundTag row = rows().getFirst();
            // Before it is opened, the row shows alice as sender and is unread.
            assertEquals(List.of(alice, "Picnic", false), List.of(row.getStringOr("From", ""),
                    row.getStringOr("Subject", ""), row.getBooleanOr("Read", true)));
            // Opening the message by its row Id returns the body and marks it read.
            AntmailNetworking.readMessage(row.getStringOr("Id", ""));
            game.flush();
            assertEquals("message", detail());
            CompoundTag message = AntmailWire.decodeTag(AntmailClientState.get().data()).getCompoundOrEmpty("Message");
            assertEquals("Bring bread.\nSee you.", message.getStringOr("Body", ""));
            assertTrue(message.getBooleanOr("Read", false));
        }
        // Mail to a stored mailbox that no longer reads must not save an empty one over it.
        Path file = dir.resolve("world/data/antos/antos_mailbox_" + bob + ".dat");
        CompoundTag stored = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        // Blanking the stored address leaves a mailbox file the server can no longer read.
        stored.getCompoundOrEmpty("data").getCompoundOrEmpty("Mailbox").putString("Address", "");
        NbtIo.writeCompressed(stored, file);
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.login(alice, "secret1");
            AntmailNetworking.sendMail(bob, "Again", "Second note.", "");
            game.flush();
        }
        // The file must still equal the edited copy byte for byte in content, so nothing was saved
        // over it.
        assertEquals(stored, NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
    }

    @Test
    void badAddressAvatarAndDisplayNameAreRefusedWithTheirCodes() {
        String name = user("erin");
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            // Before any account is signed in, requests are refused as unauthorized.
            AntmailNetworking.requestState();
            game.flush();
            assertEquals("unauthorized", detail());
            AnternetAccountNetworking.createAccount(name, "secret1");
            game.flush();
            AntmailNetworking.sendMail("nobody_here", "Hi", "Body", "");
            game.flush();
            assertEquals(List.of(AntmailServerHandler.STATUS_ERROR, "invalid_address"),
                    List.of(AntmailClientState.get().status(), detail()));
            // An item id missing from the registry is refused before the display name matters.
            AntmailNetworking.updateProfile("Erin", "minecraft:no_such_item");
            game.flush();
            assertEquals("invalid_item_id", detail());
            AntmailNetworking.updateProfile("   ", "minecraft:bread");
            game.flush();
            assertEquals("invalid_display_name", detail());
            AntmailNetworking.updateProfile("Erin", "minecraft:bread");
            game.flush();
            // After a valid save, the client's profile cache holds the new name and item.
            assertEquals("profile_saved", detail());
            assertEquals(new AntmailProfile("Erin", "minecraft:bread"), AntmailClientState.getProfile(name));
        }
    }

    @Test
    void newMailAlertsOnlyPlayersWithASessionOrAPhone() {
        String dana = user("dana");
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            // Dev stays tied to the account by Face ID but signs out: no session, no phone.
            AnternetAccountNetworking.createAccount(dana, "secret1");
            AnternetAccountNetworking.linkFaceId();
            AnternetAccountNetworking.logout();
            game.flush();
            // Alex signs into dana's account, so only Alex holds a session.
            Connection second = join(game, "Alex");
            AnternetAccountNetworking.login(dana, "secret1");
            flush(second);
            // The count is taken as a baseline because earlier tests in the run may already have
            // left alerts behind.
            long before = mailAlerts();
            AntmailNetworking.sendMail(dana, "Note", "One", "");
            flush(second);
            assertEquals(before + 1, mailAlerts());
            // Flushing Dev's connection adds nothing: Dev has neither a session nor a phone.
            game.flush();
            assertEquals(before + 1, mailAlerts());

            // Putting a phone in Dev's inventory is enough for Dev to be alerted without a
            // session. The second mail therefore raises the total from +1 to +3: one alert for
            // Alex and one for Dev.
            game.player().getInventory().setItem(0, new ItemStack(AntOSObjects.ANTROID_PHONE.get()));
            AntmailNetworking.sendMail(dana, "Note", "Two", "");
            flush(second);
            assertEquals(before + 2, mailAlerts());
            game.flush();
            assertEquals(before + 3, mailAlerts());
        }
    }

    @Test
    void resetPasswordMailsTheNoticeAndSignsSessionsOut() throws Exception {
        String fay = user("fay");
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount(fay, "secret1");
            game.flush();
            List<CommandSourceStack.Feedback> feedback = new ArrayList<>();
            // Run from the console, the reset command must report success as its result of 1.
            assertEquals(1, game.server().getCommands().execute("antos account resetpassword " + fay + " newpass1",
                    CommandSourceStack.forConsole(game.server(), feedback::add)));
            game.flush();
            assertFalse(feedback.isEmpty() || feedback.getFirst().failure());
            // The reset ends the session on the server, and the client's account state is cleared
            // too.
            assertNull(AnternetAccountHandler.session(game.player()));
            assertNull(AnternetAccountClientState.latest());

            // The old password no longer signs in.
            AnternetAccountNetworking.login(fay, "secret1");
            game.flush();
            assertNull(AnternetAccountClientState.latest());
            AnternetAccountNetworking.login(fay, "newpass1");
            AntmailNetworking.requestState();
            game.flush();
            // The newest row is the reset notice from the security sender.
            CompoundTag row = rows().getFirst();
            assertEquals(List.of("anternetsecurity", "Your password was reset"),
                    List.of(row.getStringOr("From", ""), row.getStringOr("Subject", "")));
        }
    }

    @Test
    void onlyAGamemasterMayRunAccountButAnyoneMayLookUp() {
        // A default player gets a command error for the account subcommand but can still run
        // lookup.
        String player = RunnerHarness.run(dir, "command antos account info nobody", "command antos lookup minecraft:bread");
        assertTrue(player.contains("command error"), player);
        assertTrue(player.contains("Look-up for minecraft:bread"), player);
        String op = RunnerHarness.run(dir, List.of("--op"), "command antos account info nobody");
        assertFalse(op.contains("command error"), op);
        // With --op the command is allowed to run, and it fails only because the account "nobody"
        // does not exist.
        assertTrue(op.contains("command failed"), op);
    }
}
