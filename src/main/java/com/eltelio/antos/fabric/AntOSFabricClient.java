/*
 * The Fabric client entrypoint, named in fabric.mod.json: the Fabric form of the Forge client
 * setup. It registers the client's games, hooks, model properties, renderers, networking, HUD and
 * key mapping, and clears the client state kept for a connection when the player leaves a server,
 * so nothing carries over into the next server joined. Each later part of the mod adds its own
 * calls to the step it belongs to.
 */
package com.eltelio.antos.fabric;

import com.eltelio.antos.content.client.ArchiveRecipeClientState;
import com.eltelio.antos.content.client.JeiClientState;
import com.eltelio.antos.content.client.renderer.DisplaySceneRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;

public final class AntOSFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The guide displays draw their 3D scenes through this picture-in-picture renderer.
        SpecialGuiElementRegistry.register(context -> new DisplaySceneRenderer());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearConnectionState());
    }

    private static void clearConnectionState() {
        ArchiveRecipeClientState.clear();
        JeiClientState.clear();
    }
}
