/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Fixed metrics: every character advances 6 px, a line is 9 px high. Styles survive cutting and wrapping. */
public final class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.getString());
    }

    /** The longest prefix no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int count = Math.max(0, maxWidth) / ADVANCE;
        return text.codePointCount(0, text.length()) <= count ? text : text.substring(0, text.offsetByCodePoints(0, count));
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<Glyph> glyphs = glyphs(text);
        List<Glyph> kept = glyphs.subList(0, Math.min(glyphs.size(), Math.max(0, maxWidth) / ADVANCE));
        List<FormattedText> runs = new ArrayList<>();
        runs(kept, (style, run) -> runs.add(FormattedText.of(run, style)));
        return FormattedText.composite(runs);
    }

    /**
     * Word wrap: a line breaks at the last space that fits (the space is dropped), a word wider than
     * the line is cut by characters, and a newline always breaks. Every line holds at least one character.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Glyph> glyphs = glyphs(text);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int n = glyphs.size();
        while (true) {
            int i = start;
            int width = 0;
            int space = -1;
            while (i < n && glyphs.get(i).codePoint != '\n') {
                if (glyphs.get(i).codePoint == ' ') space = i;
                if (width + ADVANCE > maxWidth && i > start) break;
                width += ADVANCE;
                i++;
            }
            if (i >= n || glyphs.get(i).codePoint == '\n') {
                lines.add(line(glyphs.subList(start, i)));
                if (i >= n) return lines;
                start = i + 1;
            } else if (space >= start) {
                lines.add(line(glyphs.subList(start, space)));
                start = space + 1;
            } else {
                lines.add(line(glyphs.subList(start, i)));
                start = i;
            }
        }
    }

    private static FormattedCharSequence line(List<Glyph> glyphs) {
        FormattedCharSequence[] line = {FormattedCharSequence.EMPTY};
        runs(glyphs, (style, run) -> line[0] = FormattedCharSequence.composite(line[0], FormattedCharSequence.forward(run, style)));
        return line[0];
    }

    private static List<Glyph> glyphs(FormattedText text) {
        List<Glyph> glyphs = new ArrayList<>();
        text.forEachRun((style, run) -> run.codePoints().forEach(cp -> glyphs.add(new Glyph(cp, style))));
        return glyphs;
    }

    /** Joins neighbouring glyphs of one style into runs. */
    private static void runs(List<Glyph> glyphs, BiConsumer<Style, String> action) {
        StringBuilder run = new StringBuilder();
        Style style = null;
        for (Glyph glyph : glyphs) {
            if (run.length() > 0 && !Objects.equals(glyph.style, style)) {
                action.accept(style, run.toString());
                run.setLength(0);
            }
            style = glyph.style;
            run.appendCodePoint(glyph.codePoint);
        }
        if (run.length() > 0) action.accept(style, run.toString());
    }

    private record Glyph(int codePoint, Style style) {
    }
}
