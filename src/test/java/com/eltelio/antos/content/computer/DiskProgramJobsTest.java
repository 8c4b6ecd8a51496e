/*
 * Drives the disk programs end to end through a connected test game: inserting a disk from a
 * phone, decrypting it, running the quiz and the adventure, choosing wallpapers, and the refusals.
 * Requests go through the client networking calls and game.flush delivers them. Answers are read
 * from the client-state holders or from a copy of every computer result the server sends, which
 * start captures by swapping the result sender. Rewards are checked by counting items in the
 * player's inventory.
 */
package com.eltelio.antos.content.computer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltelio.antos.RunnerHarness;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.client.AnternetAccountClientState;
import com.eltelio.antos.content.client.ComputerArchiveUnlockClientState;
import com.eltelio.antos.content.client.ComputerDesktopClientState;
import com.eltelio.antos.content.client.DiskRewardsClientState;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.AnternetComputerResultPayload;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.eltelio.antos.content.network.PhoneDiskInsertPayload;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskProgramJobsTest {
    private static final Identifier ARCHIVE = Identifier.fromNamespaceAndPath("antos", "colony_archive");
    private static final Identifier QUIZ = Identifier.fromNamespaceAndPath("antos", "ant_quiz");
    private static final Identifier ESCAPE = Identifier.fromNamespaceAndPath("antos", "colony_escape");
    private static final Map<String, String> RIGHT = Map.of("How many legs does an ant have?", "Six",
            "Who lays the eggs in an ant colony?", "The queen");
    /**
     * Counts up across tests so each one signs up a fresh account name.
     */
    private static int users;

    @TempDir
    Path dir;
    /**
     * Every computer result sent during a test, oldest first; last scans it from the end.
     */
    private final List<AnternetComputerResultPayload> results = new ArrayList<>();
    private RunnerHarness.Game game;

    @AfterEach
    void close() {
        // Puts back the plain sender so the capturing one, which holds this test's list, does not
        // outlive the test.
        ComputerAccessHandler.setAnternetResultSender(ServerPlayNetworking::send);
        if (game != null) game.close();
    }

    /** Connects, records the computer results on their way to the client, signs in and puts a phone in slot 0. */
    private void start(boolean creative) {
        game = RunnerHarness.connect(dir, "Dev", false);
        // The wrapper still sends each payload on, so client state updates as usual while a copy
        // is kept.
        ComputerAccessHandler.setAnternetResultSender((player, payload) -> {
            results.add(payload);
            ServerPlayNetworking.send(player, payload);
        });
        AnternetAccountNetworking.createAccount("disks" + ++users, "secret1");
        game.flush();
        // Creative mode matters here: a survival player's insert is ignored, as refusals shows.
        if (creative) game.player().setGameMode(ServerPlayer.GameMode.CREATIVE);
        game.player().getInventory().setItem(0, new ItemStack(AntOSObjects.ANTROID_PHONE.get()));
        // The insert request names slot 0, where the phone was just placed.
        PhoneDiskInsertPayload.send(0, ARCHIVE, false);
        game.flush();
    }

    /**
     * Installs the archive disk and decrypts it with the accepted password, leaving its programs
     * ready to run.
     */
    private void unlock() {
        start(true);
        ComputerNetworking.decryptDisk(ARCHIVE, "queen", false);
        game.flush();
    }

    /** The JSON of the latest result under code, with "result" set to its result value. */
    private JsonObject last(int code) {
        for (int i = results.size() - 1; i >= 0; i--) {
            // The data holds the code, the error and the JSON body separated by NUL characters;
            // the limit of 3 keeps any later NUL inside the body.
            String[] fields = results.get(i).data().split("\0", 3);
            if (fields.length == 3 && fields[0].equals(Integer.toString(code))) {
                // An empty body gives an empty object, so callers can still read result and error.
                JsonObject json = fields[2].isEmpty() ? new JsonObject() : JsonParser.parseString(fields[2]).getAsJsonObject();
                json.addProperty("result", results.get(i).result());
                json.addProperty("error", fields[1]);
                return json;
            }
        }
        // Null when no result with that code has been sent yet.
        return null;
    }

    private String status() {
        return last(ComputerAccessHandler.PROGRAM_STATE).get("status").getAsString();
    }

    private int count(String item) {
        // Looks the item up by its vanilla id and sums every inventory slot holding it.
        var wanted = BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(item)).orElseThrow();
        int total = 0;
        for (int slot = 0; slot < game.player().getInventory().getContainerSize(); slot++) {
            ItemStack stack = game.player().getInventory().getItem(slot);
            if (stack.is(wanted)) total += stack.getCount();
        }
        return total;
    }

    private void choose(int choice) {
        JsonObject state = last(ComputerAccessHandler.PROGRAM_STATE);
        // The choice is tied to the latest state's run id and sequence number.
        ComputerNetworking.chooseProgram(state.get("run").getAsString(), state.get("sequence").getAsInt(), choice);
        game.flush();
    }

    @Test
    void phoneInsertInstallsEncryptedDiskLocked() {
        start(true);
        JsonObject desktop = JsonParser.parseString(ComputerDesktopClientState.take()).getAsJsonObject();
        // Insertion lists the disk on the desktop but neither activates it nor pays the book; both
        // wait for decryption.
        assertEquals("[\"antos:colony_archive\"]", desktop.get("disks").toString());
        assertEquals("[]", desktop.get("wallpapers").toString());
        assertTrue(ComputerArchiveUnlockClientState.collectedDisks().contains(ARCHIVE));
        assertFalse(ComputerArchiveUnlockClientState.activatedDisks().contains(ARCHIVE));
        assertEquals(0, count("book"));
    }

    @Test
    void decryptBacksOffAfterWrongPasswordThenActivatesAndPaysOnce() throws InterruptedException {
        start(true);
        ComputerNetworking.decryptDisk(ARCHIVE, "king", false);
        game.flush();
        assertEquals("access_denied", last(ComputerAccessHandler.DECRYPT_DISK).get("code").getAsString());
        ComputerNetworking.decryptDisk(ARCHIVE, "queen", false);
        game.flush();
        // The correct password right after a wrong one is still refused during the back-off; the
        // 1100 ms sleep lets the next try through.
        assertEquals("rate_limited", last(ComputerAccessHandler.DECRYPT_DISK).get("code").getAsString());
        Thread.sleep(1100);
        ComputerNetworking.decryptDisk(ARCHIVE, "queen", true);
        game.flush();
        JsonObject answer = last(ComputerAccessHandler.DECRYPT_DISK);
        assertEquals("decrypted", answer.get("code").getAsString());
        assertEquals(ComputerAccessHandler.RESULT_OK, answer.get("result").getAsInt());
        // The true last argument of the request comes back as terminal: true in the answer.
        assertTrue(answer.get("terminal").getAsBoolean());
        assertTrue(ComputerArchiveUnlockClientState.activatedDisks().contains(ARCHIVE));
        assertEquals(List.of("colony_notes.txt"), ComputerArchiveUnlockClientState.diskFiles(ARCHIVE).stream()
                .map(path -> path.substring(path.lastIndexOf('/') + 1)).toList());
        DiskRewardsClientState.Award award = DiskRewardsClientState.poll();
        assertEquals("guide.antos.disk.colony_archive", award.title());
        assertEquals(1, count("book"));
        // A repeat decrypt answers already_unlocked and the book count stays at 1.
        ComputerNetworking.decryptDisk(ARCHIVE, "queen", false);
        game.flush();
        assertEquals("already_unlocked", last(ComputerAccessHandler.DECRYPT_DISK).get("code").getAsString());
        assertEquals(1, count("book"));
    }

    @Test
    void perfectQuizPaysOnlyTheFirstTime() {
        unlock();
        for (int round = 0; round < 2; round++) {
            ComputerNetworking.startProgram(QUIZ);
            game.flush();
            for (int question = 0; question < 2; question++) {
                JsonObject state = last(ComputerAccessHandler.PROGRAM_STATE);
                List<String> answers = state.getAsJsonArray("choices").asList().stream().map(a -> a.getAsString()).toList();
                // The right answer is found by question text, because its position in choices is
                // read from each state.
                choose(answers.indexOf(RIGHT.get(state.get("text").getAsString())));
            }
            JsonObject done = last(ComputerAccessHandler.PROGRAM_STATE);
            assertEquals("quiz_done", done.get("status").getAsString());
            assertEquals(2, done.get("score").getAsInt());
            assertEquals(AnternetAccountClientState.latest().workspaceId().toString(), done.get("workspace").getAsString());
            // The second round scores 2 again yet the emeralds stay at 2, so only the first
            // perfect run pays.
            assertEquals(2, count("emerald"));
        }
    }

    @Test
    void adventureEndingPaysOnlyTheFirstTime() {
        unlock();
        for (int round = 0; round < 2; round++) {
            ComputerNetworking.startProgram(ESCAPE);
            game.flush();
            choose(0);
            // At the gate without the key only "Dig around it" is offered.
            assertEquals("[\"Dig around it\"]", last(ComputerAccessHandler.PROGRAM_STATE).get("choices").toString());
            choose(0);
            JsonObject end = last(ComputerAccessHandler.PROGRAM_STATE);
            assertEquals("adventure_done", end.get("status").getAsString());
            assertEquals("cave_in", end.get("ending").getAsString());
            // Coal stays at 1 after both rounds, so the cave_in ending pays once, and no diamond
            // is given on this path.
            assertEquals(1, count("coal"));
        }
        assertEquals(0, count("diamond"));
    }

    @Test
    void unlockedWallpaperIsSelectedAndLockedOneRefused() {
        unlock();
        ComputerDesktopClientState.take();
        ComputerNetworking.selectWallpaper(Identifier.fromNamespaceAndPath("antos", "ant_tunnels"));
        game.flush();
        // The desktop state receives the selected wallpaper's id.
        assertEquals("antos:ant_tunnels", ComputerDesktopClientState.take());
        ComputerNetworking.selectWallpaper(Identifier.fromNamespaceAndPath("antos", "green_grid"));
        game.flush();
        assertEquals("locked_wallpaper", last(ComputerAccessHandler.SELECT_WALLPAPER).get("error").getAsString());
        // The refused choice leaves no desktop update behind.
        assertNull(ComputerDesktopClientState.take());
    }

    @Test
    void refusals() {
        start(false);
        // A survival player's insert request is ignored: nothing is installed.
        JsonObject archive = last(ComputerAccessHandler.ARCHIVE_UNLOCKS);
        // Either no archive result was sent or it does not list the disk.
        assertTrue(archive == null || !archive.get("collected_disks").toString().contains(ARCHIVE.toString()));
        game.player().setGameMode(ServerPlayer.GameMode.CREATIVE);
        PhoneDiskInsertPayload.send(0, ARCHIVE, false);
        game.flush();
        assertTrue(last(ComputerAccessHandler.ARCHIVE_UNLOCKS).get("collected_disks").toString().contains(ARCHIVE.toString()));
        // A locked disk makes none of its programs available; a choice without a run has none.
        ComputerNetworking.startProgram(QUIZ);
        game.flush();
        assertEquals("disk_required", status());
        ComputerNetworking.chooseProgram("none", 0, 0);
        game.flush();
        assertEquals("no_program", status());
        // The introduction disk was never inserted in this test.
        ComputerNetworking.decryptDisk(Identifier.fromNamespaceAndPath("antos", "introduction"), "x", false);
        game.flush();
        assertEquals("not_installed", last(ComputerAccessHandler.DECRYPT_DISK).get("code").getAsString());
        // Signed out, a program request is refused under the program state's code 54.
        ComputerNetworking.logout();
        ComputerNetworking.startProgram(QUIZ);
        game.flush();
        assertEquals("unauthenticated", last(ComputerAccessHandler.PROGRAM_STATE).get("error").getAsString());
    }
}
