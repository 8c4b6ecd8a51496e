/*
 * Holds one AntPaint drawing: 32 by 24 pixels, each set or clear. Pixel i is at x = i % 32,
 * y = i / 32. pack stores pixel i in byte i / 8, bit i % 8 (lowest bit first), 96 bytes in all,
 * and unpack reads that form back. Coordinates off the canvas read as clear and are not written.
 */
package com.eltelio.antos.content.computer.paint;

import java.util.Arrays;

public final class AntPaintCanvas {
    private static final int WIDTH = 32;
    private static final int HEIGHT = 24;
    private static final int PACKED = WIDTH * HEIGHT / 8;

    private final boolean[] pixels = new boolean[WIDTH * HEIGHT];

    public boolean get(int x, int y) {
        return inside(x, y) && pixels[y * WIDTH + x];
    }

    public void set(int x, int y, boolean value) {
        if (inside(x, y)) {
            pixels[y * WIDTH + x] = value;
        }
    }

    public void clear() {
        Arrays.fill(pixels, false);
    }

    /**
     * Sets the 4-connected area around (x, y) that shares that pixel's value. Filling with the
     * value the pixel already has changes nothing.
     */
    public void floodFill(int x, int y, boolean value) {
        if (!inside(x, y) || get(x, y) == value) {
            return;
        }
        boolean target = !value;
        int[] stack = new int[pixels.length];
        int size = 0;
        pixels[y * WIDTH + x] = value;
        stack[size++] = y * WIDTH + x;
        while (size > 0) {
            int index = stack[--size];
            int px = index % WIDTH;
            int py = index / WIDTH;
            int[][] around = {{px - 1, py}, {px + 1, py}, {px, py - 1}, {px, py + 1}};
            for (int[] next : around) {
                if (inside(next[0], next[1]) && pixels[next[1] * WIDTH + next[0]] == target) {
                    pixels[next[1] * WIDTH + next[0]] = value;
                    stack[size++] = next[1] * WIDTH + next[0];
                }
            }
        }
    }

    public AntPaintCanvas copy() {
        AntPaintCanvas copy = new AntPaintCanvas();
        System.arraycopy(pixels, 0, copy.pixels, 0, pixels.length);
        return copy;
    }

    public boolean[] copyPixels() {
        return pixels.clone();
    }

    public byte[] pack() {
        byte[] packed = new byte[PACKED];
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i]) {
                packed[i / 8] |= (byte) (1 << (i % 8));
            }
        }
        return packed;
    }

    public static AntPaintCanvas unpack(byte[] packed) {
        if (packed == null || packed.length != PACKED) {
            throw new IllegalArgumentException("A packed canvas needs " + PACKED + " bytes");
        }
        AntPaintCanvas canvas = new AntPaintCanvas();
        for (int i = 0; i < canvas.pixels.length; i++) {
            canvas.pixels[i] = (packed[i / 8] & (1 << (i % 8))) != 0;
        }
        return canvas;
    }

    private static boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < WIDTH && y < HEIGHT;
    }
}
