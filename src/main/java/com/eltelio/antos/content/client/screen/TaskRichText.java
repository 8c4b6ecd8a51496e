/*
 * Draws and measures task text. Plain strings go straight to the screen's wrapping helpers.
 * Strings with markup are parsed into tokens, wrapped into lines of positioned text and icon
 * pieces, and then drawn piece by piece. render and measure both go through lines(), so a string
 * measured at a given width gets the same line heights that render later uses. Two caches sit
 * behind lines(): parsed tokens keyed by string, and finished layouts keyed by string and width;
 * layouts are bounded and dropped whenever the active Language instance changes.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.TaskMarkup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Renders and measures text that may contain task markup. Text without markup
 * is delegated to the screen's ordinary wrapped text; marked-up text is laid
 * out into styled pieces and icons.
 */
final class TaskRichText {
    /**
     * Height of a text-only line and the step measure uses for plain text; a line holding an icon
     * grows taller than this.
     */
    private static final int LINE_HEIGHT = 11;
    /**
     * Upper bound on cached layouts; inserting the 257th evicts the least recently used one.
     */
    private static final int MAX_LAYOUTS = 256;

    private final ComputerScreen screen;
    private final Font font;
    /**
     * Tokens do not depend on width, so one parse serves every width; entries leave only through
     * clearCache.
     */
    private final Map<String, List<TaskMarkup.Token>> parsed = new HashMap<>();
    /**
     * Access order (third argument true) makes get move an entry to the end, so removeEldestEntry
     * evicts the least recently used layout once the map holds more than MAX_LAYOUTS.
     */
    private final Map<LayoutKey, List<Line>> layouts = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<LayoutKey, List<Line>> eldest) {
            return size() > MAX_LAYOUTS;
        }
    };
    /**
     * The Language instance the cached layouts were built under, compared by identity in lines().
     */
    private Object layoutLanguage;

    TaskRichText(final ComputerScreen screen, final Font font) {
        this.screen = screen;
        this.font = font;
    }

    void clearCache() {
        this.parsed.clear();
        this.layouts.clear();
    }

    /**
     * Returns the y just below the last line, matching what measure returns for the same
     * arguments. Example: a line of height 17 from a 16-pixel icon puts the text baseline at
     * lineTop + 3 + 1 and the icon top at lineTop + 0; on an 11-pixel line the baseline is lineTop
     * itself.
     */
    int render(final ThemedGraphics g, final String value, final int x, final int y, final int width, final int baseColor, final boolean renderMobFromSpawnEgg) {
        if (!TaskMarkup.hasMarkup(value)) {
            return this.screen.wrap(g, Component.literal(value), x, y, width, baseColor);
        }
        int lineTop = y;
        for (final Line line : this.lines(value, width)) {
            final int height = line.height();
            final int baseline = lineTop + (height - LINE_HEIGHT) / 2 + (height > LINE_HEIGHT ? 1 : 0);
            for (final Piece piece : line.pieces()) {
                if (piece.icon() != null) {
                    this.renderIcon(g, piece.icon(), x + piece.x(), lineTop + (height - piece.icon().size()) / 2, renderMobFromSpawnEgg);
                } else {
                    // A style colour of -1 means the caller's baseColor; any other value is
                    // converted through Ui.fromTerminal.
                    final int color = piece.style().color() == -1 ? baseColor : Ui.fromTerminal(piece.style().color());
                    g.drawString(this.font, piece.component(), x + piece.x(), baseline, color, false);
                }
            }
            lineTop += height;
        }
        return lineTop;
    }

    /**
     * Computes render's return value without drawing. Plain text counts wrapped lines at
     * LINE_HEIGHT each, so three lines starting at y 10 give 43.
     */
    int measure(final String value, final int y, final int width) {
        if (!TaskMarkup.hasMarkup(value)) {
            return y + this.screen.wrapLines(Component.literal(value), width).size() * LINE_HEIGHT;
        }
        int lineTop = y;
        for (final Line line : this.lines(value, width)) {
            lineTop += line.height();
        }
        return lineTop;
    }
    private List<Line> lines(final String value, final int width) {
        final Object language = Language.getInstance();
        // Layouts built under a different Language instance are discarded, but parsed tokens are
        // kept.
        if (this.layoutLanguage != language) {
            this.layoutLanguage = language;
            this.layouts.clear();
        }
        // Width is clamped to at least 1, so zero or negative widths share one cache key, and
        // layout still makes progress by forcing single characters.
        final int safeWidth = Math.max(1, width);
        final LayoutKey key = new LayoutKey(value, safeWidth);
        List<Line> result = this.layouts.get(key);
        if (result != null) {
            return result;
        }
        final List<TaskMarkup.Token> tokens = this.parsed.computeIfAbsent(value, TaskMarkup::parse);
        result = new ArrayList<>();
        for (final List<Piece> rawLine : this.layout(tokens, safeWidth)) {
            // A line's height is LINE_HEIGHT or one more than its tallest icon, whichever is
            // larger; a 16-pixel icon gives 17.
            int height = LINE_HEIGHT;
            for (final Piece piece : rawLine) {
                if (piece.icon() != null) {
                    height = Math.max(height, piece.icon().size() + 1);
                }
            }
            final List<Piece> pieces = new ArrayList<>(rawLine.size());
            for (final Piece piece : rawLine) {
                // Text pieces get their styled Component built once here, so render does not
                // rebuild it each frame; icon pieces pass through unchanged.
                pieces.add(piece.icon() != null ? piece : new Piece(piece.text(), piece.style(), null, piece.x(), this.styled(piece.text(), piece.style())));
            }
            result.add(new Line(pieces, height));
        }
        // The cached list is returned to every later caller as is, so callers must not modify it.
        this.layouts.put(key, result);
        return result;
    }

    /**
     * Sets the screen's archiveGreenTint only when the icon specifies one, and restores the
     * previous value in finally, even if drawing throws. The icon type selects which argument slot
     * of renderArchiveAsset carries the id. Entity icons pass size directly at scale 1; the other
     * types pass 20 and scale by size / 16, so size 8 gives 0.5.
     */
    private void renderIcon(final ThemedGraphics g, final TaskMarkup.Icon icon, final int x, final int y, final boolean renderMobFromSpawnEgg) {
        final int size = icon.size();
        final boolean previous = this.screen.archiveGreenTint;
        if (icon.greenTint() != null) {
            this.screen.archiveGreenTint = icon.greenTint();
        }
        try {
            final int centerX = x + size / 2;
            final int centerY = y + size / 2;
            switch (icon.type()) {
                case "entity" -> this.screen.renderArchiveAsset(g, "", icon.id(), "", "", centerX, centerY, size, 0.0F, 1.8F, renderMobFromSpawnEgg, 1.0F);
                case "enchantment" -> this.screen.renderArchiveAsset(g, "", "", icon.id(), "", centerX, centerY, 20, 0.0F, 1.0F, renderMobFromSpawnEgg, size / 16.0F);
                case "potion" -> this.screen.renderArchiveAsset(g, "", "", "", icon.id(), centerX, centerY, 20, 0.0F, 1.0F, renderMobFromSpawnEgg, size / 16.0F);
                default -> this.screen.renderArchiveAsset(g, icon.id(), "", "", "", centerX, centerY, 20, 0.0F, 1.8F, renderMobFromSpawnEgg, size / 16.0F);
            }
        } finally {
            this.screen.archiveGreenTint = previous;
        }
    }

    /**
     * Carries only bold, italic, underline and strikethrough; colour is applied at draw time
     * instead.
     */
    private Component styled(final String text, final TaskMarkup.Style style) {
        return Component.literal(text).withStyle(Style.EMPTY
                .withBold(style.bold())
                .withItalic(style.italic())
                .withUnderlined(style.underline())
                .withStrikethrough(style.strikethrough()));
    }

    /**
     * Measures the styled component, because bold changes character advances.
     */
    private int width(final String text, final TaskMarkup.Style style) {
        return this.font.width(this.styled(text, style));
    }

    /**
     * Greedy wrapping that yields lines of pieces, each x measured from the layout's left edge. A
     * Break token always closes the current line, even an empty one. The final line is always
     * added, so an empty token list yields one empty line.
     */
    private List<List<Piece>> layout(final List<TaskMarkup.Token> tokens, final int width) {
        final List<List<Piece>> lines = new ArrayList<>();
        List<Piece> line = new ArrayList<>();
        int advance = 0;
        for (final TaskMarkup.Token token : tokens) {
            if (token instanceof TaskMarkup.Break) {
                lines.add(line);
                line = new ArrayList<>();
                advance = 0;
                continue;
            }
            if (token instanceof final TaskMarkup.Icon icon) {
                // Icons advance by size plus a 1-pixel gap, but the wrap test uses size alone.
                // With width 100 and advance 84, a 16-pixel icon still fits, and advance becomes
                // 101.
                final int size = icon.size() + 1;
                // The advance > 0 test lets an icon wider than the width sit alone on a fresh line
                // instead of looping.
                if (advance > 0 && advance + icon.size() > width) {
                    lines.add(line);
                    line = new ArrayList<>();
                    advance = 0;
                }
                line.add(new Piece(null, null, icon, advance, null));
                advance += size;
                continue;
            }
            final TaskMarkup.Text text = (TaskMarkup.Text) token;
            // words yields alternating whitespace and non-whitespace runs.
            for (final String piece : words(text.text())) {
                final boolean whitespace = piece.isBlank();
                if (whitespace) {
                    // Whitespace at the start of a line is dropped.
                    if (advance == 0) {
                        continue;
                    }
                    final int pieceWidth = this.width(piece, text.style());
                    // Whitespace that would overflow closes the line and is discarded, not carried
                    // over.
                    if (advance + pieceWidth > width) {
                        lines.add(line);
                        line = new ArrayList<>();
                        advance = 0;
                        continue;
                    }
                    line.add(new Piece(piece, text.style(), null, advance, null));
                    advance += pieceWidth;
                    continue;
                }

                final int pieceWidth = this.width(piece, text.style());
                if (advance > 0 && advance + pieceWidth > width) {
                    // Carry the partial word already on this line over to the next one.
                    int split = line.size();
                    // Walks back over adjacent non-blank text pieces, which are the start of a
                    // word split across tokens (for example by a style change mid-word).
                    while (split > 0 && line.get(split - 1).icon() == null && !line.get(split - 1).text().isBlank()) {
                        split--;
                    }
                    // If split equals the line size, nothing is carried and the line simply
                    // breaks. If split is 0 the whole line is one word, so nothing is moved, and
                    // the character splitting below handles the overflow.
                    if (split == line.size() || split > 0) {
                        final List<Piece> word = new ArrayList<>(line.subList(split, line.size()));
                        line.subList(split, line.size()).clear();
                        this.trimTrailingSpace(line);
                        lines.add(line);
                        line = new ArrayList<>();
                        advance = 0;
                        for (final Piece carried : word) {
                            // Carried pieces are repositioned from x 0 on the new line.
                            line.add(new Piece(carried.text(), carried.style(), null, advance, null));
                            advance += this.width(carried.text(), carried.style());
                        }
                    }
                }
                String remaining = piece;
                while (advance + this.width(remaining, text.style()) > width) {
                    // Longest prefix that fits in the room left on this line.
                    String part = this.fit(remaining, text.style(), width - advance);
                    if (part.isEmpty()) {
                        // On an empty line where not even one character fits, one character is
                        // forced so the loop always consumes input; otherwise the word retries on
                        // a fresh line.
                        if (advance == 0) {
                            part = remaining.substring(0, 1);
                        } else {
                            lines.add(line);
                            line = new ArrayList<>();
                            advance = 0;
                            continue;
                        }
                    }
                    // The fitted part closes its line. With width 50, a 120-pixel word on an empty
                    // line becomes chunks of at most 50 pixels, each on its own line, until the
                    // rest fits.
                    line.add(new Piece(part, text.style(), null, advance, null));
                    lines.add(line);
                    line = new ArrayList<>();
                    advance = 0;
                    remaining = remaining.substring(part.length());
                    if (remaining.isEmpty()) {
                        break;
                    }
                }
                // The fitting remainder leaves the line open so following text can join it.
                if (!remaining.isEmpty()) {
                    line.add(new Piece(remaining, text.style(), null, advance, null));
                    advance += this.width(remaining, text.style());
                }
            }
        }
        lines.add(line);
        return lines;
    }

    /**
     * Removes blank text pieces from the end of a line before it is closed, stopping at an icon.
     */
    private void trimTrailingSpace(final List<Piece> line) {
        while (!line.isEmpty() && line.get(line.size() - 1).icon() == null && line.get(line.size() - 1).text().isBlank()) {
            line.remove(line.size() - 1);
        }
    }

    /**
     * Binary search for the longest prefix whose styled width is at most width. Rounding middle up
     * keeps low = middle moving, so the loop ends. Example: "hello" at 6 pixels per character with
     * width 20 tries 3 (18, fits) and then 4 (24, too wide), returning "hel". Returns "" when even
     * one character is too wide.
     */
    private String fit(final String value, final TaskMarkup.Style style, final int width) {
        int low = 0;
        int high = value.length();
        while (low < high) {
            final int middle = (low + high + 1) >>> 1;
            if (this.width(value.substring(0, middle), style) <= width) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return value.substring(0, low);
    }

    /**
     * Splits into maximal runs of whitespace or non-whitespace, so "a  bc" gives "a", "  ", "bc".
     * An empty string gives an empty list, and joining the runs restores the input.
     */
    private static List<String> words(final String value) {
        final List<String> result = new ArrayList<>();
        int start = 0;
        for (int index = 1; index <= value.length(); index++) {
            if (index == value.length() || Character.isWhitespace(value.charAt(index)) != Character.isWhitespace(value.charAt(start))) {
                result.add(value.substring(start, index));
                start = index;
            }
        }
        return result;
    }

    /**
     * Cache key compared by record equality over the markup string and the clamped width.
     */
    private record LayoutKey(String markup, int width) {
    }

    private record Line(List<Piece> pieces, int height) {
    }

    /**
     * Text pieces carry text and style, plus component once built in lines(); icon pieces carry
     * only icon. x is the offset from the layout's left edge.
     */
    private record Piece(String text, TaskMarkup.Style style, TaskMarkup.Icon icon, int x, Component component) {
    }
}
