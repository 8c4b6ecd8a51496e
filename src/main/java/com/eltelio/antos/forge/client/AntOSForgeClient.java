/*
 * Connects the mod's client code to Forge. Methods annotated with SubscribeEvent register
 * renderers and a shader. Client setup installs hooks, sender functions and checks into shared
 * content classes, which stay free of Forge imports. Setup also adds two game-bus listeners: one
 * for the inventory button and one that clears connection state on logout.
 */
package com.eltelio.antos.forge.client;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.AntOSClientHooks;
import com.eltelio.antos.content.client.FloppyDiskModelProperties;
import com.eltelio.antos.content.client.game.AntOSComputerGames;
import com.eltelio.antos.content.client.renderer.ComputerRenderer;
import com.eltelio.antos.content.client.renderer.RewardDropRenderer;
import com.eltelio.antos.content.client.renderer.TaskShapeRenderer;
import com.eltelio.antos.content.client.screen.ComputerScreen;
import com.eltelio.antos.content.client.screen.InventoryComputerButton;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.AntmailNetworking;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.eltelio.antos.content.network.PhoneDiskInsertPayload;
import com.eltelio.antos.forge.AntOSForgeContent;
import com.eltelio.antos.forge.network.AntOSForgeNetworking;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The annotation binds the static SubscribeEvent methods to the mod bus on the client dist only,
 * so game-bus events must be added manually below.
 */
@Mod.EventBusSubscriber(modid = "antos", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AntOSForgeClient {
	private AntOSForgeClient() {}

	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		// enqueueWork defers this block to the main thread, because FMLClientSetupEvent is
		// dispatched in parallel across mods.
		event.enqueueWork(() -> {
			// Uses addListener on the game bus because the class annotation targets the mod bus;
			// the event type is inferred from each method's parameter.
			MinecraftForge.EVENT_BUS.addListener(AntOSForgeClient::onScreenInit);
			MinecraftForge.EVENT_BUS.addListener(AntOSForgeClient::onClientLogout);
			AntOSComputerGames.register();
			AntOSClientHooks.setComputerOpener(ComputerScreen::openComputer);
			AntOSClientHooks.setPhoneOpener(ComputerScreen::openPhone);
			FloppyDiskModelProperties.register(AntOSForgeContent.FLOPPY_DISK.get());
			// Each networking class gets a sender function routed through AntOSForgeNetworking
			// instead of referencing Forge networking itself.
			ComputerNetworking.setSender(AntOSForgeNetworking::sendToServer);
			PhoneDiskInsertPayload.setSender(AntOSForgeNetworking::sendToServer);
			// The supplier runs its instanceof test on each call, not once during setup.
			PhoneDiskInsertPayload.setCreativeInventoryCheck(() -> Minecraft.m_91087_().f_91080_ instanceof CreativeModeInventoryScreen);
			AnternetAccountNetworking.setSender(AntOSForgeNetworking::sendToServer);
			AntmailNetworking.setSender(AntOSForgeNetworking::sendToServer);
		});
	}

	@SubscribeEvent
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerBlockEntityRenderer(AntOSForgeContent.COMPUTER_BLOCK_ENTITY.get(), ComputerRenderer::new);
		event.registerEntityRenderer(AntOSForgeContent.REWARD_DROP_ENTITY.get(), RewardDropRenderer::new);
	}

	@SubscribeEvent
	public static void registerShaders(RegisterShadersEvent event) throws IOException {
		// Building the ShaderInstance can throw IOException, which propagates out of this method;
		// setShader receives the instance when registration completes.
		event.registerShader(new ShaderInstance(
				event.getResourceProvider(),
				TaskShapeRenderer.SHADER_ID,
				DefaultVertexFormat.f_85817_),
				TaskShapeRenderer::setShader);
	}

	private static void onScreenInit(ScreenEvent.Init.Post event) {
		// The setting is read on every screen init, so a change applies the next time an inventory
		// opens.
		if ((event.getScreen() instanceof InventoryScreen || event.getScreen() instanceof CreativeModeInventoryScreen)
				&& AntOSSettings.inventoryComputerButtonEnabled()) {
			event.addListener(new InventoryComputerButton(4, 4));
		}
	}

	private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Clearing on logout keeps connection state from one session out of the next.
		AntOSClientHooks.clearConnectionState();
	}
}
