/*
 * Runs the host runner (net.minecraft.client.main.Main) in this JVM on a few input lines and
 * returns what it printed. The world is kept at <dir>/world and shots are written under dir, so a
 * second call on the same dir finds the world the first one saved. The mod's entrypoints are
 * called once a JVM, by the first call. connect() plays the same start without standard input, for
 * tests that drive the client senders and read the client states.
 */
package com.eltelio.antos;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public final class RunnerHarness {
    private RunnerHarness() {
    }

    public static String run(Path dir, String... lines) {
        return run(dir, List.of(), lines);
    }

    /** options are the runner's own, e.g. "--op" or "--name", "Alex". */
    public static String run(Path dir, List<String> options, String... lines) {
        List<String> args = new ArrayList<>(List.of("--world", dir.resolve("world").toString()));
        args.addAll(options);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (PrintStream out = new PrintStream(printed, true, StandardCharsets.UTF_8)) {
            Main.run(args, new StringReader(String.join("\n", lines)), out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Starts the server on dir/world and connects the named player as the runner does. */
    public static Game connect(Path dir, String name, boolean op) {
        FabricLoader.getInstance().setGameDir(dir);
        Main.callEntrypoints(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        MinecraftServer server = new MinecraftServer(dir.resolve("world"));
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        server.setSingleplayerOwner(new NameAndId(id, name));
        if (op) server.getPlayerList().op(new NameAndId(id, name));
        server.start();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setSingleplayerServer(true);
        minecraft.level = new ClientLevel();
        minecraft.player = new LocalPlayer(minecraft.level, new GameProfile(id, name));
        return new Game(server, Connection.connect(server, new GameProfile(id, name)));
    }

    /** A started server with one connected player; close() stops and saves it. */
    public record Game(MinecraftServer server, Connection connection) implements AutoCloseable {
        public ServerPlayer player() {
            return connection.getPlayer();
        }

        /** Delivers what both sides sent and runs the client's queued tasks. */
        public void flush() {
            connection.flush();
            Minecraft.getInstance().runTasks();
            connection.flush();
        }

        @Override
        public void close() {
            server.stop();
            Minecraft.getInstance().setSingleplayerServer(false);
        }
    }
}
