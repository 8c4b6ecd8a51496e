/*
 * Once per server tick, rebuilds the JEI definitions when the index key changes, then sends every
 * online player the gzip-compressed definitions and, when due, that player's state, split into
 * chunks. All state is held in static fields that tick resets whenever it is given a different
 * server instance. register hooks task-completion and account-login events into markDirty, so the
 * affected player's state is rebuilt on the next tick instead of waiting for the periodic
 * backstop. Nothing reaches clients until setSender replaces the default no-op sender.
 */
package com.eltelio.antos.content.network;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.computer.ComputerAccountLoginEvents;
import com.eltelio.antos.content.computer.ComputerTaskCompletionEvents;
import com.eltelio.antos.content.jei.JeiIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Chunked JEI recipe/index synchronization from server world to each JEI client. */
public final class JeiSync {
    private static final int DEFINITION_CHECK_INTERVAL = 20; // every second
    private static final int STATE_INTERVAL = 100; // every five seconds, backstop for every state change
    /**
     * Players whose state must be rebuilt on the next tick. The concurrent set lets markDirty add
     * entries while tick removes them, and tick prunes it to online players.
     */
    private static final Set<UUID> DIRTY = ConcurrentHashMap.newKeySet();
    /**
     * Per-player sync record keyed by UUID. It is only read and written inside tick and is cleared
     * on server change.
     */
    private static final Map<UUID, PlayerSync> PLAYERS = new HashMap<>();

    private static BiConsumer<ServerPlayer, JeiSyncPayload> sender = (player, payload) -> {};
    private static MinecraftServer trackedServer;
    private static JeiIndex.Key key;
    private static JeiIndex.Definitions definitions;
    private static byte[] definitionBytes;
    /**
     * Bumped on every rebuild, so each new definitions object gets a version no player has yet. It
     * starts at 1, and a fresh PlayerSync holds 0, so every newly seen player receives the
     * definitions.
     */
    private static long nextVersion = 1L;
    private static int ticksUntilCheck;
    private static boolean registered;

    private JeiSync() {
    }

    public static void setSender(BiConsumer<ServerPlayer, JeiSyncPayload> sender) {
        JeiSync.sender = sender;
    }

    /**
     * The flag, checked under the class lock, keeps the two event listeners from being added more
     * than once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ComputerTaskCompletionEvents.register((player, task) -> markDirty(player));
        ComputerAccountLoginEvents.register((player, account) -> markDirty(player));
    }

    public static void markDirty(ServerPlayer player) {
        if (player != null) {
            DIRTY.add(player.getUUID());
        }
    }

    public static void tick(MinecraftServer server) {
        // A new server instance discards the old index, caches and per-player records. Setting
        // ticksUntilCheck to 0 makes the decrement below yield -1, so the definition check runs on
        // this same tick.
        if (trackedServer != server) {
            trackedServer = server;
            key = null;
            definitions = null;
            definitionBytes = null;
            PLAYERS.clear();
            DIRTY.clear();
            ticksUntilCheck = 0;
        }
        // Runs the key check once every 20 ticks. After the first run it counts 20 down to 0.
        if (--ticksUntilCheck <= 0) {
            ticksUntilCheck = DEFINITION_CHECK_INTERVAL;
            try {
                JeiIndex.Key current = JeiIndex.key();
                // Rebuilds only when the key differs from the cached one or nothing has been built
                // yet. Otherwise the cached definitions and their compressed bytes are reused.
                if (!current.equals(key) || definitions == null) {
                    JeiIndex.Definitions built = JeiIndex.definitions(current, nextVersion++);
                    byte[] bytes = compress(built.json());
                    key = current;
                    definitions = built;
                    definitionBytes = bytes;
                }
            } catch (RuntimeException exception) {
                AntOS.LOGGER.error("Could not build the AntOS JEI index", exception);
                // A failed build skips player syncing for this tick, and the check is retried
                // after the next 20-tick interval.
                return;
            }
        }
        if (definitions == null) {
            return;
        }

        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            online.add(id);
            PlayerSync sync = PLAYERS.computeIfAbsent(id, ignored -> new PlayerSync());
            // Compares versions, not content, so any rebuild resends the full definitions to every
            // player.
            boolean freshDefinitions = sync.definitionsVersion != definitions.version();
            if (freshDefinitions) {
                send(player, JeiSyncPayload.DEFINITIONS, definitions.version(), definitionBytes);
                sync.definitionsVersion = definitions.version();
                // Clearing the last sent state forces the state comparison below to fail, so a
                // state matching the new definitions version is always sent after them.
                sync.state = null;
            }

            // Non-short-circuit so the dirty flag is consumed and the countdown always advances.
            boolean due = freshDefinitions | DIRTY.remove(id) | (--sync.countdown <= 0);
            if (!due) {
                continue;
            }
            // Without dirty marks or a rebuild, a player's state is recomputed every 100 ticks.
            sync.countdown = STATE_INTERVAL;
            String state;
            try {
                state = JeiIndex.state(player, definitions);
            } catch (RuntimeException exception) {
                AntOS.LOGGER.error("Could not build the AntOS JEI state for {}", player.getGameProfile().name(), exception);
                continue;
            }
            // An unchanged state string is not resent, so the periodic backstop costs only the
            // state build.
            if (state.equals(sync.state)) {
                continue;
            }
            sync.state = state;
            send(player, JeiSyncPayload.STATE, definitions.version(), compress(state));
        }
        // Drops records for players who went offline, so a returning player starts again from
        // version 0 and gets everything again.
        PLAYERS.keySet().retainAll(online);
        DIRTY.retainAll(online);
    }

    /**
     * Last definitions version and state string sent to one player, plus the ticks left until the
     * next periodic state check.
     */
    private static final class PlayerSync {
        private long definitionsVersion;
        private String state;
        private int countdown;
    }

    private static void send(ServerPlayer player, int kind, long version, byte[] bytes) {
        // Ceiling division with a floor of 1. For 2,000,000 bytes: (2,000,000 + 899,999) / 900,000
        // = 3 parts of 900,000, 900,000 and 200,000 bytes. An empty array still goes out as one
        // empty part.
        int parts = Math.max(1, (bytes.length + JeiSyncPayload.MAX_CHUNK - 1) / JeiSyncPayload.MAX_CHUNK);
        for (int part = 0; part < parts; part++) {
            int start = part * JeiSyncPayload.MAX_CHUNK;
            int end = Math.min(bytes.length, start + JeiSyncPayload.MAX_CHUNK);
            sender.accept(player, new JeiSyncPayload(kind, version, part, parts, Arrays.copyOfRange(bytes, start, end)));
        }
    }

    private static byte[] compress(String text) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The try-with-resources closes the gzip stream before toByteArray, which writes the gzip
        // trailer. Reading the buffer inside the block would yield truncated data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            // UTF-8 text written to an in-memory stream is not expected to fail, so any
            // IOException is rethrown unchecked.
            throw new IllegalStateException(exception);
        }
        return output.toByteArray();
    }
}
