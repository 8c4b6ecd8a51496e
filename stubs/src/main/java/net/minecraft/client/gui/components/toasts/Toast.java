/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A notification shown in the top right corner; time is milliseconds since it was first shown. */
public interface Toast {
    Visibility getWantedVisibility();

    void update(ToastManager manager, long time);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long time);

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility {
        SHOW, HIDE
    }
}
