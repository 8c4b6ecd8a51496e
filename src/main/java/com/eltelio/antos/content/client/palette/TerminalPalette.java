/*
 * Adjusts drawn terminal colors for the brightness setting and the active theme. roleOf sorts a
 * source color into a role by its exact RGB value, ignoring alpha. remap reads the brightness
 * setting on every call and then does one of three things: dims by role before theming, softens
 * primary text after theming, or only themes. The swatch helpers index fixed color lists with
 * wraparound.
 */
package com.eltelio.antos.content.client.palette;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.ComputerTheme;

public final class TerminalPalette {
    private static final int DIM_LIFT = 0xFF1A221A;
    private static final int DIM_BACKGROUND = 0xFF0D130D;
    private static final int SOFT_TARGET = 0xFFC9D0CB;
    private static final int[] RAINBOW_SWATCH = {0xFFFF2FCC, 0xFFFFA020, 0xFFFFFF30, 0xFF30E050, 0xFF3080FF, 0xFFA050FF};
    private static final int[] THEME_SWATCH = {0xFF030603, 0xFF65FF65, 0xFFA0D8A0, 0xFF3E9E3E};

    private TerminalPalette() {
    }

    private enum Role {
        SURFACE,
        MUTED_TEXT,
        DISABLED_TEXT,
        PRIMARY_TEXT,
        STATUS,
        CONTENT
    }

    private static Role roleOf(int color) {
        // Only exact matches count. Any color not listed, including near misses, is CONTENT, which
        // dim leaves unchanged.
        return switch (color & 0xFFFFFF) {
            case 0x000000, 0x000603, 0x030603, 0x071007, 0x080D08, 0x0A2118, 0x0B180B,
                    0x102010, 0x102A10, 0x143014, 0x172717, 0x173817, 0x173C2C, 0x183318,
                    0x183B2D, 0x1A2A1A, 0x1D3D1D, 0x1E481E, 0x1F4A1F, 0x203B18, 0x204820,
                    0x26351D, 0x2A5E2A, 0x2A6A2A, 0x315E43, 0x356035 -> Role.SURFACE;
            case 0x315531, 0x476047, 0x587458, 0x638063 -> Role.DISABLED_TEXT;
            case 0x3E9E3E, 0x6E926E, 0x7EA77E, 0x87B787 -> Role.MUTED_TEXT;
            case 0x65FF65, 0xA0D8A0, 0xB0F0B0, 0xB8FFB8, 0xFFFFFF -> Role.PRIMARY_TEXT;
            case 0xFF5555, 0xFF7777 -> Role.STATUS;
            default -> Role.CONTENT;
        };
    }

    public static int remap(int source, ComputerTheme theme) {
        String brightness = AntOSSettings.displayBrightness();
        Role role = roleOf(source);
        // Dimming works on the source color, so the theme is applied to the dimmed value.
        if (brightness.equals("dim")) {
            return theme.apply(dim(source, role));
        }
        int themed = theme.apply(source);
        // Soft mode only changes PRIMARY_TEXT; every other role returns the plain themed color.
        if (brightness.equals("soft") && role == Role.PRIMARY_TEXT) {
            return Ui.mix(themed, SOFT_TARGET, 0.42F);
        }
        return themed;
    }

    public static int themeSwatch(ComputerTheme theme, int slot) {
        // floorMod also wraps negative slots, so slot -1 selects the last of the four entries.
        return theme.apply(THEME_SWATCH[Math.floorMod(slot, THEME_SWATCH.length)]);
    }

    public static int rainbowSwatch(int index) {
        return RAINBOW_SWATCH[Math.floorMod(index, RAINBOW_SWATCH.length)];
    }

    public static int rainbowSwatchCount() {
        return RAINBOW_SWATCH.length;
    }

    /**
     * Each role is blended through Ui.mix with a fixed dark color at its own factor. SURFACE uses
     * DIM_LIFT, while text and status use DIM_BACKGROUND.
     */
    private static int dim(int source, Role role) {
        return switch (role) {
            case SURFACE -> Ui.mix(source, DIM_LIFT, 0.45F);
            case MUTED_TEXT -> Ui.mix(source, DIM_BACKGROUND, 0.08F);
            case PRIMARY_TEXT -> Ui.mix(source, DIM_BACKGROUND, 0.3F);
            case STATUS -> Ui.mix(source, DIM_BACKGROUND, 0.20F);
            default -> source;
        };
    }
}
