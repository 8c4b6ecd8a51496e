/*
 * Sends each player the floppy categories: one "<disk id>=<category id>" line for every loaded disk,
 * which FloppyTextureClientState reads so a floppy's model shows its disk's category. tick sends
 * the lines to each player who has not had them since joining, and to everyone after a reload
 * changed them. Nothing reaches clients until setSender replaces the default no-op sender.
 */
package com.eltelio.antos.content.network;

import com.eltelio.antos.content.guide.ComputerGuideData;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FloppyTextureSync {
    private static BiConsumer<ServerPlayer, FloppyTextureSyncPayload> sender = (player, payload) -> {};
    /**
     * What each online player was last sent, keyed by player object: a player who rejoins is a new
     * object and so gets the lines again.
     */
    private static Map<ServerPlayer, String> sent = new IdentityHashMap<>();
    private static long revision = -1L;
    private static String mappings = "";

    private FloppyTextureSync() {
    }

    public static void setSender(BiConsumer<ServerPlayer, FloppyTextureSyncPayload> value) {
        sender = value == null ? (player, payload) -> {} : value;
    }

    /** Called every server tick; the lines are rebuilt only when the guide definitions changed. */
    public static synchronized void tick(MinecraftServer server) {
        if (revision != ComputerGuideData.definitionRevision()) {
            revision = ComputerGuideData.definitionRevision();
            mappings = ComputerGuideData.disks().stream()
                    .map(disk -> disk.id() + "=" + disk.category())
                    .collect(Collectors.joining("\n"));
        }
        Map<ServerPlayer, String> next = new IdentityHashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!mappings.equals(sent.get(player))) sender.accept(player, new FloppyTextureSyncPayload(mappings));
            next.put(player, mappings);
        }
        sent = next;
    }
}
