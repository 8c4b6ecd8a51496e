/*
 * Lays out archive items in content coordinates that start at 0: folders first, then entries. Each
 * non-empty section begins with a 14-pixel heading band, followed by a grid in gallery mode or a
 * single column. Cell indices run continuously across both sections, so folders take the lowest
 * indices. reveal() and move() work on this cell list to keep a selection visible and to move it
 * by arrow keys.
 */
package com.eltelio.antos.content.client.screen;

import java.util.ArrayList;
import java.util.List;

record ArchiveLayout(int width, int height, int columns, int contentHeight, List<Cell> cells, List<Section> sections) {
    static final int BODY_TOP = 42;
    static final int FOOTER = 14;
    static final int ROW = 32;
    static final int TILE = 72;
    static final int HEADING = 14;

    record Section(boolean folders, int y) {}

    record Cell(int index, int x, int y, int width, int height) {}

    static ArchiveLayout create(int width, int height, boolean gallery, int folderCount, int entryCount) {
        width = Math.max(100, width);
        height = Math.max(57, height);
        // In gallery mode, one column per 100 pixels after an 8-pixel margin. Example: width 420
        // gives 4 columns, each 103 wide.
        int columns = gallery ? Math.max(1, (width - 8) / 100) : 1;
        int cellHeight = gallery ? TILE : ROW;
        int cellWidth = (width - 8) / columns;
        List<Cell> cells = new ArrayList<>();
        List<Section> sections = new ArrayList<>();
        int y = 0;
        int index = 0;
        for (int section = 0; section < 2; section++) {
            boolean folders = section == 0;
            int count = Math.max(0, folders ? folderCount : entryCount);
            if (count == 0) continue;
            sections.add(new Section(folders, y));
            y += HEADING; // Full-width archive section separator.
            for (int i = 0; i < count; i++) {
                // Places cells row-major within the section, below its heading.
                cells.add(new Cell(index + i, i % columns * cellWidth, y + i / columns * cellHeight, cellWidth, cellHeight));
            }
            index += count;
            // Ceiling division of rows: 5 items in 4 columns take 2 rows.
            y += (count + columns - 1) / columns * cellHeight;
        }
        return new ArchiveLayout(width, height, columns, y, List.copyOf(cells), List.copyOf(sections));
    }

    int viewportHeight() { return height - BODY_TOP - FOOTER; }
    int maximumScroll() { return Math.max(0, contentHeight - viewportHeight()); }

    /**
     * An out-of-range selection only clamps the scroll. Otherwise the view scrolls just far enough
     * to show the whole cell.
     */
    int reveal(int selected, int scroll) {
        if (selected < 0 || selected >= cells.size()) return Math.max(0, Math.min(maximumScroll(), scroll));
        Cell cell = cells.get(selected);
        int top = scroll;
        int bottom = scroll + viewportHeight();
        if (cell.y() < top) scroll = cell.y();
        if (cell.y() + cell.height() > bottom) scroll = cell.y() + cell.height() - viewportHeight();
        return Math.max(0, Math.min(maximumScroll(), scroll));
    }

    int move(int index, int dx, int dy) {
        // Returns -1 when there are no cells, and 0 when the current index is invalid.
        if (cells.isEmpty()) return -1;
        if (index < 0 || index >= cells.size()) return 0;
        Cell from = cells.get(index);
        Cell best = null;
        long score = Long.MAX_VALUE;
        for (Cell candidate : cells) {
            int sx = candidate.x() - from.x();
            int sy = candidate.y() - from.y();
            boolean gridMove = dy != 0;
            // A vertical move keeps only cells strictly in the dy direction. A horizontal move
            // keeps only cells on the same y that lie strictly in the dx direction.
            if (gridMove ? sy * dy <= 0 : sy != 0 || sx * dx <= 0) continue;
            // Vertically, row distance dominates and x distance breaks ties, so the move goes to
            // the closest cell in the nearest row.
            long value = gridMove ? Math.abs(sy) * 10_000L + Math.abs(sx) : Math.abs(sx);
            if (value < score) { score = value; best = candidate; }
        }
        // Keeps the selection when no cell lies in that direction.
        return best == null ? index : best.index();
    }
}
