/*
 * Picks the desktop canvas size and drawing scale for a given screen size and zoom.
 */
package com.eltelio.antos.content.client.screen;

record DesktopViewport(int width, int height, float scale) {
    static final int MINIMUM_WIDTH = 440;
    static final int MINIMUM_HEIGHT = 286;

    /**
     * Constrain the scale by both width and height, and grow the canvas
     * to fill the screen in fullscreen mode.
     */
    static DesktopViewport fit(int screenWidth, int screenHeight, float zoom, boolean fillScreen) {
        int margin = fillScreen ? 0 : 24;
        // Largest scale at which the minimum canvas still fits, never below 0.1. Example: an
        // 880×572 screen with a margin gives min(856/440, 548/286) ≈ 1.916.
        float maximumFit = Math.max(.1f, Math.min((screenWidth - margin) / (float) MINIMUM_WIDTH, (screenHeight - margin) / (float) MINIMUM_HEIGHT));
        float effective = Math.min(zoom, maximumFit);
        // In fullscreen the canvas grows to fill the screen. Example: 1920×1080 at scale 2 gives
        // 960×540.
        int width = fillScreen ? Math.max(MINIMUM_WIDTH, (int) Math.ceil(screenWidth / effective)) : MINIMUM_WIDTH;
        int height = fillScreen ? Math.max(MINIMUM_HEIGHT, (int) Math.ceil(screenHeight / effective)) : MINIMUM_HEIGHT;
        return new DesktopViewport(width, height, effective);
    }
}
