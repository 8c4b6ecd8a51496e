/*
 * Builds and caches a recolored copy of a wallpaper texture. recolored loads the source image
 * through the resource manager, maps every pixel through Ui.wallpaperPixel into a new image and
 * registers that image as a dynamic texture. It stores the id together with Ui.wallpaperSignature,
 * so the work repeats only when the signature changes.
 */
package com.eltelio.antos.content.client.palette;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public final class WallpaperRecolor {
    private static final Map<Identifier, Entry> CACHE = new HashMap<>();
    /**
     * Increments only when a source is seen for the first time, which gives each source its own
     * texture id.
     */
    private static int nextId;

    private WallpaperRecolor() {
    }

    public static Identifier recolored(Identifier source) {
        long signature = Ui.wallpaperSignature();
        Entry entry = CACHE.get(source);
        if (entry != null && entry.signature() == signature) {
            return entry.id();
        }

        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(source);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream stream = resource.get().open(); NativeImage image = NativeImage.read(stream)) {
            NativeImage output = new NativeImage(image.getWidth(), image.getHeight(), false);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    output.setPixel(x, y, Ui.wallpaperPixel(image.getPixel(x, y)));
                }
            }
            // A stale entry reuses its id, so registering replaces the old texture instead of
            // adding another one.
            Identifier id = entry != null ? entry.id()
                    : Identifier.fromNamespaceAndPath("antos", "wallpaper_recolor/" + (nextId++));
            Minecraft.getInstance().getTextureManager()
                    .register(id, new DynamicTexture(() -> "antos_wallpaper", output));
            CACHE.put(source, new Entry(signature, id));
            return id;
        } catch (Exception exception) {
            return null;
        }
    }

    private static int swap(int color) {
        return (color & 0xFF00FF00)
                | ((color & 0x00FF0000) >> 16)
                | ((color & 0x000000FF) << 16);
    }

    private record Entry(long signature, Identifier id) {
    }
}
