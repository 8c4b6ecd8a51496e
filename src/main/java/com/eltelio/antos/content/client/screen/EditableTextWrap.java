/*
 * Wraps editable text into lines of at most maxWidth, as measured by the caller's function. It
 * works one code point at a time and honours newlines. Lines break at the last whitespace where
 * possible, and a word cut mid-way gets a hyphen if fragment plus hyphen fits. Each line stores
 * offsets into the original string, so editors can map positions back.
 */
package com.eltelio.antos.content.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

final class EditableTextWrap {
    /**
     * end is exclusive; the hyphen is added only for display and is not part of the text.
     */
    record Line(int start, int end, boolean hyphen) { String display(String text) { return text.substring(start, end) + (hyphen ? "-" : ""); } }
    private EditableTextWrap() {}

    static List<Line> wrap(String text, int maxWidth, ToIntFunction<String> measure) {
        List<Line> lines = new ArrayList<>();
        int limit = Math.max(1, maxWidth);
        // Uses <= so empty text, or text ending in a newline, still gets a final empty line.
        for (int i = 0; i <= text.length();) {
            int next = text.indexOf('\n', i), end = next < 0 ? text.length() : next;
            int start = i, width = 0, boundary = -1;
            while (i < end) {
                int point = text.codePointAt(i), after = i + Character.charCount(point);
                int step = measure.applyAsInt(text.substring(i, after));
                // The i > start check always places at least one code point per line, even if it
                // alone is wider than the limit.
                if (width + step > limit && i > start) break;
                width += step; i = after; if (Character.isWhitespace(point)) boundary = i;
            }
            // Falls back to the last whitespace break if one exists after the line start.
            if (i < end && boundary > start) i = boundary;
            boolean hyphen = i < end && splitsWord(text, start, i);
            if (hyphen) {
                // Step back until the fragment plus its hyphen fits the width.
                while (i > start && splitsWord(text, start, i) && measure.applyAsInt(text.substring(start, i) + "-") > limit) {
                    int previous = text.offsetByCodePoints(i, -1);
                    if (previous == start) break; i = previous;
                }
                hyphen = splitsWord(text, start, i) && measure.applyAsInt(text.substring(start, i) + "-") <= limit;
            }
            lines.add(new Line(start, i, hyphen)); i = start = i;
            // Skips past the newline character, or ends the loop once the whole text is consumed.
            if (i >= end) { i = next >= 0 ? next + 1 : i + 1; if (i > text.length()) break; }
        }
        return lines;
    }

    /**
     * True when end falls between two word characters: letters, digits, underscores or combining
     * marks.
     */
    static boolean splitsWord(String text, int start, int end) {
        return end > start && end < text.length() && wordPart(text.codePointBefore(end)) && wordPart(text.codePointAt(end));
    }

    private static boolean wordPart(int point) {
        int type = Character.getType(point);
        return Character.isLetterOrDigit(point) || point == '_' || type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK;
    }
}
