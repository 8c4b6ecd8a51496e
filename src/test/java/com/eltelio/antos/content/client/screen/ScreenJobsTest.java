package com.eltelio.antos.content.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltelio.antos.RunnerHarness;
import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.client.ComputerDesktopClientState;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.PhoneDiskInsertPayload;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The computer screen's jobs played through the runner: clicks at GUI pixels, read back from the printed texts. */
class ScreenJobsTest {
    // Desktop icon centres: columns of TERMINAL FILES TEXT PAINT, rows 1 to 3 (DISKS row 3 column 2, SETTINGS row 3 column 4).
    private static final int[] COLUMN = {322, 426, 530, 634};
    private static final int[] ROW = {190, 268, 346};
    private static int users;

    @TempDir
    Path dir;
    private String user;
    private Path previousGame;

    @BeforeEach
    void fresh() throws ReflectiveOperationException {
        user = "screen" + ++users;
        previousGame = FabricLoader.getInstance().getGameDir();
        forgetSettings();
    }

    @AfterEach
    void leave() throws ReflectiveOperationException {
        forgetSettings();
        FabricLoader.getInstance().setGameDir(previousGame);
    }

    /** Settings are read once a process from the game dir's config; forgetting them is what a restart does. */
    private static void forgetSettings() throws ReflectiveOperationException {
        Field stored = AntOSSettings.class.getDeclaredField("stored");
        stored.setAccessible(true);
        stored.set(null, null);
    }

    private static String icon(int row, int column) {
        return "click " + COLUMN[column] + " " + ROW[row];
    }

    /** Opens the computer and signs in (creating the account); a first visit also goes through the onboarding. */
    private String[] play(String password, boolean create, boolean firstVisit, String... then) {
        List<String> lines = new ArrayList<>(List.of("use antos:computer", "tick", "click 400 240", "type " + user,
                "click 400 262", "type " + password, create ? "click 532 285" : "click 430 285", "tick 5"));
        if (firstVisit) lines.addAll(List.of("click 572 329", "click 572 329"));
        lines.add("tick");
        lines.addAll(List.of(then));
        return lines.toArray(String[]::new);
    }

    /** What the shot of that name printed. */
    private static String shot(String out, String name) {
        String from = out.substring(out.indexOf("> shot " + name + "\n"));
        int end = from.indexOf("\n> ", 1);
        return end < 0 ? from : from.substring(0, end);
    }

