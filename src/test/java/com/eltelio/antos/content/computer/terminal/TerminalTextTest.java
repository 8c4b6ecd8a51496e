package com.eltelio.antos.content.computer.terminal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import net.minecraft.locale.Language;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TerminalTextTest {
    /** Tests here swap in their own translations; the others read the mod's. */
    private final Language translations = Language.getInstance();

    @AfterEach
    void restoreTranslations() {
        Language.inject(translations);
    }

    @Test
    void translatedLinesCarryKeyAndCleanArguments() {
        String line = TerminalText.of("greet", "computer.antos.terminal.name", "B\u0002o\u0001b", null);
        assertTrue(TerminalText.translated(line));
        assertEquals("computer.antos.terminal.greet", TerminalText.key(line));
        assertEquals(List.of("computer.antos.terminal.name", "B o b", ""), TerminalText.arguments(line));
        assertEquals("x", TerminalText.key(TerminalText.raw("x")));
        assertFalse(TerminalText.translated("plain"));
        assertEquals("", TerminalText.key("plain"));
        Language.inject(new Language(Map.of("computer.antos.terminal.greet", "Hi %s and %s", "computer.antos.terminal.name", "Ann")));
        assertEquals("Hi Ann and B o b", TerminalText.plain(line));
        assertEquals("plain", TerminalText.plain("plain"));
        assertEquals("", TerminalText.plain(null));
    }

    @Test
    void styledLinesRoundTripAndResolvePlaceholders() {
        String line = TerminalText.styled("glow\u0003", 2, 5, "line.key", List.of("Ann\u0002", "/home"));
        TerminalText.Styled styled = TerminalText.styled(line);
        assertEquals(new TerminalText.Styled("glow ", 2, 5, "line.key", List.of("Ann ", "/home")), styled);
        Language.inject(new Language(Map.of("line.key", "{player} as {username}, {username} {time}")));
        assertEquals("Ann  as /home, /home {time}", TerminalText.resolve(styled));
        assertEquals("Ann  as /home, /home {time}", TerminalText.plain(line));
        assertNull(TerminalText.styled("plain"));
        assertNull(TerminalText.styled("\u0003s\u00021\u00022"));
        assertNull(TerminalText.styled("\u0003s\u0002fast\u00022\u0002t"));
    }
}
