/*
 * Holds the client's shared colour fields and recolours them whenever the display look or theme
 * changes. refresh() reads the saved preferences and then either remaps each fixed terminal colour
 * through the theme (applyTerminal) or derives every field from a small array of base colours
 * (applyDerived). Drawing code reads the public fields directly. The pixel helpers (icon,
 * fromTerminal, proceduralWallpaper, wallpaperPixel) read the same fields plus the private mode
 * flags, so they only reflect a look after refresh() has run.
 */
package com.eltelio.antos.content.client.palette;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.ComputerTheme;

/**
 * Resolves live UI colours from the selected look. The terminal look remaps
 * fixed terminal colours through the active theme; every other look derives
 * its colours from a set of base colours, either graphite or the user's
 * {@code custom} ones.
 */
public final class Ui {
    private Ui() {}
    /**
     * Fixed world and scene colours; neither refresh() nor preview() ever reassigns them, so they
     * look the same in every look.
     */
    public static final int WORLD_WATER_TINT = 0xFF3F76E4;
    public static final int WORLD_NEUTRAL_TINT = 0xFFFFFFFF;
    public static final int DISPLAY_DARK = 0xFF30303A;
    public static final int DISPLAY_WATER = 0xFF3A8EE0;
    public static final int DISPLAY_RAIN = 0xFF4A90E2;
    public static final int DISPLAY_GRASS = 0xFF4E8A3A;
    public static final int DISPLAY_LEAF = 0xFF4E9A3A;
    public static final int DISPLAY_DATA = 0xFF6AD0FF;
    public static final int DISPLAY_DIRT = 0xFF6B4F35;
    public static final int DISPLAY_SKY = 0xFF7EC8F2;
    public static final int DISPLAY_MOON_RIM = 0xFF8A8A9A;
    public static final int DISPLAY_SMOKE = 0xFF9A9A9A;
    public static final int DISPLAY_PORTAL = 0xFF9B5CF0;
    public static final int DISPLAY_MOON_SHADE = 0xFFB0B0C0;
    public static final int DISPLAY_ALTAR = 0xFFB46CF0;
    public static final int DISPLAY_PIPE = 0xFFB8C0C8;
    public static final int DISPLAY_ITEM_LINE = 0xFFD09050;
    public static final int DISPLAY_REDSTONE = 0xFFE03A3A;
    public static final int DISPLAY_FIRE = 0xFFE8742A;
    public static final int DISPLAY_MOON = 0xFFE8E8F0;
    public static final int DISPLAY_SUN = 0xFFF2C14E;
    public static final int DISPLAY_BEAM = 0xFFFF3B30;
    public static final int DISPLAY_SPARK = 0xFFFFE07A;

