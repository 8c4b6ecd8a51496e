/*
 * Checks the daily reward claim for computer games, keyed by player, game mode and day, and that
 * claims survive a save and a new server on the same world folder.
 */
package com.eltelio.antos.content.computer.games;

import static com.eltelio.antos.content.computer.games.ComputerGameRewardData.claim;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComputerGameRewardDataTest {
    @TempDir
    Path world;

    /** A fresh server on the same world, its day clock set to the given time. */
    private MinecraftServer server(long clockTime) throws IOException {
        // Each call writes the clock into the world's level.properties before starting a server
        // there, so successive servers share saved data.
        Files.writeString(world.resolve("level.properties"), "clockTime=" + clockTime);
        return new MinecraftServer(world);
    }

    @Test
    void oneClaimPerProfileModeAndDay() throws IOException {
        UUID player = UUID.randomUUID();
        MinecraftServer server = server(50_000);
        assertTrue(claim(server, player, "snake", 2));
        assertFalse(claim(server, player, "snake", 2));
        assertTrue(claim(server, player, "chess_easy", 2));
        assertTrue(claim(server, UUID.randomUUID(), "snake", 2));
        // A null player or a blank mode is refused.
        assertFalse(claim(server, null, "snake", 2) || claim(server, player, " ", 2));
        server.saveEverything();
        // After saving, a new server on the same day still sees the earlier claim.
        assertFalse(claim(server(50_000), player, "snake", 2));
        // On a later day the old claims are dropped.
        assertTrue(claim(server(72_000), player, "snake", 2));
    }
}
