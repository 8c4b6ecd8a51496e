/*
 * Exercises the computer's workspace file system and terminal over a connected test game. Each
 * test signs up its own account, sends file or terminal requests through the client networking
 * calls, flushes, and reads the outcome from the client-state holders. File requests leave the
 * last change's path, error and success flag. Terminal replies carry an encoded tag with output
 * lines, the current directory and a file to open. Rewards from the welcome command are counted in
 * the inventory.
 */
package com.eltelio.antos.content.computer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltelio.antos.RunnerHarness;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.antmail.AntmailWire;
import com.eltelio.antos.content.client.ComputerFileSystemClientState;
import com.eltelio.antos.content.client.ComputerTerminalClientState;
import com.eltelio.antos.content.computer.paint.AntPaintCanvas;
import com.eltelio.antos.content.computer.paint.AntPaintFile;
import com.eltelio.antos.content.computer.paint.AntPaintFileCodec;
import com.eltelio.antos.content.computer.terminal.TerminalText;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.ComputerAccessResultPayload;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.eltelio.antos.content.network.PhoneDiskInsertPayload;

import java.nio.file.Path;
import java.util.Base64;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTerminalJobsTest {
    @TempDir
    Path dir;

    /**
     * Returns the game signed in with a new account; callers close it with try-with-resources.
     */
    private static RunnerHarness.Game start(Path dir, String name) {
        RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false);
        AnternetAccountNetworking.createAccount(name, "secret1");
        game.flush();
        return game;
    }

    /** Sends one file request and returns the client state it left. */
    private static ComputerFileSystemClientState.State file(RunnerHarness.Game game, Runnable request) {
        request.run();
        game.flush();
        return ComputerFileSystemClientState.get();
    }

    /**
     * The reported path is the request's target, which for a move is the destination; an empty
     * error must go with success.
     */
    private static void assertChange(RunnerHarness.Game game, Runnable request, String path, String error) {
        ComputerFileSystemClientState.State state = file(game, request);
        assertEquals(path, state.lastMutationPath());
        assertEquals(error, state.lastMutationError());
        assertEquals(error.isEmpty(), state.lastMutationSuccess());
    }

    /** Runs one terminal input; returns the result code and the decoded reply tag. */
    private static Reply terminal(RunnerHarness.Game game, String directory, String input) {
        // Drains replies queued by earlier requests so the one consumed below answers this input.
        while (ComputerTerminalClientState.consume() != null) {
        }
        ComputerNetworking.terminalCommand(directory, input);
        game.flush();
        ComputerAccessResultPayload reply = ComputerTerminalClientState.consume();
        // The data begins with a field ended by the first NUL; the rest is the encoded reply tag.
        CompoundTag tag = AntmailWire.decodeTag(reply.data().substring(reply.data().indexOf('\0') + 1));
        ListTag list = tag.getListOrEmpty("Lines");
        List<String> lines = IntStream.range(0, list.size()).mapToObj(index -> list.getStringOr(index, "")).toList();
        // Missing keys read as empty strings, so a reply with no Open entry gives an empty open
        // path.
        return new Reply(reply.result(), tag.getStringOr("Directory", ""), lines, tag.getStringOr("Open", ""));
    }

    private record Reply(int result, String directory, List<String> lines, String open) {
    }

    @Test
    void filesAreMadeSavedMovedListedOpenedAndDeleted() {
        try (RunnerHarness.Game game = start(dir, "files7a")) {
            assertChange(game, () -> ComputerNetworking.createDirectory("/notes"), "/notes", "");
            assertChange(game, () -> ComputerNetworking.createFile("/notes/a.txt", "hi"), "/notes/a.txt", "");
            assertChange(game, () -> ComputerNetworking.saveFile("/notes/a.txt", "hello"), "/notes/a.txt", "");
            assertChange(game, () -> ComputerNetworking.moveFile("/notes/a.txt", "/notes/b.txt"), "/notes/b.txt", "");
            // Paths match without regard to case: /NOTES finds the /notes folder.
            ComputerFileSystemClientState.State opened = file(game, () -> ComputerNetworking.openFile("/NOTES/b.txt"));
            assertEquals("hello", opened.openedContents());
            List<String> rows = file(game, ComputerNetworking::listFiles).files();
            // Listing rows are tab-separated kind and path, plus a size for files, 5 for hello.
            assertTrue(rows.contains("DIRECTORY\t/notes") && rows.contains("TEXT\t/notes/b.txt\t5"), rows.toString());
            // A plain delete refuses a non-empty folder; deleteTree removes it with its contents.
            assertChange(game, () -> ComputerNetworking.deleteFile("/notes"), "/notes", "not_empty");
            assertChange(game, () -> ComputerNetworking.deleteTree("/notes"), "/notes", "");
            rows = file(game, ComputerNetworking::listFiles).files();
            assertFalse(rows.stream().anyMatch(row -> row.contains("/notes")), rows.toString());
        }
    }

    @Test
    void refusedFileRequestsAnswerTheirErrorCode() {
        try (RunnerHarness.Game game = start(dir, "files7b")) {
            // The /system folder refuses creation inside it, deletion in any letter case and being
            // a move target.
            assertChange(game, () -> ComputerNetworking.createFile("/system/x.txt", ""), "/system/x.txt", "protected");
            assertChange(game, () -> ComputerNetworking.deleteTree("/SYSTEM"), "/SYSTEM", "protected");
            assertChange(game, () -> ComputerNetworking.moveFile("/documents", "/system/d"), "/system/d", "protected");
            // /documents already exists, and names clash regardless of case.
            assertChange(game, () -> ComputerNetworking.createDirectory("/Documents"), "/Documents", "exists");
            assertChange(game, () -> ComputerNetworking.createFile("/none/x.txt", ""), "/none/x.txt", "no_parent");
            // A .. segment is rejected rather than resolved.
            assertChange(game, () -> ComputerNetworking.createDirectory("/documents/../x"), "/documents/../x", "invalid_path");
            assertChange(game, () -> ComputerNetworking.moveFile("/documents", "/documents/in"), "/documents/in", "into_itself");
            assertChange(game, () -> ComputerNetworking.saveFile("/missing.txt", "x"), "/missing.txt", "not_found");
            // Content of 16385 characters is refused as too large.
            assertChange(game, () -> ComputerNetworking.createFile("/big.txt", "x".repeat(16385)), "/big.txt", "file_too_large");
            List<String> rows = file(game, ComputerNetworking::listFiles).files();
            // After every refusal the workspace still holds only the three starting folders, so no
            // refused request left anything behind.
            assertEquals(List.of("DIRECTORY\t/documents", "DIRECTORY\t/pictures", "DIRECTORY\t/system"), rows);
        }
    }

    @Test
    void shellCommandsRunInTheWorkspaceAndRefuseTheProtectedFolder() {
        try (RunnerHarness.Game game = start(dir, "files7c")) {
            // Quotes and backslash escapes both keep a space inside one argument.
            Reply write = terminal(game, "/documents", "write \"my note.txt\" hello there");
            assertEquals(0, write.result());
            Reply cat = terminal(game, "/documents", "cat my\\ note.txt");
            assertEquals(List.of("hello there"), cat.lines());
            // cd matches the name without regard to case and answers the path as /documents.
            assertEquals("/documents", terminal(game, "/", "cd DOCUMENTS").directory());
            Reply refused = terminal(game, "/", "rmdir system");
            // A refused command answers result 5 with the file error's raw translation key as its
            // only line.
            assertEquals(5, refused.result());
            assertEquals(List.of(TerminalText.raw("computer.antos.file_error.protected")), refused.lines());
            assertEquals(List.of(TerminalText.of("error.unknown_command", "nosuch")), terminal(game, "/", "nosuch").lines());
        }
    }

    @Test
    void welcomeCommandNeedsTheIntroductionDiskThenRewardsOnce() {
        try (RunnerHarness.Game game = start(dir, "files7d")) {
            ServerPlayer player = game.player();
            // Without the introduction disk the command prints its locked line and pays nothing.
            assertTrue(terminal(game, "/", "welcome").lines().get(0).contains("computer.antos.terminal.command.welcome.locked"));
            assertEquals(0, cookies(player));

            player.setGameMode(ServerPlayer.GameMode.CREATIVE);
            player.getInventory().setItem(0, new ItemStack(AntOSObjects.ANTROID_PHONE.get()));
            PhoneDiskInsertPayload.send(0, Identifier.parse("antos:introduction"), false);
            game.flush();

            Reply run = terminal(game, "/", "welcome");
            assertTrue(run.lines().get(0).contains("computer.antos.terminal.command.welcome.output"), run.lines().toString());
            // The reply names a file for the client to open, and the normal open request can read
            // it.
            assertEquals("/Terminal/welcome/welcome.txt", run.open());
            assertEquals(3, cookies(player));
            String note = file(game, () -> ComputerNetworking.openFile(run.open())).openedContents();
            assertTrue(note.startsWith("Welcome to AntOS"), note);

            terminal(game, "/", "welcome");
            // A second run pays no more cookies.
            assertEquals(3, cookies(player));
        }
    }

    private static int cookies(ServerPlayer player) {
        // Sums every inventory slot holding vanilla cookies.
        var cookie = BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace("cookie")).orElseThrow();
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(cookie)) count += stack.getCount();
        }
        return count;
    }

    @Test
    void paintingIsWrittenAndReadBackAndKeepsItsType() {
        try (RunnerHarness.Game game = start(dir, "files7e")) {
            AntPaintCanvas canvas = new AntPaintCanvas();
            canvas.set(3, 4, true);
            canvas.set(31, 23, true);
            // The painting travels as Base64 of the codec's bytes, the same form the file is read
            // back in.
            String data = Base64.getEncoder().encodeToString(
                    AntPaintFileCodec.encode(new AntPaintFile("id7", "cat.antpaint", canvas, 10, 20)));
            assertChange(game, () -> ComputerNetworking.createFile("/pictures/cat.antpaint", data), "/pictures/cat.antpaint", "");
            // Valid painting data under the .antpaint extension is listed as IMAGE.
            assertTrue(file(game, ComputerNetworking::listFiles).files().stream()
                    .anyMatch(row -> row.startsWith("IMAGE\t/pictures/cat.antpaint\t")));

            String read = file(game, () -> ComputerNetworking.openFile("/pictures/cat.antpaint")).openedContents();
            AntPaintFile back = AntPaintFileCodec.decode(Base64.getDecoder().decode(read));
            assertEquals("id7", back.fileId());
            assertEquals("cat.antpaint", back.filename());
            assertTrue(Arrays.equals(canvas.copyPixels(), back.canvas().copyPixels()));

            // Data the codec does not accept is refused, and renaming a painting to .txt is
            // refused as a type change.
            assertChange(game, () -> ComputerNetworking.createFile("/pictures/bad.antpaint", "QU5UUA=="), "/pictures/bad.antpaint", "invalid_painting");
            assertChange(game, () -> ComputerNetworking.moveFile("/pictures/cat.antpaint", "/pictures/cat.txt"), "/pictures/cat.txt", "type_change");
        }
    }
}