    // Mutable so refresh() can recolour them for the active look.
    public static int ACCENT = 0xFF65FF65;
    /**
     * Each mutable field starts at the terminal green value that applyTerminal remaps and that
     * fromTerminal uses as its switch key. All three lists must stay in step when a token is added
     * or renamed.
     */
    public static int BORDER_STRONG = 0xFF3E9E3E;
    public static int TEXT_STRONG = 0xFFB0F0B0;
    public static int TEXT = 0xFFA0D8A0;
    public static int FOCUS = 0xFFB8FFB8;
    public static int SURFACE = 0xFF102010;
    public static int BORDER = 0xFF102010;
    public static int BACKGROUND = 0xFF030603;
    public static int DESKTOP = 0xFF030603;
    public static int TITLE_BAR = 0xFF173817;
    public static int HOVER = 0xFF173817;
    public static int PANEL = 0xFF071007;
    public static int PANEL_ALT = 0xFF0B180B;
    public static int DEEP = 0xFF080D08;
    public static int LINE = 0xFF315531;
    public static int TEXT_MUTED = 0xFF6E926E;
    public static int TEXT_PLACEHOLDER = 0xFF7EA77E;
    public static int TEXT_SOFT = 0xFF87B787;
    public static int TEXT_DIM = 0xFF638063;
    public static int TEXT_DISABLED = 0xFF587458;
    public static int LOCKED = 0xFF476047;
    public static int BORDER_INACTIVE = 0xFF527952;
    public static int ERROR = 0xFFFF7777;
    public static int TEXT_BRIGHT = 0xFFFFFFFF;
    public static int SELECTION = 0xFF2A5E2A;
    public static int SELECTED_FILL = 0xFF204820;
    public static int TOGGLE_ON = 0xFF2A6A2A;
    public static int SHADOW = 0xFF000000;
    public static int REWARD_POPUP = 0xFF17351C;
    public static int GAME_FILL = 0xFF0A2118;
    public static int GAME_HOVER = 0xFF173C2C;
    public static int GAME_OUTLINE = 0xFF315E43;
    public static int BOARD_LIGHT = 0xFF2B5A2B;
    public static int SURFACE_DEEP = 0xFF143014;
    public static int BOARD_LAST_LIGHT = 0xFF3D753D;
    public static int BOARD_LAST_DARK = 0xFF244C24;
    public static int BOARD_SELECTED = 0xFF4F9A4F;
    public static int SURFACE_SUNKEN = 0xFF061206;
    public static int MINE_HIDDEN = 0xFF1C421C;
    public static int MINE_HIDDEN_LIGHT = 0xFF336A33;
    public static int MINE_HIDDEN_SHADE = 0xFF0E240E;
    public static int MINE_NUMBER_3 = 0xFF9CE89C;
    public static int MINE_NUMBER_4 = 0xFFE0FFE0;
    public static int MINE_NUMBER_5 = 0xFF7ACF7A;
    public static int MINE_NUMBER_7 = 0xFF4FB84F;
    public static int MINE_NUMBER_8 = 0xFFC8FFC8;
    public static int BRAND_MARK = 0xFF1F4A1F;
    public static int NOTICE_SUCCESS = 0xFF102A10;
    public static int NOTICE_ERROR = 0xFF2A1010;
    public static int LOCKED_ROW = 0xFF1E1010;
    public static int BADGE_IDLE = 0xFF1A2A1A;
    public static int MAIL_TINT_1 = 0xFF203B18;
    public static int MAIL_TINT_2 = 0xFF183B2D;
    public static int MAIL_TINT_3 = 0xFF26351D;
    public static int GRID_LINE = 0xFF356035;
    public static int DISK_SLOT = 0xFF172717;
    public static int FIND_MATCH = 0xFF1D3D1D;
    public static int FIND_CURRENT = 0xFF4C8A4C;
    public static int TASK_ICON_FILL = 0xFF183318;
    public static int TASK_HIGHLIGHT = 0xFF33AA55;
    public static int TEXT_INACTIVE = 0xFF507750;
    public static int CORRUPT = 0xFFFF3B3B;
    public static int CORRUPT_DIM = 0xFF9A1414;
    public static int CORRUPT_BACKGROUND = 0xFF080000;
    public static int GAME_CORRECT = 0xFF538D4E;
    public static int GAME_PRESENT = 0xFFB59F3B;
    public static int GAME_ABSENT = 0xFF3A403A;
    public static int ANSWER_TINT = 0xFF59FF59;
    /**
     * Cake colours are final and are never touched by either apply method.
     */
    public static final int CAKE_SPONGE_1 = 0xFFFFC982;
    public static final int CAKE_SPONGE_2 = 0xFFFFB88A;
    public static final int CAKE_SPONGE_3 = 0xFFFFD38A;
    public static final int CAKE_SPONGE_4 = 0xFFF7B47B;
    public static final int CAKE_SPONGE_5 = 0xFFFFCB9B;
    public static final int CAKE_ICING_1 = 0xFFFF7096;
    public static final int CAKE_ICING_2 = 0xFFB88BFF;
    public static final int CAKE_ICING_3 = 0xFF72D8E8;
    public static final int CAKE_ICING_4 = 0xFFFFA65C;
    public static final int CAKE_ICING_5 = 0xFFE96FC7;
    public static final int CAKE_GREEN_SPONGE = 0xFF58C878;
    public static final int CAKE_GREEN_ICING = 0xFF31A85A;
    public static final int CAKE_CRUST = 0xFF8F4A36;
    public static final int CAKE_SHADE = 0xFF9C573B;
    public static final int CAKE_CREAM = 0xFFFFF0E7;
    public static final int CAKE_BERRY = 0xFFB42958;
    /**
     * In derived looks this is reset to DISABLED_TINT; in the terminal look it is remapped through
     * the theme like the other tokens.
     */
    public static int ICON_DISABLED_TINT = 0xFF6B6B6B;
    /**
     * Private fixed inputs for applyDerived, used for white and black blending targets and for the
     * colours that must not follow the base palette.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    private static final int CORRUPT_RED = 0xFFFF3B3B;
    private static final int CORRUPT_DARK = 0xFF9A1414;
    private static final int CORRUPT_DEEP = 0xFF080000;
    private static final int WORDLE_GREEN = 0xFF538D4E;
    private static final int WORDLE_YELLOW = 0xFFB59F3B;
    private static final int WORDLE_GREY = 0xFF3A3A3C;
    private static final int DISABLED_TINT = 0xFF6B6B6B;

    /**
     * Mode flags that refresh() rewrites and that the pixel helpers read. Until the first
     * refresh() the look behaves as terminal with the GREEN theme.
     */
    private static boolean terminal = true;
    private static boolean custom;
    private static boolean matchWallpapers = true;
    private static ComputerTheme theme = ComputerTheme.GREEN;
    /**
     * Target colour for icon recolouring. It is captured at class init from ACCENT's starting
     * value and then set by every refresh().
     */
    private static int iconBase = ACCENT;

