/*
 * Places desktop icons row-major in a four-column grid and hit-tests them in unscaled local space.
 */
package com.eltelio.antos.content.client.screen;

record DesktopIconLayout(int x, int y, float scale) {
    /**
     * Normal scale uses fixed absolute spacing while fullscreen
     * desktops distribute icons across the extra canvas.
     */
    static DesktopIconLayout at(int width, int height, int ordinal, boolean scaleToCanvas) {
        if (!scaleToCanvas) {
            // Ordinal 5 is column 1, row 1, which gives (132, 126).
            return new DesktopIconLayout(28 + ordinal % 4 * 104, 48 + ordinal / 4 * 78, 1f);
        }
        float cellWidth = (width - 24f) / 4f;
        float cellHeight = (height - 44f) / 3f;
        // Scales by the smaller ratio to the base 104×78 cell, never below 1, assuming three rows
        // fit.
        float scale = Math.max(1f, Math.min(cellWidth / 104f, cellHeight / 78f));
        // Centres a 68×45 box, using half sizes 34 and 22.5, within the cell.
        int x = Math.round(12f + (ordinal % 4 + .5f) * cellWidth - 34f * scale);
        int y = Math.round(36f + (ordinal / 4 + .5f) * cellHeight - 22.5f * scale);
        return new DesktopIconLayout(x, y, scale);
    }

    /** Hit testing in the icon's unscaled local space. */
    boolean contains(double mouseX, double mouseY) {
        double localX = (mouseX - x) / scale;
        double localY = (mouseY - y) / scale;
        return localX >= -8.0 && localX < 76.0 && localY >= -8.0 && localY < 53.0;
    }
}
