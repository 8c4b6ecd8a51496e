/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The in-game GUI: the open screen, the toasts and the HUD. */
public final class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Opens a screen (null closes it), sized to the window's GUI size. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public static final class Hud {
        private boolean hidden;
        private Component overlayMessage;

        /** True while the HUD is switched off (F1). */
        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        /** The action bar text. */
        public void setOverlayMessage(Component message, boolean animate) {
            this.overlayMessage = message;
        }

        public Component overlayMessage() {
            return overlayMessage;
        }
    }
}
