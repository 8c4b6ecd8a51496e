/*
 * Checks the layout math behind the computer screen: window hit testing and stacking, desktop icon
 * placement and scaling, and the archive grid's sections, scrolling and arrow-key movement. Each
 * case builds a layout from fixed numbers and compares exact results, so changing any spacing
 * constant shows up here.
 */
package com.eltelio.antos.content.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ScreenLayoutTest {
    @Test
    void windowHitTesting() {
        WindowBounds bounds = new WindowBounds(10, 20, 100, 50);
        // The hit area reaches 2 past each edge: a 100 by 50 window at (10, 20) answers from x 8
        // to under 112 and from y 18 to under 72.
        assertTrue(bounds.contains(8, 18) && bounds.contains(111.9, 71.9));
        assertFalse(bounds.contains(112, 40) || bounds.contains(7.9, 40));
        assertTrue(bounds.title(10, 20, 12) && !bounds.title(10, 32, 12));
        // Content starts below the 12-high title band and stops at the bottom edge, y 70, without
        // the 2-pixel margin that contains allows.
        assertTrue(bounds.content(10, 32, 12) && !bounds.content(10, 70, 12));
        List<WindowBounds> windows = Arrays.asList(bounds, new WindowBounds(50, 20, 100, 50), null);
        // Both windows cover (60, 30) and the later list entry wins; the null entry does not stop
        // the search.
        assertSame(windows.get(1), WindowBounds.topmost(windows, w -> w, 60, 30));
        assertSame(bounds, WindowBounds.topmost(windows, w -> w, 20, 30));
        assertNull(WindowBounds.topmost(windows, w -> w, 500, 30));
    }

    @Test
    void desktopIcons() {
        assertEquals(new DesktopIconLayout(132, 126, 1f), DesktopIconLayout.at(0, 0, 5, false));
        assertEquals(1f, DesktopIconLayout.at(100, 100, 0, true).scale());
        assertEquals(2f, DesktopIconLayout.at(24 + 4 * 208, 44 + 3 * 156, 0, true).scale());
        DesktopIconLayout icon = DesktopIconLayout.at(0, 0, 0, false);
        // The first icon's hit box spans x 20 to under 104 and y 40 to under 101.
        assertTrue(icon.contains(20, 40) && icon.contains(103.9, 100.9));
        assertFalse(icon.contains(104, 60) || icon.contains(60, 101));
    }

    @Test
    void archiveSectionsScrollingAndArrowKeys() {
        ArchiveLayout layout = ArchiveLayout.create(420, 200, true, 5, 3);
        assertEquals(4, layout.columns());
        assertEquals(List.of(new ArchiveLayout.Section(true, 0), new ArchiveLayout.Section(false, 158)), layout.sections());
        assertEquals(new ArchiveLayout.Cell(5, 0, 172, 103, 72), layout.cells().get(5));
        assertEquals(244, layout.contentHeight());
        assertEquals(100, layout.reveal(7, 0));
        assertEquals(14, layout.reveal(0, 100));
        assertEquals(100, layout.reveal(-1, 500));
        // Down from 0 moves one row of four columns; from 3, with no cell directly below, it
        // settles on 4. Right from 4 stays at 4, index 9 falls back to 0, and a layout with no
        // cells answers -1.
        assertEquals(4, layout.move(0, 0, 1));
        assertEquals(4, layout.move(3, 0, 1));
        assertEquals(1, layout.move(0, 1, 0));
        assertEquals(4, layout.move(4, 1, 0));
        assertEquals(0, layout.move(9, 1, 0));
        assertEquals(-1, ArchiveLayout.create(420, 200, false, 0, 0).move(0, 0, 1));
        ArchiveLayout list = ArchiveLayout.create(50, 10, false, 0, 2);
        assertEquals(List.of(new ArchiveLayout.Cell(0, 0, 14, 92, 32), new ArchiveLayout.Cell(1, 0, 46, 92, 32)), list.cells());
    }
}
