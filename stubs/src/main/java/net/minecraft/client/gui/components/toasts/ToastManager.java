/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shows toasts stacked down the top right corner until each asks to hide. */
public final class ToastManager {
    private final List<Shown> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(new Shown(toast));
    }

    /** Updates every toast with its age, drops those that want to hide, and draws the rest. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        long now = Util.getMillis();
        int y = 0;
        for (Iterator<Shown> iterator = toasts.iterator(); iterator.hasNext(); ) {
            Shown shown = iterator.next();
            if (shown.since < 0) shown.since = now;
            long time = now - shown.since;
            shown.toast.update(this, time);
            if (shown.toast.getWantedVisibility() == Toast.Visibility.HIDE) {
                iterator.remove();
                continue;
            }
            graphics.nextStratum();
            graphics.pose().pushMatrix();
            graphics.pose().translate(graphics.guiWidth() - shown.toast.width(), y);
            shown.toast.extractRenderState(graphics, font, time);
            graphics.pose().popMatrix();
            y += shown.toast.height();
        }
    }

    private static final class Shown {
        private final Toast toast;
        private long since = -1;

        private Shown(Toast toast) {
            this.toast = toast;
        }
    }
}
