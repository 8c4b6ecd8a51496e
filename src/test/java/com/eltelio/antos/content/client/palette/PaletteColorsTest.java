/*
 * Tests PaletteColors' strict share codes, its lenient stored lists and its contrast ratio.
 * parseShareCode accepts only eight hex colours, with an optional case-insensitive "antos:"
 * prefix, and returns null otherwise. parse falls back to the graphite colour for each slot it
 * cannot read.
 */
package com.eltelio.antos.content.client.palette;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PaletteColorsTest {
    private static final String CODE = "antos:101010,202020,303030,FFFFFF,AABBCC,00FF00,123456,FF0000";

    @Test
    void shareCodesAreStrict() {
        int[] colors = PaletteColors.parseShareCode(CODE);
        // Parsed colours gain full alpha, so AABBCC becomes 0xFFAABBCC.
        assertEquals(0xFFAABBCC, colors[PaletteColors.MUTED]);
        assertEquals(CODE, PaletteColors.shareCode(colors));
        // Surrounding spaces are trimmed, and "#abc" expands to AABBCC.
        assertArrayEquals(colors, PaletteColors.parseShareCode("  ANTOS:" + CODE.substring(6).replace("AABBCC", "#abc") + " "));
        assertArrayEquals(colors, PaletteColors.parseShareCode(CODE.substring(6)));
        // Nine colours, a non-hex digit or seven colours each make the code invalid.
        assertNull(PaletteColors.parseShareCode(CODE + ",000000"));
        assertNull(PaletteColors.parseShareCode(CODE.replace("123456", "12345G")));
        assertNull(PaletteColors.parseShareCode(CODE.replace(",FF0000", "")));
        assertNull(PaletteColors.parseShareCode(null));
    }

    @Test
    void storedListIsLenient() {
        int[] graphite = PaletteColors.graphite();
        // "zz" is unreadable and later slots are missing, so those slots keep graphite's colours.
        int[] parsed = PaletteColors.parse("zz,#abc");
        assertEquals(graphite[0], parsed[0]);
        assertEquals(0xFFAABBCC, parsed[1]);
        assertEquals(graphite[2], parsed[2]);
        assertArrayEquals(graphite, PaletteColors.parse(" "));
        graphite[0] = 0;
        // graphite gives a new array on each call, so editing one copy does not change the next.
        assertNotEquals(0, PaletteColors.graphite()[0]);
        // hex drops the alpha byte.
        assertEquals("123456", PaletteColors.hex(0x80123456));
    }

    @Test
    void contrastRatio() {
        assertEquals(21.0, PaletteColors.contrast(0xFFFFFFFF, 0xFF000000), 1e-9);
        assertEquals(1.0, PaletteColors.contrast(0xFF65FF65, 0xFF65FF65), 1e-9);
        // The ratio is the same in either order.
        assertEquals(PaletteColors.contrast(0xFF000000, 0xFF777777), PaletteColors.contrast(0xFF777777, 0xFF000000), 1e-9);
    }
}
