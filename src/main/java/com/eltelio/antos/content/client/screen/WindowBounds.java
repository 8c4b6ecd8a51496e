/*
 * Hit-tests a window rectangle against the pointer: the whole frame, the title strip, or the
 * content area below it. topmost picks the front-most window containing a point.
 */
package com.eltelio.antos.content.client.screen;

import java.util.List;
import java.util.function.Function;

/** The clickable rectangle of a framed window. */
record WindowBounds(int x, int y, int width, int height) {
    /**
     * Border width outside the rectangle that contains still counts as part of the window.
     */
    static final int FRAME = 2;

    /**
     * Scans from the end of the list, so later entries count as being on top; windows with null
     * bounds are skipped. Returns null when nothing is hit.
     */
    static <T> T topmost(final List<T> windows, final Function<T, WindowBounds> visibleBounds,
                         final double x, final double y) {
        for (int index = windows.size() - 1; index >= 0; index--) {
            final T window = windows.get(index);
            final WindowBounds bounds = visibleBounds.apply(window);
            if (bounds != null && bounds.contains(x, y)) return window;
        }
        return null;
    }

    /**
     * Includes the frame: with x 10 and width 100, mouseX from 8 up to but not including 112 hits.
     */
    boolean contains(final double mouseX, final double mouseY) {
        return inside(this.x - FRAME, this.y - FRAME,
                this.width + FRAME * 2, this.height + FRAME * 2, mouseX, mouseY);
    }

    /** Whether the point lies on the title strip. */
    boolean title(final double mouseX, final double mouseY, final int titleHeight) {
        return inside(this.x, this.y, this.width, titleHeight, mouseX, mouseY);
    }

    /**
     * Content is everything below the title strip, without the frame.
     */
    boolean content(final double mouseX, final double mouseY, final int titleHeight) {
        return inside(this.x, this.y + titleHeight, this.width,
                this.height - titleHeight, mouseX, mouseY);
    }

    private static boolean inside(final int x, final int y, final int width, final int height,
                                  final double mouseX, final double mouseY) {
        // Half-open on both axes, so touching rectangles never both claim an edge point.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
