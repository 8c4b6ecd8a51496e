/*
 * Wires the Fabric client into the mod's networking. It answers the server's protocol hello during
 * configuration and, on joining play, checks whether that hello ever arrived. Each clientbound
 * result payload is passed to its client state class on the client thread.
 * ClientPlayNetworking::send is installed as the outbound sender for the shared networking
 * classes. The volatile flag links the callbacks: configuration START resets it, the hello
 * receiver sets it and JOIN reads it, so register must run before any connection starts.
 */
package com.eltelio.antos.fabric.network;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.client.AnternetAccountClientState;
import com.eltelio.antos.content.client.AntmailClientState;
import com.eltelio.antos.content.client.ArchiveRecipeClientState;
import com.eltelio.antos.content.client.ComputerAccessClientState;
import com.eltelio.antos.content.client.DisplaySyncClientState;
import com.eltelio.antos.content.client.FloppyTextureClientState;
import com.eltelio.antos.content.client.JeiClientState;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.AnternetAccountResultPayload;
import com.eltelio.antos.content.network.AnternetComputerPayload;
import com.eltelio.antos.content.network.AnternetComputerResultPayload;
import com.eltelio.antos.content.network.AntmailAnternetResultPayload;
import com.eltelio.antos.content.network.AntmailNetworking;
import com.eltelio.antos.content.network.ArchiveRecipeNetworking;
import com.eltelio.antos.content.network.ArchiveRecipeResultPayload;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.eltelio.antos.content.network.DisplaySyncPayload;
import com.eltelio.antos.content.network.FloppyTextureSyncPayload;
import com.eltelio.antos.content.network.JeiSyncPayload;
import com.eltelio.antos.content.network.PhoneDiskInsertPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Fabric client-side network initialization.
 */
public final class AntOSFabricClientNetworking {
    /** Whether this connection talked to an AntOS server before entering play. */
    private static volatile boolean serverProtocolReceived;

    private AntOSFabricClientNetworking() {
    }

    public static void register() {
        // Reset at every configuration start so a hello from an earlier server does not carry over
        // to the next connection.
        ClientConfigurationConnectionEvents.START.register((handler, client) -> serverProtocolReceived = false);
        ClientConfigurationNetworking.registerGlobalReceiver(AntOSProtocolPayload.TYPE, (payload, context) -> {
            serverProtocolReceived = true;
            // The reply carries this client's version, 3, which the server compares with its own
            // constant; any other value gets the connection dropped there.
            context.responseSender().sendPacket(new AntOSProtocolPayload(AntOS.NETWORK_PROTOCOL));
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Disconnect only when all three hold: no hello was seen, this is not the integrated
            // singleplayer server, and the server accepts this mod's play payload. That means the
            // server has the mod's play channels but skipped the handshake, so it is treated as
            // older. A server without the mod fails the canSend check and stays connected.
            if (!serverProtocolReceived
                    && !client.hasSingleplayerServer()
                    && ClientPlayNetworking.canSend(AnternetComputerPayload.TYPE)) {
                handler.getConnection().disconnect(AntOSProtocolPayload.outdatedServer());
            }
        });
        // Receivers are not called on the client thread, so each update is handed to the client
        // thread through execute before client state is touched.
        ClientPlayNetworking.registerGlobalReceiver(AnternetComputerResultPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ComputerAccessClientState.updateAnternet(payload)));
        ClientPlayNetworking.registerGlobalReceiver(AnternetAccountResultPayload.TYPE, (payload, context) ->
                context.client().execute(() -> AnternetAccountClientState.update(payload)));
        ClientPlayNetworking.registerGlobalReceiver(JeiSyncPayload.TYPE, (payload, context) ->
                context.client().execute(() -> JeiClientState.update(payload)));
        ClientPlayNetworking.registerGlobalReceiver(AntmailAnternetResultPayload.TYPE, (payload, context) ->
                context.client().execute(() -> AntmailClientState.update(payload)));
        ClientPlayNetworking.registerGlobalReceiver(DisplaySyncPayload.TYPE, (payload, context) ->
                context.client().execute(() -> DisplaySyncClientState.update(payload)));
        ClientPlayNetworking.registerGlobalReceiver(ArchiveRecipeResultPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ArchiveRecipeClientState.update(payload)));
        ClientPlayNetworking.registerGlobalReceiver(FloppyTextureSyncPayload.TYPE, (payload, context) ->
                context.client().execute(() -> FloppyTextureClientState.update(payload)));

        // Shared code sends through these injected functions, so it needs no direct Fabric
        // dependency.
        ComputerNetworking.setSender(ClientPlayNetworking::send);
        PhoneDiskInsertPayload.setSender(ClientPlayNetworking::send);
        // The check reads the current screen each time it is called, not once at registration.
        PhoneDiskInsertPayload.setCreativeInventoryCheck(() -> Minecraft.getInstance().gui.screen() instanceof CreativeModeInventoryScreen);
        AnternetAccountNetworking.setSender(ClientPlayNetworking::send);
        ArchiveRecipeNetworking.setSender(ClientPlayNetworking::send);
        // This sender accepts a wider payload type, so only CustomPacketPayload instances are
        // sent; anything else is dropped without an error.
        AntmailNetworking.setSender(payload -> {
            if (payload instanceof CustomPacketPayload customPayload) {
                ClientPlayNetworking.send(customPayload);
            }
        });
    }
}
