/*
 * Recolours UI colours to the palette chosen in settings. active() reads the preference once and
 * caches it, and select() updates both the cache and the stored preference. apply() moves
 * green-dominant, red-equals-blue pixels toward the theme tint. RAINBOW's tint cycles through
 * colours over time.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.config.AntOSSettings;

import java.util.Locale;

/** Client-side display palette. */
public enum ComputerTheme {
    /**
     * GREEN is the identity in apply() and the fallback for unknown ids.
     */
    GREEN(0.0F, 1.0F, 0.0F),
    AMBER(1.0F, 0.69F, 0.0F),
    BLUE(0.25F, 0.72F, 1.0F),
    WHITE(0.82F, 0.82F, 0.82F),
    LAVENDER(0.58F, 0.32F, 1.0F),
    /**
     * The rainbow branch of tint() returns first, so these stored components are never returned.
     */
    RAINBOW(0.0F, 1.0F, 0.0F, true);

    private static ComputerTheme cached;
    private final float red;
    private final float green;
    private final float blue;
    private final boolean rainbow;

    ComputerTheme(float red, float green, float blue) { this(red, green, blue, false); }
    ComputerTheme(float red, float green, float blue, boolean rainbow) {
        this.red = red; this.green = green; this.blue = blue; this.rainbow = rainbow;
    }

    public String id() { return name().toLowerCase(Locale.ROOT); }
    public static ComputerTheme active() {
        // After the first read, later preference changes are seen only through select().
        if (cached == null) cached = byId(AntOSSettings.preferences().theme);
        return cached;
    }
    public static void select(ComputerTheme theme) {
        cached = theme;
        AntOSSettings.updatePreferences(preferences -> preferences.theme = theme.id());
    }

    public static ComputerTheme byId(String id) {
        // Matches the lowercase constant name exactly. Null or unknown ids fall to GREEN.
        for (ComputerTheme theme : values()) if (theme.id().equals(id)) return theme;
        return GREEN;
    }

    /** Preserves the source alpha and only recolours mostly-green pixels. */
    public int apply(int color) {
        if (this == GREEN) return color;
        int alpha = color >>> 24;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Example for 0xFF65FF65: r=b=101 and g=255, so it passes. base=101 and chroma=154. Under
        // AMBER this gives r=255, g=101+106=207, b=101, which is 0xFFFFCF65. A grey pixel has
        // chroma 0 and stays as it is.
        if (Math.abs(r - b) > 12 || g < Math.max(r, b)) return color;
        int base = (r + b) / 2;
        int chroma = g - base;
        float[] tint = tint();
        int nr = clamp(base + Math.round(chroma * tint[0]));
        int ng = clamp(base + Math.round(chroma * tint[1]));
        int nb = clamp(base + Math.round(chroma * tint[2]));
        return (alpha << 24) | (nr << 16) | (ng << 8) | nb;
    }

    public float[] tint() {
        if (rainbow) {
            // Six-second cycle, one second per segment: hue runs over [0,6).
            float hue = Math.floorMod(System.nanoTime(), 6_000_000_000L) / 1_000_000_000.0F;
            // float rounding can yield exactly 6.0, which would index past the last colour pair
            int segment = Math.min((int) hue, 5);
            float fraction = hue - segment;
            // Seven stops with red repeated at the end, so segment 5 fades back to the start with
            // no jump.
            float[][] colors = {{1,0,0}, {1,.45F,0}, {1,1,0}, {0,1,0}, {0,.45F,1}, {.55F,0,1}, {1,0,0}};
            return new float[]{
                    colors[segment][0] + (colors[segment + 1][0] - colors[segment][0]) * fraction,
                    colors[segment][1] + (colors[segment + 1][1] - colors[segment][1]) * fraction,
                    colors[segment][2] + (colors[segment + 1][2] - colors[segment][2]) * fraction
            };
        }
        return new float[]{red, green, blue};
    }

    /** Themed accent colour as RGB floats. */
    public float[] accent() {
        // Runs the reference green through apply(). Under GREEN this gives (101/255, 1, 101/255).
        int color = apply(0xFF65FF65);
        return new float[]{((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F};
    }

    private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }
}
