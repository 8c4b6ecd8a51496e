/*
 * Draws a profile's avatar in a framed square: the avatar item (or entity) when one is set and
 * renders, otherwise the first letter of the display name.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.Locale;

final class ProfileAvatar {
    private ProfileAvatar() {}

    static void draw(ComputerApp app, ThemedGraphics g, String name, String item, String entity, int x, int y, int size) {
        g.fill(x, y, x + size, y + size, Ui.SURFACE);
        app.screen.box(g, x, y, x + size, y + size, Ui.LINE);
        // The asset is fitted to the square less a 2 px margin on each side.
        float fit = Math.max(8, size - 4) / (float) Math.min(32, Math.max(16, size - 4));
        boolean drawn = (!item.isBlank() || !entity.isBlank()) && app.screen.renderArchiveAsset(g, item, entity, "", "",
                x + size / 2, y + size / 2, size, 0.0F, 1.0F, true, fit);
        if (drawn) return;
        String letter = name == null || name.isBlank() ? "?" : name.strip().substring(0, 1).toUpperCase(Locale.ROOT);
        g.drawCenteredString(app.font, letter, x + size / 2, y + (size - 8) / 2, Ui.ACCENT);
    }
}
