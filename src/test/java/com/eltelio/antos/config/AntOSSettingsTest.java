/*
 * Tests that AntOSSettings keeps its values in config/antos.json under a temporary game directory,
 * corrects values that are out of range, repairs a hand-edited file and sets an unreadable one
 * aside. Before and after each test the game directory is swapped and the loaded settings are
 * forgotten, so every test reads the file fresh.
 */
package com.eltelio.antos.config;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntOSSettingsTest {
    @TempDir
    Path game;

    /** Forgets the loaded file, as a restart of the game would. */
    private static void restart() throws ReflectiveOperationException {
        // Clearing the static field makes the next settings call load the file again, which the
        // assertions after each restart rely on.
        Field stored = AntOSSettings.class.getDeclaredField("stored");
        stored.setAccessible(true);
        stored.set(null, null);
    }

    private Path file() {
        return game.resolve("config/antos.json");
    }

    private Path previousGame;

    @BeforeEach
    void useTempGameDir() throws ReflectiveOperationException {
        // Kept so that later tests in the same JVM get their own game directory back.
        previousGame = FabricLoader.getInstance().getGameDir();
        FabricLoader.getInstance().setGameDir(game);
        restart();
    }

    @AfterEach
    void restoreGameDir() throws ReflectiveOperationException {
        // Forgotten before the directory is restored, so settings loaded from the temporary file
        // do not leak into later tests.
        restart();
        FabricLoader.getInstance().setGameDir(previousGame);
    }

    @Test
    void settingsSurviveARestart() throws Exception {
        // The values are outside their ranges: after the restart, scale 400 reads back as 150,
        // "huge" as "normal" and brush 9 as 3, and setting a look also sets lookChosen.
        AntOSSettings.updatePreferences(p -> { p.displayLook = "graphite"; p.uiScalePercent = 400; p.archiveText = "huge"; p.paintBrush = 9; });
        AntOSSettings.setEditorDraft("w", "note", "draft");
        AntOSSettings.setEditorDraft("w", "code", "gone");
        // A null draft removes the key, so editorDraft returns null after the restart.
        AntOSSettings.setEditorDraft("w", "code", null);
        // Sixty entries go in, and only the last fifty, 10 to 59, are expected back.
        AntOSSettings.setTerminalHistory("w", IntStream.range(0, 60).mapToObj(String::valueOf).toList());
        AntOSSettings.setNotificationHistory("w", "[]");
        AntOSSettings.setMerchantTourCompleted("w", true);
        restart();
        AntOSSettings.Preferences p = AntOSSettings.preferences();
        assertEquals("graphite", p.displayLook);
        assertTrue(p.lookChosen);
        assertEquals(150, AntOSSettings.uiScalePercent());
        assertEquals("normal", p.archiveText);
        assertEquals(3, p.paintBrush);
        assertEquals("draft", AntOSSettings.editorDraft("w", "note"));
        assertNull(AntOSSettings.editorDraft("w", "code"));
        assertEquals(IntStream.range(10, 60).mapToObj(String::valueOf).toList(), AntOSSettings.terminalHistory("w"));
        assertEquals("[]", AntOSSettings.notificationHistory("w"));
        // An account with no stored history reads as an empty string, not null.
        assertEquals("", AntOSSettings.notificationHistory("other"));
        assertTrue(AntOSSettings.hasCompletedMerchantTour("w"));
        AntOSSettings.clearTerminalHistory();
        restart();
        assertTrue(AntOSSettings.terminalHistory("w").isEmpty());
    }

    @Test
    void handEditedFileIsRepaired() throws Exception {
        Files.createDirectories(file().getParent());
        // Unknown look "neon" becomes "terminal", null theme "green", scale 10 rises to 50 and
        // reward -5 to 0; a missing app stays enabled and chess_hard falls back to 20.
        Files.writeString(file(), """
                {"preferences":{"displayLook":"neon","uiScalePercent":10,"theme":null},"apps":{"MERCHANT":false},
                 "gameAntcoinRewards":{"chess_easy":-5,"custom":7},"terminalHistory":null,"archiveLookupRequiresPhone":false}""");
        AntOSSettings.Preferences p = AntOSSettings.preferences();
        assertEquals("terminal", p.displayLook);
        assertEquals("green", p.theme);
        assertEquals(50, p.uiScalePercent);
        assertFalse(AntOSSettings.appEnabled("MERCHANT"));
        assertTrue(AntOSSettings.appEnabled("PAINT"));
        assertFalse(AntOSSettings.archiveLookupRequiresPhone());
        assertEquals(0, AntOSSettings.gameAntcoinReward("chess_easy"));
        assertEquals(7, AntOSSettings.gameAntcoinReward("custom"));
        assertEquals(20, AntOSSettings.gameAntcoinReward("chess_hard"));
        assertEquals(0, AntOSSettings.gameAntcoinReward("unknown"));
        assertTrue(AntOSSettings.terminalHistory("w").isEmpty());
    }

    @Test
    void brokenFileIsSetAsideAndDefaultsUsed() throws Exception {
        Files.createDirectories(file().getParent());
        Files.writeString(file(), "{not json");
        // The first read loads the file: the unparseable text is moved to antos.json.broken and a
        // new file of defaults is written.
        assertEquals("standard", AntOSSettings.displayBrightness());
        assertEquals("terminal", AntOSSettings.preferences().displayLook);
        assertEquals("{not json", Files.readString(game.resolve("config/antos.json.broken")));
        assertTrue(Files.readString(file()).contains("\"displayLook\""));
    }
}
