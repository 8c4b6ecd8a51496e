/*
 * The Fabric client entrypoint, named in fabric.mod.json: the Fabric form of the Forge client
 * setup. It registers the client's games, hooks, model properties, renderers, networking, HUD and
 * key mapping, and clears the client state kept for a connection when the player leaves a server,
 * so nothing carries over into the next server joined.
 */
package com.eltelio.antos.fabric;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.client.AntOSClientHooks;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.ArchiveLookup;
import com.eltelio.antos.content.client.FloppyDiskModelProperties;
import com.eltelio.antos.content.client.TaskTrackerHud;
import com.eltelio.antos.content.client.game.AntOSComputerGames;
import com.eltelio.antos.content.client.renderer.ComputerRenderer;
import com.eltelio.antos.content.client.renderer.DisplaySceneRenderer;
import com.eltelio.antos.content.client.renderer.RewardDropRenderer;
import com.eltelio.antos.content.client.screen.ComputerScreen;
import com.eltelio.antos.fabric.network.AntOSFabricClientNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;

public final class AntOSFabricClient implements ClientModInitializer {
    /** The Look-up key's default, L (host scancode 15). */
    private static final int LOOKUP_KEY = 15;

    @Override
    public void onInitializeClient() {
        AntOSComputerGames.register();
        AntOSClientHooks.setComputerOpener(ComputerScreen::openComputer);
        AntOSClientHooks.setPhoneOpener(ComputerScreen::openPhone);
        FloppyDiskModelProperties.register();
        BlockEntityRenderers.register(AntOSObjects.COMPUTER_BLOCK_ENTITY.get(), ComputerRenderer::new);
        EntityRenderers.register(AntOSObjects.REWARD_DROP_ENTITY.get(), RewardDropRenderer::new);
        // The guide displays draw their 3D scenes through this picture-in-picture renderer.
        SpecialGuiElementRegistry.register(context -> new DisplaySceneRenderer());
        AntOSFabricClientNetworking.register();
        KeyMapping.Category keys = new KeyMapping.Category(Identifier.fromNamespaceAndPath(AntOS.MODID, AntOS.MODID));
        KeyMappingHelper.registerKeyMapping(TaskTrackerHud.createKey(keys));
        KeyMappingHelper.registerKeyMapping(ArchiveLookup.create(LOOKUP_KEY, keys));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(AntOS.MODID, "task_tracker"), (graphics, partialTick) -> TaskTrackerHud.render(graphics));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            TaskTrackerHud.tick();
            ArchiveLookup.tick();
            AntOSUiSounds.tick();
        });
        // Outside the computer, a hovered item's tooltip arms the Look-up key and shows its hint.
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> ArchiveLookup.tooltip(stack, lines));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> AntOSClientHooks.clearConnectionState());
    }
}
