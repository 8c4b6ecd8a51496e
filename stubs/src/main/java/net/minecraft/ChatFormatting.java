/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft;

/** Text colours (with their RGB value) and text effects (no colour). */
public enum ChatFormatting {
    DARK_RED(0xAA0000),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    OBFUSCATED(null),
    BOLD(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    /** RGB value of a colour, null for an effect. */
    public Integer getColor() { return color; }

    public boolean isColor() { return color != null; }
}