    /** The x and y of the first text in the shot that starts with prefix. */
    private static int[] at(String shot, String prefix) {
        String line = shot.lines().filter(l -> l.matches("\\d+,\\d+: .*") && l.substring(l.indexOf(": ") + 2).startsWith(prefix))
                .findFirst().orElseThrow(() -> new AssertionError(prefix + " not drawn in\n" + shot));
        String[] xy = line.substring(0, line.indexOf(':')).split(",");
        return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    @Test
    void signInShowsTheDesktopAndAWrongPasswordDoesNot() {
        // The onboarding covers the desktop: a click on its panel over the Games icon opens nothing.
        String out = RunnerHarness.run(dir, play("secret1", true, false, icon(2, 2), "click 572 329", "click 572 329",
                "tick", "shot desk"));
        String desk = shot(out, "desk");
        // Twelve icon labels in three rows under the taskbar, and no window (its title bar draws "_").
        assertEquals(12, desk.lines().filter(l -> l.matches("\\d+,(208|286|364): .*")).count(), desk);
        assertTrue(desk.contains("272,143: AntOS") && !desk.contains(": _\n"), desk);
        String wrong = RunnerHarness.run(dir, play("secret2", false, false, "shot lock"));
        String lock = shot(wrong, "lock");
        assertTrue(lock.contains("380,204: AntOS") && !lock.contains("272,143: AntOS"), lock);
    }

    @Test
    void terminalAnswersHelp() {
        String out = RunnerHarness.run(dir, play("secret1", true, true, icon(0, 0), "tick 2", "type help", "key Enter", "tick 3",
                "shot help"));
        String help = shot(out, "help");
        assertTrue(help.contains(": cat <file>") && help.contains(": rm <file>"), help);
    }

    @Test
    void textIsWrittenSavedAndOpenedAgain() {
        String out = RunnerHarness.run(dir, play("secret1", true, true, icon(0, 2), "tick 2", "click 400 260", "type hello ants",
                "key ctrl+s", "tick", "key Enter", "tick 3", "key ctrl+n", "tick", "shot blank", "key ctrl+o", "tick 2",
                "shot picker", "click 320 219", "tick 3", "shot reopened"));
        assertFalse(shot(out, "blank").contains("hello ants"));
        // The picker lists the saved file in /documents; picking it loads its text from the server.
        String picker = shot(out, "picker");
        int row = at(picker, "/documents")[1];
        assertTrue(picker.lines().anyMatch(l -> l.matches("\\d+," + row + ": untitled.txt")), picker);
        assertTrue(shot(out, "reopened").contains(": hello ants"), out);
    }

    @Test
    void paintingIsDrawnSavedAndListedInPictures() {
        String out = RunnerHarness.run(dir, play("secret1", true, true, icon(0, 3), "tick 2", "click 400 250", "drag 450 300",
                "release 450 300", "tick", "shot drawn", "key ctrl+s", "tick", "key Enter", "tick 3",
                // Close Paint, open Files, maximise it and open the pictures folder.
                "click 600 174", "tick", icon(0, 1), "tick 3", "click 584 174", "tick", "shot root",
                "click 390 258", "click 390 258", "tick 3", "shot pictures"));
        assertTrue(shot(out, "drawn").contains(": UNTITLED.ANTPAINT *"), out);
        at(shot(out, "root"), "pictures");
        assertTrue(shot(out, "pictures").contains(": UNTITLED.antpaint"), out);
    }

    /**
     * No runner action inserts a disk (a floppy's disk id can't be given and the creative phone is no
     * runner input), so the introduction disk goes in through the creative phone's sender first.
     * Then the player opens the disk's wallpaper from Disks and picks it in the Wallpapers window.
     */
    @Test
    void unlockedWallpaperIsPickedFromTheDisk() {
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount(user, "secret1");
            game.flush();
            game.player().setGameMode(ServerPlayer.GameMode.CREATIVE);
            game.player().getInventory().setItem(0, new ItemStack(AntOSObjects.ANTROID_PHONE.get()));
            PhoneDiskInsertPayload.send(0, Identifier.fromNamespaceAndPath("antos", "introduction"), false);
            game.flush();
        }
        // The first run finds where the disk's detail page draws its wallpaper link.
        String[] toDisk = {icon(2, 1), "tick 3", "click 400 280", "tick 2", "shot disk"};
        String probe = RunnerHarness.run(dir, play("secret1", false, true, toDisk));
        int[] link = at(shot(probe, "disk"), tr("computer.antos.disks.wallpaper") + " / ");
        String out = RunnerHarness.run(dir, play("secret1", false, false, Stream.concat(Stream.of(toDisk), Stream.of(
                "click 500 " + (link[1] + 3), "tick 2", "shot picker", "click 350 245", "tick 3")).toArray(String[]::new)));
        String picker = shot(out, "picker");
        assertTrue(picker.contains("304,276: " + tr("guide.antos.wallpaper.green_grid")), picker);
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.login(user, "secret1");
            game.flush();
            String desktop = ComputerDesktopClientState.take();
            assertEquals("antos:green_grid", JsonParser.parseString(desktop).getAsJsonObject().get("wallpaper").getAsString());
        }
    }

    @Test
    void fullScreenSettingIsKeptOverARestart() throws Exception {
        // Settings' search reveals the full-screen row at the top of the pane; a click on the row toggles it.
        RunnerHarness.run(dir, play("secret1", true, true, icon(2, 3), "tick 2", "click 400 187",
                "type " + tr("computer.antos.settings.accessibility.fullscreen"), "tick", "click 450 230", "tick 2",
                "click 450 230", "tick 2"));
        String config = Files.readString(dir.resolve("config/antos.json"));
        assertTrue(JsonParser.parseString(config).getAsJsonObject().getAsJsonObject("preferences")
                .get("fullscreenDesktop").getAsBoolean(), config);
        forgetSettings();
        // After the restart the desktop fills the screen: the taskbar starts at the top left corner.
        String desk = shot(RunnerHarness.run(dir, play("secret1", false, false, "shot desk")), "desk");
        assertTrue(desk.contains("12,16: AntOS"), desk);
    }
}
