/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An ARGB pixel buffer. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean zeroed) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Bad image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        // The zeroed flag is ignored and pixels always start as zero, unlike Minecraft, which
        // leaves the memory uncleared when the flag is false.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage source = ImageIO.read(input);
        if (source == null) throw new IOException("Unreadable image");
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        source.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels()[index(x, y)] = argb;
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return y * width + x;
    }
}
