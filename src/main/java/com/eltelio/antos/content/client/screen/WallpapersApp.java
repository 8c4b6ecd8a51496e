/*
 * The Wallpapers window: the wallpapers the workspace has unlocked, read from the latest desktop
 * state (its "wallpapers" id list), as a grid of thumbnails. Clicking one asks the server to
 * select it; the answer is a wallpaper push that the screen takes into session.wallpaperId.
 * drawWallpaperPreview also paints the desktop background and the Settings thumbnails: the
 * texture textures/gui/wallpaper/<path>.png in the wallpaper's namespace, recoloured to the palette
 * while wallpapers match it, or a grid in the palette's colours when there is no such texture.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.client.palette.WallpaperRecolor;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class WallpapersApp extends ComputerApp {
    private static final int TILE_WIDTH = 96;
    private static final int TILE_HEIGHT = 54;
    /**
     * Each row is the tile height plus 20 pixels: the title is drawn 4 pixels below the tile, and
     * the clickable area reaches 16 pixels below it, so 74 pixels separate row tops.
     */
    private static final int ROW = TILE_HEIGHT + 20;

    private final AppKit kit = new AppKit(this);
    /** Textures found missing during this visit; they draw the grid. */
    private final Set<Identifier> missing = new HashSet<>();
    /**
     * Pixel offset of the grid, kept between 0 and maximumScroll; maximumScroll is recomputed on
     * each render, so scroll() clamps with the value from the last frame.
     */
    private int scroll;
    private int maximumScroll;

    /** The unlocked wallpapers that the loaded data knows, in the desktop state's order. */
    List<ComputerGuideData.Wallpaper> unlockedWallpapers() {
        List<ComputerGuideData.Wallpaper> wallpapers = new ArrayList<>();
        // A missing "wallpapers" key, or one that is not an array, gives an empty list, and render
        // then shows the "none" text.
        if (!(screen.session.desktopState.get("wallpapers") instanceof JsonArray ids)) return wallpapers;
        for (JsonElement id : ids) {
            // Elements that are not primitives are skipped without a lookup, and ids the guide
            // data gives no wallpaper for are dropped, so the list can be shorter than the stored
            // ids.
            ComputerGuideData.Wallpaper wallpaper = id.isJsonPrimitive() ? ComputerGuideData.wallpaper(Identifier.tryParse(id.getAsString())) : null;
            if (wallpaper != null) wallpapers.add(wallpaper);
        }
        return wallpapers;
    }

    void drawWallpaperPreview(ThemedGraphics g, int x, int y, int w, int h, String wallpaperId) {
        Identifier id = Identifier.tryParse(wallpaperId);
        Identifier texture = id == null ? null : texture(id);
        if (texture != null) {
            // A 1 by 1 region of a 1 by 1 texture stretches the whole image over the rectangle.
            g.blit(texture, x, y, w, h, 0, 0, 1, 1, 1, 1);
            return;
        }
        g.fill(x, y, x + w, y + h, Ui.proceduralWallpaper(0xFF061206));
        // floorMod keeps negative hash codes in 0..6, so the divisor is 10 to 16 and a given id
        // always gets the same spacing; for w = 96 and a remainder of 3, step = 96 / 13 = 7, and
        // the floor of 4 keeps small previews from filling solid.
        int step = Math.max(4, w / (10 + Math.floorMod(wallpaperId.hashCode(), 7)));
        int line = Ui.proceduralWallpaper(0xFF1C481C);
        // Lines start one step in from the edge, so no line is drawn on the left or top border.
        for (int lx = x + step; lx < x + w; lx += step) g.fill(lx, y, lx + 1, y + h, line);
        for (int ly = y + step; ly < y + h; ly += step) g.fill(x, ly, x + w, ly + 1, line);
    }

    private Identifier texture(Identifier id) {
        Identifier source = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/gui/wallpaper/" + id.getPath() + ".png");
        // A source found missing is remembered, so later frames skip the resource lookup or
        // recolouring for it.
        if (missing.contains(source)) return null;
        // While wallpapers match the palette, a null from the recoloured lookup counts as missing;
        // otherwise the resource manager decides whether the texture exists.
        Identifier texture = Ui.matchWallpapers() ? WallpaperRecolor.recolored(source)
                : Minecraft.getInstance().getResourceManager().getResource(source).isPresent() ? source : null;
        if (texture == null) missing.add(source);
        return texture;
    }

    @Override
    void render(ThemedGraphics g, int x, int y, int width, int height) {
        // Called before this frame's clip, hovered and hit calls.
        kit.begin();
        List<ComputerGuideData.Wallpaper> wallpapers = unlockedWallpapers();
        g.drawString(font, screen.trimToWidth(tr("title"), width - 12), x + 6, y + 6, Ui.TEXT_STRONG, false);
        if (wallpapers.isEmpty()) {
            screen.wrap(g, tr("none"), x + 6, y + 22, width - 12, Ui.TEXT_MUTED);
            return;
        }
        int top = y + 20, viewport = height - 20;
        // Each column takes 104 pixels after a 20-pixel margin; a width of 240 gives 220 / 104 = 2
        // columns, and a narrow window still gets one.
        int columns = Math.max(1, (width - 20) / (TILE_WIDTH + 8));
        // Rounds rows up: 5 wallpapers in 2 columns make 3 rows, 222 pixels.
        int content = (wallpapers.size() + columns - 1) / columns * ROW;
        maximumScroll = Math.max(0, content - viewport);
        // Re-clamping here pulls scroll back when the window grows or the list shrinks.
        scroll = Math.max(0, Math.min(maximumScroll, scroll));
        kit.clip(x, top, width, viewport);
        screen.enableComputerScissor(g, x, top, x + width, y + height);
        // The finally turns the scissor off even when drawing a tile throws.
        try {
            for (int i = 0; i < wallpapers.size(); i++) {
                ComputerGuideData.Wallpaper wallpaper = wallpapers.get(i);
                // For i = 3 with 2 columns the tile sits in column 1, row 1: tx = x + 112 and ty =
                // top + 78 - scroll.
                int tx = x + 8 + i % columns * (TILE_WIDTH + 8), ty = top + 4 + i / columns * ROW - scroll;
                boolean selected = wallpaper.id().toString().equals(screen.session.wallpaperId);
                // Hover and click use the tile plus 2 pixels around it and the title below; the
                // outline covers only the tile.
                boolean hover = kit.hovered(tx - 2, ty - 2, TILE_WIDTH + 4, TILE_HEIGHT + 16);
                drawWallpaperPreview(g, tx, ty, TILE_WIDTH, TILE_HEIGHT, wallpaper.id().toString());
                // Selected wins over hover, drawing FOCUS instead of ACCENT.
                if (selected || hover) kit.outline(g, tx - 2, ty - 2, TILE_WIDTH + 4, TILE_HEIGHT + 4, selected ? Ui.FOCUS : Ui.ACCENT);
                String title = Component.translatable(wallpaper.titleKey()).getString();
                g.drawString(font, screen.trimToWidth(title, TILE_WIDTH), tx, ty + TILE_HEIGHT + 4, selected ? Ui.ACCENT : Ui.TEXT, false);
                // The click only sends the request; selected stays false until session.wallpaperId
                // changes.
                kit.hit(tx - 2, ty - 2, TILE_WIDTH + 4, TILE_HEIGHT + 16,
                        () -> AntOSUiSounds.action(() -> ComputerNetworking.selectWallpaper(wallpaper.id())));
            }
        } finally {
            g.disableScissor();
        }
        kit.unclip();
        kit.scrollbar(g, x + width - 5, top, viewport, viewport, content, scroll, maximumScroll, value -> scroll = value);
    }

    @Override
    boolean click(ComputerScreen.Window window, double mouseX, double mouseY, int button, int x, int y, int width, int height) {
        // Always returns true, so a click outside any tile is still consumed.
        kit.click(mouseX, mouseY, button);
        return true;
    }

    @Override
    void drag(double mouseX, double mouseY) {
        kit.drag(mouseY);
    }

    @Override
    void release(double mouseX, double mouseY) {
        kit.release();
    }

    @Override
    boolean scroll(ComputerScreen.Window window, double mouseX, double mouseY, double amount) {
        // Each wheel event moves 24 pixels whatever its size; a positive amount such as 0.5 gives
        // signum 1 and scrolls up by 24.
        scroll = Math.max(0, Math.min(maximumScroll, scroll - (int) Math.signum(amount) * 24));
        return true;
    }

    private static String tr(String key) {
        return Component.translatable("computer.antos.wallpapers." + key).getString();
    }
}