    /** Re-derives the active look from the saved preferences and theme. */
    public static void refresh() {
        // Preferences are re-read on each call, so refresh() must be called again after a setting
        // changes for the fields to update.
        AntOSSettings.Preferences prefs = AntOSSettings.preferences();
        theme = ComputerTheme.active();
        // If no look has been chosen yet, the terminal look is used whatever displayLook holds.
        String mode = prefs.lookChosen ? prefs.displayLook : "terminal";
        // Any mode other than "terminal" or "custom" falls through to the graphite base colours
        // below.
        terminal = mode.equals("terminal");
        custom = mode.equals("custom");
        matchWallpapers = prefs.wallpaperColors.equals("match");
        boolean neutralIcons = prefs.iconColor.equals("neutral");
        if (terminal) {
            // TEXT_MUTED and ACCENT are read only after applyTerminal has reassigned them, so
            // iconBase picks up the newly remapped values rather than the previous look's.
            applyTerminal();
            iconBase = neutralIcons ? TEXT_MUTED : ACCENT;
            return;
        }
        // Indices 0 to 4 are desktop, window, panel, text and muted, index 7 is the error colour,
        // and for custom looks 5 is the accent and 6 the icon colour. The array must therefore
        // hold at least eight entries.
        int[] bases = custom ? PaletteColors.parse(prefs.customColors) : PaletteColors.graphite();
        // Non-custom derived looks take their accent from the theme applied to the terminal green
        // accent, the same value themeAccent returns.
        int accent = custom ? bases[5] : theme.apply(0xFF65FF65);
        applyDerived(bases[0], bases[1], bases[2], bases[3], bases[4], accent, bases[7]);
        // Custom looks supply their own icon colour; others follow the icon
        // colour setting.
        iconBase = custom ? bases[6] : neutralIcons ? TEXT_MUTED : ACCENT;
    }

    /**
     * True only while the terminal look is active; derived looks, graphite and custom alike,
     * return false.
     */
    public static boolean terminal() {
        return terminal;
    }

    /**
     * Snapshot of the key colours one look would produce, built for option cards that show a look
     * before it is selected.
     */
    public record Preview(int desktop, int window, int titleBar, int border, int heading, int text, int muted, int accent, int hover, int line) {}

