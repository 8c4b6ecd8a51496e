/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Text style; a null component means "not set here", taken from the parent by {@link #inherit}. */
public record Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                    Boolean obfuscated, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    public Style withColor(ChatFormatting format) {
        return new Style(format.getColor(), bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style withBold(boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style withItalic(boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style withUnderlined(boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent);
    }

    public Style withStrikethrough(boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, event);
    }

    /** A colour sets the colour; BOLD and OBFUSCATED switch that effect on. */
    public Style applyFormat(ChatFormatting format) {
        if (format.isColor()) return withColor(format);
        return switch (format) {
            case BOLD -> withBold(true);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, clickEvent);
            default -> this;
        };
    }

    /** This style with every unset part taken from parent. */
    public Style inherit(Style parent) {
        if (parent == EMPTY || parent == null) return this;
        return new Style(color != null ? color : parent.color, or(bold, parent.bold), or(italic, parent.italic),
                or(underlined, parent.underlined), or(strikethrough, parent.strikethrough),
                or(obfuscated, parent.obfuscated), clickEvent != null ? clickEvent : parent.clickEvent);
    }

    private static Boolean or(Boolean own, Boolean parent) {
        return own != null ? own : parent;
    }

    public boolean isBold() { return Boolean.TRUE.equals(bold); }
}
