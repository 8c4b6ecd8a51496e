/*
 * Sends the gzip-compressed display definitions from CustomDisplays to online players in chunks,
 * all from tick. Static fields cache the compressed bytes of the current revision and record, per
 * player UUID, the revision each last received. A changed revision triggers re-encoding and a
 * fresh send to everyone, and a different server object clears all of this first. The default
 * sender discards payloads, so setSender must install the real transport before anything reaches
 * players.
 */
package com.eltelio.antos.content.network;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.guide.CustomDisplays;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Pushes every loaded display definition to every connected player, compressed
 * and split into chunks.
 */
public final class DisplaySync {

    private static final int MAX_CHUNK = DisplaySyncPayload.MAX_CHUNK;

    private static BiConsumer<ServerPlayer, DisplaySyncPayload> sender = (player, payload) -> {
    };
    private static final Map<UUID, Long> SENT = new HashMap<>();
    private static MinecraftServer trackedServer;
    private static long revision = -1L;
    private static byte[] bytes;
    private static long warnedRevision = -1L;

    private DisplaySync() {
    }

    public static void setSender(BiConsumer<ServerPlayer, DisplaySyncPayload> sender) {
        DisplaySync.sender = sender;
    }

    public static void tick(MinecraftServer server) {
        // The comparison is by identity, so any different server object resets the per-player
        // record and cache.
        if (trackedServer != server) {
            trackedServer = server;
            SENT.clear();
            revision = -1L;
            bytes = null;
        }
        long current = CustomDisplays.revision();
        // Checking for null bytes also covers the first tick. If encoding throws, the error is
        // logged and the tick returns before sending, with revision unchanged so the next tick
        // tries again.
        if (current != revision || bytes == null) {
            try {
                bytes = compress(CustomDisplays.encode().toString());
                revision = current;
            } catch (RuntimeException exception) {
                AntOS.LOGGER.error("Could not encode AntOS displays", exception);
                return;
            }
        }
        // Ceiling division with at least one part: 2,000,000 bytes gives (2,000,000 + 899,999) /
        // 900,000 = 3 parts, and an empty array still yields one empty part.
        int parts = Math.max(1, (bytes.length + MAX_CHUNK - 1) / MAX_CHUNK);
        if (parts > DisplaySyncPayload.MAX_PARTS) {
            // Comparing against warnedRevision logs the oversize error once per revision rather
            // than on every tick.
            if (warnedRevision != revision) {
                AntOS.LOGGER.error(
                        "AntOS displays are {} bytes compressed; that is over the sync limit", bytes.length);
            }
            warnedRevision = revision;
            return;
        }
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            online.add(id);
            Long sent = SENT.get(id);
            if (sent != null && sent == revision) {
                continue;
            }
            // The revision is recorded before its chunks are handed to the sender, so this player
            // is skipped on later ticks until the revision changes.
            SENT.put(id, revision);
            for (int part = 0; part < parts; part++) {
                int start = part * MAX_CHUNK;
                int end = Math.min(bytes.length, start + MAX_CHUNK);
                sender.accept(player, new DisplaySyncPayload(
                        revision, part, parts, Arrays.copyOfRange(bytes, start, end)));
            }
        }
        // Removes entries of players who went offline, so a player who rejoins receives the full
        // data again.
        SENT.keySet().retainAll(online);
    }

    private static byte[] compress(String text) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        return output.toByteArray();
    }
}
