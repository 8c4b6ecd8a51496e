/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The creative inventory, over the player's own menu. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(player.containerMenu, Component.translatable("itemGroup.inventory"));
    }
}