    /**
     * Resolves colours for one candidate look, then restores the live look
     * through {@link #refresh()}.
     */
    public static Preview preview(String mode) {
        // Any mode other than "terminal", including "custom", is previewed with the graphite base
        // colours and the theme accent.
        if (mode.equals("terminal")) {
            applyTerminal();
        } else {
            int[] bases = PaletteColors.graphite();
            applyDerived(bases[0], bases[1], bases[2], bases[3], bases[4], theme.apply(0xFF65FF65), bases[7]);
        }
        // The record is filled from the public fields while they briefly hold the candidate look.
        // It must be built before refresh() puts the live values back.
        Preview preview = new Preview(
                SURFACE, BACKGROUND, TITLE_BAR, BORDER_STRONG, TEXT_STRONG, TEXT, TEXT_MUTED,
                ACCENT, HOVER, LINE);
        // Restores every field and flag from the saved preferences, so the candidate look never
        // outlives this call.
        refresh();
        return preview;
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits; only the low eight bits of alpha are used.
     * Example: alpha(0xFF3F76E4, 0x80) gives 0x803F76E4.
     */
    public static int alpha(int color, int alpha) {
        return (alpha & 0xff) << 24 | color & 0x00FFFFFF;
    }

    /**
     * Linear blend per channel with rounding; the result keeps a's alpha and ignores b's. Every
     * caller in this class passes an amount from 0 to 1. Example: mix(0xFF000000, 0xFFFFFFFF,
     * 0.5f) gives 127.5, rounded to 128, so 0xFF808080.
     */
    public static int mix(int a, int b, float amount) {
        int red = Math.round(((a >> 16) & 0xff) * (1f - amount) + ((b >> 16) & 0xff) * amount);
        int green = Math.round(((a >> 8) & 0xff) * (1f - amount) + ((b >> 8) & 0xff) * amount);
        int blue = Math.round((a & 0xff) * (1f - amount) + (b & 0xff) * amount);
        return (a & 0xff000000) | (red << 16) | (green << 8) | blue;
    }

    /** Recolours an item-icon pixel for the active look, keeping alpha/shading. */
    public static int icon(int argb) {
        // Theme remap for the terminal accent; green-ramp fallback otherwise.
        if (terminal && iconBase == ACCENT) {
            // The icon colour is tested by value. In the terminal look with accent-coloured icons,
            // pixels follow the theme remap exactly as terminal UI colours do.
            return TerminalPalette.remap(argb, theme);
        }
        // Pixels that fail the greenish test, such as red 0xFF3B3B where red and blue differ by
        // 196, pass through unchanged.
        if (!greenish(argb)) {
            return argb;
        }
        // Covers derived looks and terminal neutral icons. There iconBase is TEXT_MUTED or the
        // custom icon colour, so green shading is rebuilt around that colour.
        return greenRamp(argb, iconBase);
    }

    /** Recolours one procedural-wallpaper pixel for the active look. */
    public static int proceduralWallpaper(int argb) {
        // In derived looks only the green channel is used as a level. Green 64 gives 0.5, halfway
        // from DEEP to HOVER, and green 128 or more clamps to HOVER.
        if (terminal) {
            return TerminalPalette.remap(argb, theme);
        }
        float level = Math.min(1f, ((argb >> 8) & 0xff) / 128f);
        // The source alpha is kept and the RGB comes from the blend.
        return (argb & 0xff000000) | (mix(DEEP, HOVER, level) & 0x00FFFFFF);
    }

    /** Luminance-maps one wallpaper pixel onto the active palette, keeping alpha. */
    public static int wallpaperPixel(int argb) {
        // The unsigned shift keeps alpha in 0 to 255 even when the packed int is negative.
        int alpha = argb >>> 24;
        // Luminance uses the Rec. 709 weights and is scaled to 0 to 1.
        float luma = (((argb >> 16) & 0xff) * 0.2126f
                + ((argb >> 8) & 0xff) * 0.7152f + (argb & 0xff) * 0.0722f) / 255f;
        // The midpoint colour sits 45% of the way from SURFACE to ACCENT. Dark pixels blend from
        // BACKGROUND to this midpoint and light pixels from it to TEXT_STRONG.
        int mid = mix(SURFACE, ACCENT, 0.45f);
        // The two halves each stretch to a full 0 to 1 blend. Luma 0.25 gives mix(BACKGROUND, mid,
        // 0.5), and pure white with luma 1 gives exactly TEXT_STRONG.
        int mapped = luma < 0.5f
                ? mix(BACKGROUND, mid, luma * 2f)
                : mix(mid, TEXT_STRONG, (luma - 0.5f) * 2f);
        return (alpha << 24) | (mapped & 0x00FFFFFF);
    }

    /** Whether wallpapers follow the active palette. */
    public static boolean matchWallpapers() {
        // Reads the flag set by refresh(); it is true only when the wallpaperColors preference
        // equals "match".
        return matchWallpapers;
    }

    /**
     * A value that changes when a cached wallpaper must re-map: the palette
     * signature plus a two-second cycle while the rainbow theme is active.
     */
    public static long wallpaperSignature() {
        // A 31-multiplier hash over the colours that wallpaperPixel and proceduralWallpaper depend
        // on. Different palettes can in principle collide.
        long signature = 31L * BACKGROUND + SURFACE;
        signature = 31L * signature + TEXT_STRONG;
        // Under the rainbow theme ACCENT is replaced by the current time in two-second steps, so a
        // cached wallpaper goes stale every two seconds even when the palette is unchanged.
        signature = 31L * signature + (theme == ComputerTheme.RAINBOW
                ? System.currentTimeMillis() / 2000L : ACCENT);
        return signature;
    }

    /** Splits a colour into red, green and blue fractions. */
    public static float[] tint(int color) {
        // Alpha is dropped. Example: 0xFF65FF65 gives about {0.396, 1.0, 0.396}.
        return new float[] {((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f};
    }

    /** The option-card preview tint. */
    public static float[] previewTint() {
        // The terminal look uses the theme's own tint; derived looks split the live ACCENT
        // instead.
        return terminal ? theme.tint() : tint(ACCENT);
    }

    /** Recolours a fixed terminal color for the active look (backgrounds, fills). */
    public static int fromTerminal(int argb) {
        // Known terminal colours map to their live token first; otherwise the
        // terminal look remaps through the theme and other looks use the
        // green-ramp fallback for greenish fills.
        int token = switch (argb & 0x00FFFFFF) {
            // Keys match RGB only, so any alpha on the input is accepted, and black resolves to
            // SHADOW. The result is never 0 here because the token carries its own alpha.
            case 0x000000 -> SHADOW;
            case 0x030603 -> BACKGROUND;
            case 0x061206 -> SURFACE_SUNKEN;
            case 0x071007 -> PANEL;
            case 0x080000 -> CORRUPT_BACKGROUND;
            case 0x080D08 -> DEEP;
            case 0x0A2118 -> GAME_FILL;
            case 0x0B180B -> PANEL_ALT;
            case 0x0E240E -> MINE_HIDDEN_SHADE;
            case 0x102010 -> SURFACE;
            case 0x102A10 -> NOTICE_SUCCESS;
            case 0x143014 -> SURFACE_DEEP;
            case 0x172717 -> DISK_SLOT;
            case 0x17351C -> REWARD_POPUP;
            case 0x173817 -> TITLE_BAR;
            case 0x173C2C -> GAME_HOVER;
            case 0x183318 -> TASK_ICON_FILL;
            case 0x183B2D -> MAIL_TINT_2;
            case 0x1A2A1A -> BADGE_IDLE;
            case 0x1C421C -> MINE_HIDDEN;
            case 0x1D3D1D -> FIND_MATCH;
            case 0x1E1010 -> LOCKED_ROW;
            case 0x1F4A1F -> BRAND_MARK;
            case 0x203B18 -> MAIL_TINT_1;
            case 0x204820 -> SELECTED_FILL;
            case 0x244C24 -> BOARD_LAST_DARK;
            case 0x26351D -> MAIL_TINT_3;
            case 0x2A1010 -> NOTICE_ERROR;
            case 0x2A5E2A -> SELECTION;
            case 0x2A6A2A -> TOGGLE_ON;
            case 0x2B5A2B -> BOARD_LIGHT;
            case 0x315531 -> LINE;
            case 0x315E43 -> GAME_OUTLINE;
            case 0x336A33 -> MINE_HIDDEN_LIGHT;
            case 0x33AA55 -> TASK_HIGHLIGHT;
            case 0x356035 -> GRID_LINE;
            case 0x3A403A -> GAME_ABSENT;
            case 0x3D753D -> BOARD_LAST_LIGHT;
            case 0x3E9E3E -> BORDER_STRONG;
            case 0x476047 -> LOCKED;
            case 0x4C8A4C -> FIND_CURRENT;
            case 0x4F9A4F -> BOARD_SELECTED;
            case 0x4FB84F -> MINE_NUMBER_7;
            case 0x507750 -> TEXT_INACTIVE;
            case 0x527952 -> BORDER_INACTIVE;
            case 0x538D4E -> GAME_CORRECT;
            case 0x587458 -> TEXT_DISABLED;
            case 0x59FF59 -> ANSWER_TINT;
            case 0x638063 -> TEXT_DIM;
            case 0x65FF65 -> ACCENT;
            case 0x6B6B6B -> ICON_DISABLED_TINT;
            case 0x6E926E -> TEXT_MUTED;
            case 0x7ACF7A -> MINE_NUMBER_5;
            case 0x7EA77E -> TEXT_PLACEHOLDER;
            case 0x87B787 -> TEXT_SOFT;
            case 0x9A1414 -> CORRUPT_DIM;
            case 0x9CE89C -> MINE_NUMBER_3;
            case 0xA0D8A0 -> TEXT;
            case 0xB0F0B0 -> TEXT_STRONG;
            case 0xB59F3B -> GAME_PRESENT;
            case 0xB8FFB8 -> FOCUS;
            case 0xC8FFC8 -> MINE_NUMBER_8;
            case 0xE0FFE0 -> MINE_NUMBER_4;
            case 0xFF3B3B -> CORRUPT;
            case 0xFF7777 -> ERROR;
            case 0xFFFFFF -> TEXT_BRIGHT;
            // Zero marks an unlisted colour and sends the input on to the fallbacks below.
            default -> 0;
        };
        if (token != 0) {
            // Keeps the caller's alpha and takes only the token's RGB. Example: 0x80102010 becomes
            // SURFACE's RGB at alpha 0x80.
            return argb & 0xFF000000 | token & 0x00FFFFFF;
        }
        if (terminal) {
            // Unlisted colours in the terminal look go through the same theme remap that
            // applyTerminal uses for the listed ones.
            return TerminalPalette.remap(argb, theme);
        }
        // In derived looks unlisted greenish fills are rebuilt around ACCENT, and every other
        // colour is returned unchanged.
        return greenish(argb) ? greenRamp(argb, ACCENT) : argb;
    }

    /** The accent colour the given theme yields. */
    public static int themeAccent(ComputerTheme t) {
        // Lets callers show any theme's accent without switching the active theme or touching the
        // fields.
        return t.apply(0xFF65FF65);
    }

    private static boolean greenish(int argb) {
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        // Red and blue must lie within 12 of each other, and green must be nonzero and at least as
        // high as both. Neutral greys therefore count: 0x6B6B6B has equal channels of 107 and
        // passes, while black fails.
        return Math.abs(r - b) <= 12 && g >= Math.max(r, b) && g > 0;
    }

    /**
     * Ramps a greenish pixel from the background toward the base colour by its
     * green level, and light pixels further toward the strong text colour.
     */
    private static int greenRamp(int argb, int accent) {
        // The blend toward the base colour follows the green channel alone. For 0x3E9E3E, green
        // 158 gives about 0.62.
        float greenLevel = ((argb >> 8) & 0xff) / 255f;
        // Shade rises only once the red and blue average passes 0.4 and reaches 1 at full
        // brightness. For 0x3E9E3E, (124/510 - 0.4)/0.6 is negative and clamps to 0. For 0xB0F0B0,
        // (352/510 - 0.4)/0.6 is about 0.48.
        float shade = Math.max(0f, Math.min(1f, ((((argb >> 16) & 0xff) + (argb & 0xff)) / 510f - 0.4f) / 0.6f));
        // The first blend sets the hue and depth from BACKGROUND to the base colour; the second
        // lifts pale pixels toward TEXT_STRONG so highlights stay light.
        int mapped = mix(mix(BACKGROUND, accent, greenLevel), TEXT_STRONG, shade);
        return (argb & 0xff000000) | (mapped & 0x00FFFFFF);
    }

    private static void applyTerminal() {
        // Each field is rebuilt from its fixed starting constant rather than its current value, so
        // repeated calls or theme switches never compound remaps.
        ACCENT = TerminalPalette.remap(0xFF65FF65, theme);
        BORDER_STRONG = TerminalPalette.remap(0xFF3E9E3E, theme);
        TEXT_STRONG = TerminalPalette.remap(0xFFB0F0B0, theme);
        TEXT = TerminalPalette.remap(0xFFA0D8A0, theme);
        FOCUS = TerminalPalette.remap(0xFFB8FFB8, theme);
        SURFACE = TerminalPalette.remap(0xFF102010, theme);
        BORDER = TerminalPalette.remap(0xFF102010, theme);
        BACKGROUND = TerminalPalette.remap(0xFF030603, theme);
        DESKTOP = TerminalPalette.remap(0xFF030603, theme);
        TITLE_BAR = TerminalPalette.remap(0xFF173817, theme);
        HOVER = TerminalPalette.remap(0xFF173817, theme);
        PANEL = TerminalPalette.remap(0xFF071007, theme);
        PANEL_ALT = TerminalPalette.remap(0xFF0B180B, theme);
        DEEP = TerminalPalette.remap(0xFF080D08, theme);
        LINE = TerminalPalette.remap(0xFF315531, theme);
        TEXT_MUTED = TerminalPalette.remap(0xFF6E926E, theme);
        TEXT_PLACEHOLDER = TerminalPalette.remap(0xFF7EA77E, theme);
        TEXT_SOFT = TerminalPalette.remap(0xFF87B787, theme);
        TEXT_DIM = TerminalPalette.remap(0xFF638063, theme);
        TEXT_DISABLED = TerminalPalette.remap(0xFF587458, theme);
        LOCKED = TerminalPalette.remap(0xFF476047, theme);
        BORDER_INACTIVE = TerminalPalette.remap(0xFF527952, theme);
        ERROR = TerminalPalette.remap(0xFFFF7777, theme);
        TEXT_BRIGHT = TerminalPalette.remap(0xFFFFFFFF, theme);
        SELECTION = TerminalPalette.remap(0xFF2A5E2A, theme);
        SELECTED_FILL = TerminalPalette.remap(0xFF204820, theme);
        TOGGLE_ON = TerminalPalette.remap(0xFF2A6A2A, theme);
        SHADOW = TerminalPalette.remap(0xFF000000, theme);
        REWARD_POPUP = TerminalPalette.remap(0xFF17351C, theme);
        GAME_FILL = TerminalPalette.remap(0xFF0A2118, theme);
        GAME_HOVER = TerminalPalette.remap(0xFF173C2C, theme);
        GAME_OUTLINE = TerminalPalette.remap(0xFF315E43, theme);
        BOARD_LIGHT = TerminalPalette.remap(0xFF2B5A2B, theme);
        SURFACE_DEEP = TerminalPalette.remap(0xFF143014, theme);
        BOARD_LAST_LIGHT = TerminalPalette.remap(0xFF3D753D, theme);
        BOARD_LAST_DARK = TerminalPalette.remap(0xFF244C24, theme);
        BOARD_SELECTED = TerminalPalette.remap(0xFF4F9A4F, theme);
        SURFACE_SUNKEN = TerminalPalette.remap(0xFF061206, theme);
        MINE_HIDDEN = TerminalPalette.remap(0xFF1C421C, theme);
        MINE_HIDDEN_LIGHT = TerminalPalette.remap(0xFF336A33, theme);
        MINE_HIDDEN_SHADE = TerminalPalette.remap(0xFF0E240E, theme);
        MINE_NUMBER_3 = TerminalPalette.remap(0xFF9CE89C, theme);
        MINE_NUMBER_4 = TerminalPalette.remap(0xFFE0FFE0, theme);
        MINE_NUMBER_5 = TerminalPalette.remap(0xFF7ACF7A, theme);
        MINE_NUMBER_7 = TerminalPalette.remap(0xFF4FB84F, theme);
        MINE_NUMBER_8 = TerminalPalette.remap(0xFFC8FFC8, theme);
        BRAND_MARK = TerminalPalette.remap(0xFF1F4A1F, theme);
        NOTICE_SUCCESS = TerminalPalette.remap(0xFF102A10, theme);
        NOTICE_ERROR = TerminalPalette.remap(0xFF2A1010, theme);
        LOCKED_ROW = TerminalPalette.remap(0xFF1E1010, theme);
        BADGE_IDLE = TerminalPalette.remap(0xFF1A2A1A, theme);
        MAIL_TINT_1 = TerminalPalette.remap(0xFF203B18, theme);
        MAIL_TINT_2 = TerminalPalette.remap(0xFF183B2D, theme);
        MAIL_TINT_3 = TerminalPalette.remap(0xFF26351D, theme);
        GRID_LINE = TerminalPalette.remap(0xFF356035, theme);
        DISK_SLOT = TerminalPalette.remap(0xFF172717, theme);
        FIND_MATCH = TerminalPalette.remap(0xFF1D3D1D, theme);
        FIND_CURRENT = TerminalPalette.remap(0xFF4C8A4C, theme);
        TASK_ICON_FILL = TerminalPalette.remap(0xFF183318, theme);
        TASK_HIGHLIGHT = TerminalPalette.remap(0xFF33AA55, theme);
        TEXT_INACTIVE = TerminalPalette.remap(0xFF507750, theme);
        CORRUPT = TerminalPalette.remap(0xFFFF3B3B, theme);
        CORRUPT_DIM = TerminalPalette.remap(0xFF9A1414, theme);
        CORRUPT_BACKGROUND = TerminalPalette.remap(0xFF080000, theme);
        GAME_CORRECT = TerminalPalette.remap(0xFF538D4E, theme);
        GAME_PRESENT = TerminalPalette.remap(0xFFB59F3B, theme);
        GAME_ABSENT = TerminalPalette.remap(0xFF3A403A, theme);
        ANSWER_TINT = TerminalPalette.remap(0xFF59FF59, theme);
        ICON_DISABLED_TINT = TerminalPalette.remap(0xFF6B6B6B, theme);
    }

    /** Derives every colour from the given base colours. */
    private static void applyDerived(int desktop, int window, int panel,
            int text, int muted, int accent, int error) {
        // Most tokens are the window colour nudged a fixed fraction toward text. Alpha always
        // comes from the first argument. Example: window 0xFF000000 and text 0xFFFFFFFF at 0.30
        // give 76.5, rounded to 77, so 0xFF4D4D4D.
        ACCENT = accent;
        BORDER_STRONG = mix(window, text, 0.30f);
        TEXT_STRONG = mix(text, WHITE, 0.55f);
        TEXT = text;
        FOCUS = accent;
        SURFACE = panel;
        BORDER = mix(window, text, 0.12f);
        BACKGROUND = window;
        DESKTOP = desktop;
        TITLE_BAR = panel;
        HOVER = mix(window, text, 0.10f);
        PANEL = mix(window, text, 0.05f);
        PANEL_ALT = mix(window, text, 0.03f);
        // The deep and sunken surfaces blend the window toward the desktop colour at 0.4 to 0.7
        // instead of toward text.
        DEEP = mix(window, desktop, 0.60f);
        LINE = mix(window, text, 0.16f);
        TEXT_MUTED = muted;
        TEXT_PLACEHOLDER = mix(muted, window, 0.15f);
        TEXT_SOFT = mix(text, muted, 0.55f);
        TEXT_DIM = mix(muted, window, 0.38f);
        TEXT_DISABLED = mix(muted, window, 0.45f);
        LOCKED = mix(muted, window, 0.58f);
        BORDER_INACTIVE = mix(window, text, 0.24f);
        ERROR = error;
        TEXT_BRIGHT = mix(text, WHITE, 0.80f);
        SELECTION = mix(window, text, 0.16f);
        SELECTED_FILL = mix(window, text, 0.12f);
        TOGGLE_ON = mix(window, text, 0.30f);
        SHADOW = BLACK;
        REWARD_POPUP = mix(window, text, 0.10f);
        GAME_FILL = mix(window, text, 0.05f);
        GAME_HOVER = mix(window, text, 0.12f);
        GAME_OUTLINE = mix(window, text, 0.22f);
        BOARD_LIGHT = mix(window, text, 0.20f);
        SURFACE_DEEP = mix(window, desktop, 0.50f);
        BOARD_LAST_LIGHT = mix(window, text, 0.28f);
        BOARD_LAST_DARK = mix(window, text, 0.18f);
        BOARD_SELECTED = mix(window, text, 0.38f);
        SURFACE_SUNKEN = mix(window, desktop, 0.70f);
        MINE_HIDDEN = mix(window, text, 0.14f);
        MINE_HIDDEN_LIGHT = mix(window, text, 0.24f);
        MINE_HIDDEN_SHADE = mix(window, desktop, 0.40f);
        // Mine numbers mix the accent, text, muted and window colours so adjacent counts stay
        // distinct in every palette.
        MINE_NUMBER_3 = mix(accent, text, 0.50f);
        MINE_NUMBER_4 = mix(text, WHITE, 0.50f);
        MINE_NUMBER_5 = mix(accent, muted, 0.50f);
        MINE_NUMBER_7 = mix(accent, window, 0.30f);
        MINE_NUMBER_8 = mix(text, accent, 0.30f);
        BRAND_MARK = mix(window, text, 0.25f);
        NOTICE_SUCCESS = mix(window, text, 0.08f);
        // The two error-tinted rows are the only derived tokens that blend toward the error base
        // colour.
        NOTICE_ERROR = mix(window, error, 0.15f);
        LOCKED_ROW = mix(window, error, 0.08f);
        BADGE_IDLE = mix(window, text, 0.08f);
        MAIL_TINT_1 = mix(window, text, 0.12f);
        MAIL_TINT_2 = mix(window, text, 0.14f);
        MAIL_TINT_3 = mix(window, muted, 0.20f);
        GRID_LINE = mix(window, text, 0.22f);
        DISK_SLOT = mix(window, text, 0.07f);
        FIND_MATCH = mix(window, text, 0.18f);
        FIND_CURRENT = mix(window, text, 0.32f);
        TASK_ICON_FILL = mix(window, text, 0.08f);
        TASK_HIGHLIGHT = accent;
        TEXT_INACTIVE = mix(window, text, 0.30f);
        // Corruption stays red in every look.
        CORRUPT = CORRUPT_RED;
        CORRUPT_DIM = CORRUPT_DARK;
        CORRUPT_BACKGROUND = CORRUPT_DEEP;
        // Game feedback keeps its fixed semantic colours (state, not theming).
        GAME_CORRECT = WORDLE_GREEN;
        GAME_PRESENT = WORDLE_YELLOW;
        GAME_ABSENT = WORDLE_GREY;
        ANSWER_TINT = accent;
        // The disabled icon tint is fixed in every derived look.
        ICON_DISABLED_TINT = DISABLED_TINT;
    }
}
