/*
 * Registers the mod's payload types and server-side handlers, and enforces a protocol handshake
 * before play. CONFIGURE clears the player's VERIFIED entry and, if the client can receive the
 * hello, queues a ProtocolTask. The task sends version 3 and keeps configuration open until the
 * client's matching reply adds its UUID to VERIFIED. At play JOIN the entry is consumed, and a
 * client that has the mod's play channels but no entry is disconnected. Play receivers hand work
 * to the server thread, and ServerPlayNetworking::send is installed as the sender for the shared
 * handlers.
 */
package com.eltelio.antos.fabric.network;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.AnternetAccountPayload;
import com.eltelio.antos.content.network.AnternetAccountResultPayload;
import com.eltelio.antos.content.network.AnternetComputerPayload;
import com.eltelio.antos.content.network.AnternetComputerResultPayload;
import com.eltelio.antos.content.network.AntmailAnternetPayload;
import com.eltelio.antos.content.network.AntmailAnternetResultPayload;
import com.eltelio.antos.content.network.AntmailServerHandler;
import com.eltelio.antos.content.network.ArchiveRecipeNetworking;
import com.eltelio.antos.content.network.ArchiveRecipeRequestPayload;
import com.eltelio.antos.content.network.ArchiveRecipeResultPayload;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.DisplaySync;
import com.eltelio.antos.content.network.DisplaySyncPayload;
import com.eltelio.antos.content.network.FloppyTextureSync;
import com.eltelio.antos.content.network.FloppyTextureSyncPayload;
import com.eltelio.antos.content.network.JeiSync;
import com.eltelio.antos.content.network.JeiSyncPayload;
import com.eltelio.antos.content.network.PhoneDiskInsertPayload;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ConfigurationTask;

/**
 * Fabric common network initialization.
 */
public final class AntOSFabricNetworking {
    /**
     * Players who sent the matching hello during configuration; cleared again when they join or disconnect.
     */
    private static final Set<UUID> VERIFIED = ConcurrentHashMap.newKeySet();

    private AntOSFabricNetworking() {
    }

