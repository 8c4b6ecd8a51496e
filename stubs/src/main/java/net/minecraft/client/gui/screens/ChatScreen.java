/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input; the HUD stays visible under it. */
public class ChatScreen extends Screen {
    public ChatScreen() {
        super(Component.translatable("chat_screen.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
