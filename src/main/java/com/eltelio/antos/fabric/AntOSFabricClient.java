/*
 * The Fabric client entrypoint, named in fabric.mod.json: the Fabric form of the Forge client
 * setup. It registers the client's games, hooks, model properties, renderers, networking, HUD and
 * key mapping, and clears the client state kept for a connection when the player leaves a server,
 * so nothing carries over into the next server joined.
 */
package com.eltelio.antos.fabric;

import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.client.AntOSClientHooks;
import com.eltelio.antos.content.client.FloppyDiskModelProperties;
import com.eltelio.antos.content.client.renderer.ComputerRenderer;
import com.eltelio.antos.content.client.renderer.DisplaySceneRenderer;
import com.eltelio.antos.content.client.renderer.RewardDropRenderer;
import com.eltelio.antos.fabric.network.AntOSFabricClientNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;

public final class AntOSFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        FloppyDiskModelProperties.register();
        BlockEntityRenderers.register(AntOSObjects.COMPUTER_BLOCK_ENTITY.get(), ComputerRenderer::new);
        EntityRenderers.register(AntOSObjects.REWARD_DROP_ENTITY.get(), RewardDropRenderer::new);
        // The guide displays draw their 3D scenes through this picture-in-picture renderer.
        SpecialGuiElementRegistry.register(context -> new DisplaySceneRenderer());
        AntOSFabricClientNetworking.register();
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> AntOSClientHooks.clearConnectionState());
    }
}