    public static void register() {
        // The same type is registered in both directions because the server sends the hello and
        // the client answers with the same payload.
        PayloadTypeRegistry.clientboundConfiguration().register(AntOSProtocolPayload.TYPE, AntOSProtocolPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(AntOSProtocolPayload.TYPE, AntOSProtocolPayload.STREAM_CODEC);
        ServerConfigurationNetworking.registerGlobalReceiver(AntOSProtocolPayload.TYPE, (payload, context) -> {
            // Only an exact match counts. For example, a reply of 2 disconnects with mismatch(3,
            // 2) and never adds the player to VERIFIED.
            if (payload.version() != AntOS.NETWORK_PROTOCOL) {
                context.packetListener().disconnect(AntOSProtocolPayload.mismatch(AntOS.NETWORK_PROTOCOL, payload.version()));
                return;
            }
            // Adding the UUID is what lets ProtocolTask.tick report completion so configuration
            // can go on.
            VERIFIED.add(context.packetListener().getOwner().id());
        });
        ServerConfigurationConnectionEvents.CONFIGURE.register((handler, server) -> {
            // Clear any leftover entry first so that only a reply on this connection can verify
            // the player.
            VERIFIED.remove(handler.getOwner().id());
            // Clients with no receiver for the hello get no task and configure normally. They also
            // pass the JOIN check later, because they cannot receive the play payloads.
            if (ServerConfigurationNetworking.canSend(handler, AntOSProtocolPayload.TYPE)) {
                handler.addTask(new ProtocolTask(handler.getOwner().id()));
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // remove both tests and consumes the entry, so each verification covers a single join.
            boolean verified = VERIFIED.remove(handler.player.getUUID());
            // Disconnect only an unverified player who is not the singleplayer owner and whose
            // client accepts the mod's play payloads, meaning the mod is installed but the
            // handshake was not answered.
            if (!verified
                    && !server.isSingleplayerOwner(handler.player.nameAndId())
                    && ServerPlayNetworking.canSend(handler, AnternetComputerResultPayload.TYPE)) {
                handler.disconnect(AntOSProtocolPayload.outdatedClient());
            }
        });
        // Drops an entry the JOIN handler did not consume, so the set does not keep UUIDs of
        // players who have left.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> VERIFIED.remove(handler.player.getUUID()));

        // Clientbound types must match the receivers the client registers, and serverbound types
        // the receivers below.
        PayloadTypeRegistry.clientboundPlay().register(AnternetComputerResultPayload.TYPE, AnternetComputerResultPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AnternetAccountResultPayload.TYPE, AnternetAccountResultPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AntmailAnternetResultPayload.TYPE, AntmailAnternetResultPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FloppyTextureSyncPayload.TYPE, FloppyTextureSyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(JeiSyncPayload.TYPE, JeiSyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ArchiveRecipeResultPayload.TYPE, ArchiveRecipeResultPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DisplaySyncPayload.TYPE, DisplaySyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AnternetComputerPayload.TYPE, AnternetComputerPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AnternetAccountPayload.TYPE, AnternetAccountPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AntmailAnternetPayload.TYPE, AntmailAnternetPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PhoneDiskInsertPayload.TYPE, PhoneDiskInsertPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ArchiveRecipeRequestPayload.TYPE, ArchiveRecipeRequestPayload.STREAM_CODEC);

        // Receivers are not called on the server thread, so each handler is queued on the server
        // with execute before it touches player or world state.
        ServerPlayNetworking.registerGlobalReceiver(PhoneDiskInsertPayload.TYPE, (payload, context) ->
                context.server().execute(() -> PhoneDiskInsertPayload.handle(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(AnternetComputerPayload.TYPE, (payload, context) ->
                context.server().execute(() -> ComputerAccessHandler.handleAnternet(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(AnternetAccountPayload.TYPE, (payload, context) ->
                context.server().execute(() -> AnternetAccountHandler.handle(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(AntmailAnternetPayload.TYPE, (payload, context) ->
                context.server().execute(() -> AntmailServerHandler.handle(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(ArchiveRecipeRequestPayload.TYPE, (payload, context) ->
                context.server().execute(() -> ArchiveRecipeNetworking.handle(context.player(), payload)));
        // The shared handlers send results through these injected functions rather than calling
        // Fabric directly.
        ComputerAccessHandler.setAnternetResultSender(ServerPlayNetworking::send);
        AnternetAccountHandler.setResultSender(ServerPlayNetworking::send);
        AntmailServerHandler.setResultSender(ServerPlayNetworking::send);
        FloppyTextureSync.setSender(ServerPlayNetworking::send);
        JeiSync.setSender(ServerPlayNetworking::send);
        ArchiveRecipeNetworking.setResultSender(ServerPlayNetworking::send);
        DisplaySync.setSender(ServerPlayNetworking::send);
    }

    /**
     * Configuration task that sends the hello and then reports done only once the given player's
     * UUID has been recorded in VERIFIED.
     */
    private record ProtocolTask(UUID player) implements ConfigurationTask {
        /**
         * The task type reuses the payload's identifier string.
         */
        private static final Type TYPE = new Type(AntOSProtocolPayload.TYPE.id().toString());

        @Override
        public void start(Consumer<Packet<?>> sender) {
            // Sends the server's version, 3; the client's reply is checked by the receiver
            // registered in register.
            sender.accept(ServerConfigurationNetworking.createClientboundPacket(new AntOSProtocolPayload(AntOS.NETWORK_PROTOCOL)));
        }

        @Override
        public boolean tick() {
            // Stays false until a matching reply arrives, so a client that never answers keeps
            // this task open.
            return VERIFIED.contains(player);
        }

        @Override
        public Type type() {
            return TYPE;
        }
    }
}
