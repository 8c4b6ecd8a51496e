/*
 * Tests TaskMarkup, which turns text with <tag> styles and {kind:id} icons into Text, Icon and
 * Break parts. The tests pin how style frames nest and unwind, which malformed input stays literal
 * text, how icon options are read and clamped, and what strip returns.
 */
package com.eltelio.antos.content.guide;

import static com.eltelio.antos.content.guide.TaskMarkup.parse;
import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.antos.content.guide.TaskMarkup.*;
import java.util.List;
import org.junit.jupiter.api.Test;

class TaskMarkupTest {
    /**
     * Bold in the base colour, used as the expected style in several cases.
     */
    private static final Style BOLD = new Style(TaskMarkup.BASE_COLOR, true, false, false, false);
    private static final int RED = 0xFFFF5555;

    @Test
    void tagsNestAndUnwind() {
        // Closing bold unwinds the red opened inside it as well, so "c" is plain.
        assertEquals(List.of(new Text("a", BOLD), new Text("b", new Style(RED, true, false, false, false)), new Text("c", Style.BASE)),
                parse("<b>a<RED>b</bold>c"));
        // Every colour closes any colour; "</>" pops one frame; reset drops all; a stray closer is ignored.
        assertEquals(List.of(new Text("x", new Style(0xFF3E8E3E, false, false, false, false)), new Text("y", Style.BASE)),
                parse("<#3e8e3e>x</blue>y"));
        assertEquals(new Text("y", BOLD), parse("<b><i>x</>y").getLast());
        assertEquals(new Text("y", Style.BASE), parse("<b><u>x<reset>y").getLast());
        assertEquals("ab", TaskMarkup.strip("a</i>b"));
    }

    @Test
    void unparsedMarkupStaysLiteral() {
        for (String literal : List.of("<foo>x", "a</foo>", "a<b", "<" + " ".repeat(32) + "b>x", "{block:stone}", "{:apple}",
                "{item:apple,glow=1}", "{item:apple,size=big}", "{item:apple,green=yes}", "{item:Bad Id}"))
            assertEquals(List.of(new Text(literal, Style.BASE)), parse(literal), literal);
        // Doubled "<<" and "{{" stand for single literal characters, so no tag or icon is parsed
        // from them.
        assertEquals(List.of(new Text("<b>{x}", Style.BASE)), parse("<<b>{{x}"));
        // An unclosed "<a " stays literal text while the later bold tag still applies.
        assertEquals(List.of(new Text("<a ", Style.BASE), new Text("x", BOLD)), parse("<a <b>x"));
    }

    @Test
    void iconsBreaksAndStrip() {
        // size=100 is clamped to 48, and option names take either '=' or ':'.
        assertEquals(List.of(new Icon("item", "minecraft:apple", true, 48)), parse("{item:minecraft:apple, size=100, green:true}"));
        // MOB is read as the entity kind without regard to case, and size 2 comes out as 6.
        assertEquals(List.of(new Icon("entity", "minecraft:pig", null, 6)), parse("{MOB:pig,size:2}"));
        // A newline becomes a Break part, and the icon's green tint option is false.
        assertEquals(List.of(new Text("a", Style.BASE), new Break(), new Icon("potion", "minecraft:luck", false, 10)),
                parse("a\n{potion:luck,green_tint=false}"));
        // strip drops tags and icons but keeps newlines.
        assertEquals("ab\nc", TaskMarkup.strip("<b>a</b>b\nc{item:apple}"));
        assertEquals("", TaskMarkup.strip(null));
        assertFalse(TaskMarkup.hasMarkup("plain"));
    }
}
