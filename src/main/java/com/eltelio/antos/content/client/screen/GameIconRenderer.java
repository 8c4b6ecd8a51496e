/*
 * Draws a GameIcon into a square of a given size, and falls back to GameIcon.DEFAULT when the icon
 * is null or cannot be drawn. draw() picks the branch for each variant and reports whether it drew
 * anything. Item and entity icons go through the screen's archive asset renderer with its green
 * tint flag set for that call only. Layered icons recurse for the base and the badge. Custom
 * painters that throw are remembered and skipped after that.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.api.client.game.GameIcon;
import com.eltelio.antos.content.client.ThemedGraphics;

final class GameIconRenderer {
    /**
     * FAILED holds custom icons whose painter threw, matched by equals. It is static and only ever
     * added to, so a failure lasts for the whole session.
     */
    private static final java.util.Set<Object> FAILED = new java.util.HashSet<>();

    private GameIconRenderer() { }

    static void render(ComputerScreen screen, ThemedGraphics g, GameIcon icon,
                       int x, int y, int size, int ticks, boolean selected) {
        // The result of drawing the fallback is ignored, so if DEFAULT also fails, nothing is
        // drawn.
        if (icon == null || !draw(screen, g, icon, x, y, size, ticks, selected)) {
            draw(screen, g, GameIcon.DEFAULT, x, y, size, ticks, selected);
        }
    }

    private static boolean draw(ComputerScreen screen, ThemedGraphics g, GameIcon icon,
                                int x, int y, int size, int ticks, boolean selected) {
        if (icon instanceof GameIcon.Item item) {
            return asset(screen, g, item.itemId().toString(), "", item.greenTint(), x, y, size);
        }
        if (icon instanceof GameIcon.Entity entity) {
            return asset(screen, g, "", entity.entityId().toString(), entity.greenTint(), x, y, size);
        }
        if (icon instanceof GameIcon.Sprite sprite) {
            PixelIcons.draw(g, sprite.texture(), x, y, size);
            return true;
        }
        if (icon instanceof GameIcon.Texture texture) {
            int limit = Math.max(texture.width(), texture.height());
            // The scale is a whole multiple when the icon has room. A 16x8 texture in size 40 gets
            // multiplier 32 and scale 2, drawn 32x16 and offset by (4, 12). In size 12 it shrinks
            // to 0.75.
            int multiplier = size >= limit ? size / limit * limit : size;
            float scale = multiplier / (float) limit;
            g.pose().pushPose();
            try {
                g.pose().translate(x + (size - texture.width() * scale) / 2.0F,
                        y + (size - texture.height() * scale) / 2.0F, 0.0F);
                g.pose().scale(scale, scale, 1.0F);
                g.blit(texture.texture(), 0, 0, texture.width(), texture.height(),
                        0, 0, texture.width(), texture.height(), texture.width(), texture.height());
            } finally {
                g.pose().popPose();
            }
            return true;
        }
        if (icon instanceof GameIcon.Custom custom) {
            if (FAILED.contains(custom)) return false;
            // The pose is pushed so the painter's transforms cannot leak. A throwing painter is
            // recorded so later frames go straight to the fallback instead of logging again.
            g.pose().pushPose();
            try {
                custom.painter().paint(g, x, y, size, ticks, selected);
                return true;
            } catch (RuntimeException exception) {
                FAILED.add(custom);
                com.eltelio.antos.AntOS.LOGGER.warn("Game icon painter failed", exception);
                return false;
            } finally {
                g.pose().popPose();
            }
        }
        if (icon instanceof GameIcon.Layered layered) {
            render(screen, g, layered.base(), x, y, size, ticks, selected);
            // The badge is 5/9 of the size, at least 8 px, and it overhangs the bottom-right
            // corner by size / 12. Size 36 gives a 20 px badge drawn at x + 19, y + 19.
            int badgeSize = Math.max(8, size * 5 / 9);
            int offset = Math.max(1, size / 12);
            g.pose().pushPose();
            try {
                // A z lift of 200 keeps the badge above the base drawing.
                g.pose().translate(0.0F, 0.0F, 200.0F);
                render(screen, g, layered.badge(), x + size - badgeSize + offset,
                        y + size - badgeSize + offset, badgeSize, ticks, selected);
            } finally {
                g.pose().popPose();
            }
            return true;
        }
        return false;
    }

    private static boolean asset(ComputerScreen screen, ThemedGraphics g, String item, String entity,
                                 boolean green, int x, int y, int size) {
        // archiveGreenTint is shared screen state, so the earlier value is saved and restored in
        // finally, even if rendering throws.
        boolean previous = screen.archiveGreenTint;
        screen.archiveGreenTint = green;
        try {
            // The scale is target over native size: size 24 gives 20 / 20 = 1.0, size 40 gives 36
            // / 32 = 1.125, and size 16 gives 16 / 16 = 1.0.
            int nativeSize = Math.min(32, Math.max(16, size - 4));
            int target = size < 20 ? size : size - 4;
            return screen.renderArchiveAsset(g, item, entity, "", "",
                    x + size / 2, y + size / 2, size, 0.0F, 1.0F, false,
                    target / (float) nativeSize);
        } finally {
            screen.archiveGreenTint = previous;
        }
    }
}
