/*
 * The Fabric main entrypoint, named in fabric.mod.json. It registers the mod's content, networking,
 * commands and datapack reload listeners, then hooks the server classes into the server's life:
 * each tick, the server stopping, and each player joining and leaving.
 */
package com.eltelio.antos.fabric;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.antazon.AntazonData;
import com.eltelio.antos.content.computer.AccountCommands;
import com.eltelio.antos.content.computer.ComputerAccountLoginEvents;
import com.eltelio.antos.content.computer.ComputerDiskFiles;
import com.eltelio.antos.content.computer.ComputerPrograms;
import com.eltelio.antos.content.computer.terminal.TerminalCommandData;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.eltelio.antos.content.guide.DisplayCommands;
import com.eltelio.antos.content.guide.DisplayRecipes;
import com.eltelio.antos.content.merchant.MerchantService;
import com.eltelio.antos.content.network.AntmailServerHandler;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.ArchiveRecipeNetworking;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.DisplaySync;
import com.eltelio.antos.content.network.FloppyTextureSync;
import com.eltelio.antos.content.network.JeiSync;
import com.eltelio.antos.fabric.network.AntOSFabricNetworking;

import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;

public final class AntOSFabric implements ModInitializer {
    /** Once a minute, request-limiter buckets of players who are no longer online are dropped. */
    private static final int PRUNE_INTERVAL_TICKS = 20 * 60;

    private int ticks;

    @Override
    public void onInitialize() {
        AntOS.LOGGER.info("AntOS {} initializing", AntOS.MOD_VERSION);
        AntOSObjects.register();
        AntOSFabricNetworking.register();
        JeiSync.register();
        // Each sign-in re-checks the account's disk rewards and sends its archive and desktop.
        ComputerAccountLoginEvents.register(ComputerAccessHandler::signedIn);
        // AccountCommands also registers the merchant commands, and DisplayCommands the lookup.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            AccountCommands.register(dispatcher);
            DisplayCommands.register(dispatcher);
        });
        // The guide data loads the disks, programs and displays; the terminal commands read its
        // reward pools, so they load after it.
        ResourceLoader loader = ResourceLoader.get(PackType.SERVER_DATA);
        loader.registerReloader(Identifier.fromNamespaceAndPath(AntOS.MODID, "guide"),
                manager -> ComputerGuideData.reload(manager, ComputerDiskFiles.load(manager)));
        loader.registerReloader(Identifier.fromNamespaceAndPath(AntOS.MODID, "terminal_commands"),
                manager -> TerminalCommandData.apply(TerminalCommandData.load(manager, ComputerGuideData.taskRewardPools())));
        loader.registerReloader(Identifier.fromNamespaceAndPath(AntOS.MODID, "antazon"), AntazonData::reload);
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            DisplayCommands.serverStopped();
            DisplayRecipes.serverStopped();
            CustomDisplays.serverStopped();
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> MerchantService.recoverOnLogin(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> onPlayerLeave(handler.player));
    }

    private void onServerTick(MinecraftServer server) {
        ComputerPrograms.tick(server);
        DisplayCommands.tick(server);
        DisplaySync.tick(server);
        JeiSync.tick(server);
        FloppyTextureSync.tick(server);
        if (++ticks % PRUNE_INTERVAL_TICKS == 0) {
            List<UUID> online = server.getPlayerList().getPlayers().stream().map(ServerPlayer::getUUID).toList();
            ArchiveRecipeNetworking.retainOnline(online);
        }
    }

    private static void onPlayerLeave(ServerPlayer player) {
        ArchiveRecipeNetworking.playerDisconnected(player);
        AnternetAccountHandler.playerLeft(player);
        ComputerAccessHandler.playerLeft(player);
        AntmailServerHandler.playerLeft(player);
    }
}
