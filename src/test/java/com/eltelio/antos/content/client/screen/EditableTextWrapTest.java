package com.eltelio.antos.content.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.antos.content.client.screen.EditableTextWrap.Line;
import java.util.List;
import java.util.function.ToIntFunction;
import org.junit.jupiter.api.Test;

class EditableTextWrapTest {
    /** Every character is one unit wide except W, which is ten. */
    private static final ToIntFunction<String> WIDTH = s -> s.chars().map(c -> c == 'W' ? 10 : 1).sum();

    private static List<Line> wrap(String text, int width) {
        return EditableTextWrap.wrap(text, width, WIDTH);
    }

    @Test
    void breaksAtSpacesAndNewlines() {
        assertEquals(List.of(new Line(0, 0, false)), wrap("", 5));
        assertEquals(List.of(new Line(0, 2, false), new Line(3, 3, false)), wrap("ab\n", 5));
        assertEquals(List.of(new Line(0, 6, false), new Line(6, 11, false)), wrap("hello world", 8));
        assertEquals(List.of(new Line(0, 3, false), new Line(4, 6, false)), wrap("abc\nde", 9));
    }

    @Test
    void longWordsAreHyphenatedToFit() {
        List<Line> lines = wrap("abcdefghij", 5);
        assertEquals(List.of(new Line(0, 4, true), new Line(4, 8, true), new Line(8, 10, false)), lines);
        assertEquals("abcd-", lines.getFirst().display("abcdefghij"));
        // A glyph wider than the line still takes a line of its own, without a hyphen that cannot fit.
        assertEquals(List.of(new Line(0, 1, false), new Line(1, 2, false)), wrap("WW", 5));
        // Surrogate pairs are never split.
        assertEquals(List.of(new Line(0, 2, false), new Line(2, 4, false)), wrap("\uD83D\uDE00\uD83D\uDE00", 1));
        assertTrue(EditableTextWrap.splitsWord("ab", 0, 1));
        assertFalse(EditableTextWrap.splitsWord("a-b", 0, 1));
    }
}
