/*
 * The Fabric main entrypoint, named in fabric.mod.json. It registers the mod's content, networking,
 * commands and datapack reload listeners, then hooks the server classes into the server's life:
 * start and stop, each tick, and each player joining and leaving. Each later part of the mod adds
 * its own calls to the step it belongs to.
 */
package com.eltelio.antos.fabric;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.network.ArchiveRecipeNetworking;

import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class AntOSFabric implements ModInitializer {
    /** Once a minute, request-limiter buckets of players who are no longer online are dropped. */
    private static final int PRUNE_INTERVAL_TICKS = 20 * 60;

    private int ticks;

    @Override
    public void onInitialize() {
        AntOS.LOGGER.info("AntOS {} initializing", AntOS.MOD_VERSION);
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> onPlayerLeave(handler.player));
    }

    private void onServerTick(MinecraftServer server) {
        if (++ticks % PRUNE_INTERVAL_TICKS == 0) {
            List<UUID> online = server.getPlayerList().getPlayers().stream().map(ServerPlayer::getUUID).toList();
            ArchiveRecipeNetworking.retainOnline(online);
        }
    }

    private static void onPlayerLeave(ServerPlayer player) {
        ArchiveRecipeNetworking.playerDisconnected(player);
    }
}
