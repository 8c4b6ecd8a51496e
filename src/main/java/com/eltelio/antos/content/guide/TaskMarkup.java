/*
 * Parses a string with inline markup into a flat list of tokens: styled text runs, icons and line
 * breaks. parse scans the input left to right. A <tag> changes the current style through applyTag,
 * which keeps a stack of frames recording the style in force before each opening tag. A
 * {type:id,...} becomes an Icon through parseIcon. A doubled "<<" or "{{" gives the literal
 * character. Anything that fails to parse as a tag or icon stays as literal text, and strip reuses
 * parse to produce plain text.
 */
package com.eltelio.antos.content.guide;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Parser for compact checklist markup. */
public final class TaskMarkup {
    /**
     * Colors are ARGB with a full alpha byte.
     */
    public static final int BASE_COLOR = 0xFFFFFFFF, DEFAULT_ICON_SIZE = 10;
    /**
     * These are the largest allowed distances from the opening character to its closing one: 32
     * for tags and 192 for icons.
     */
    private static final int MAX_TAG_LENGTH = 32, MAX_ICON_LENGTH = 192;
    /**
     * Lookups use the lower-cased tag, and several aliases share a value.
     */
    private static final Map<String, Integer> COLORS = Map.ofEntries(
            Map.entry("green", 0xFF65FF65), Map.entry("pale", 0xFFB8FFB8), Map.entry("pale_green", 0xFFB8FFB8),
            Map.entry("dim", 0xFF87B787), Map.entry("dark_green", 0xFF3E8E3E), Map.entry("lime", 0xFFA8FF4A),
            Map.entry("red", 0xFFFF5555), Map.entry("dark_red", 0xFFAA2222), Map.entry("orange", 0xFFFFAA33),
            Map.entry("gold", 0xFFFFC94A), Map.entry("yellow", 0xFFFFFF66), Map.entry("aqua", 0xFF55FFFF),
            Map.entry("dark_aqua", 0xFF22AAAA), Map.entry("blue", 0xFF6699FF), Map.entry("dark_blue", 0xFF3344CC),
            Map.entry("purple", 0xFFBB66FF), Map.entry("dark_purple", 0xFF8833AA), Map.entry("pink", 0xFFFF77CC),
            Map.entry("light_purple", 0xFFFF77FF), Map.entry("white", 0xFFFFFFFF), Map.entry("gray", 0xFFAAAAAA),
            Map.entry("grey", 0xFFAAAAAA), Map.entry("dark_gray", 0xFF666666), Map.entry("dark_grey", 0xFF666666),
            Map.entry("black", 0xFF101010));

    private TaskMarkup() {}

    public sealed interface Token permits Text, Icon, Break {}
    public record Style(int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {
        public static final Style BASE = new Style(BASE_COLOR, false, false, false, false);
    }
    public record Text(String text, Style style) implements Token {}
    /**
     * greenTint is null when no green option is given, which keeps it distinct from an explicit
     * false.
     */
    public record Icon(String type, String id, Boolean greenTint, int size) implements Token {}
    public record Break() implements Token {}
    /**
     * Each frame holds the canonical tag name and the style to restore when that tag closes.
     */
    private record Frame(String name, Style previous) {}

    /**
     * Any '<' or '{' triggers a full parse, even if it turns out to be literal text.
     */
    public static boolean hasMarkup(String input) { return input != null && (input.indexOf('<') >= 0 || input.indexOf('{') >= 0); }

    public static String strip(String input) {
        if (!hasMarkup(input)) return input == null ? "" : input;
        var result = new StringBuilder(input.length());
        for (Token token : parse(input))
            if (token instanceof Text text) result.append(text.text());
            else if (token instanceof Break) result.append('\n');
        return result.toString();
    }

    public static List<Token> parse(String input) {
        List<Token> tokens = new ArrayList<>();
        if (input == null || input.isEmpty()) return tokens;
        var text = new StringBuilder();
        Deque<Frame> frames = new ArrayDeque<>();
        Style style = Style.BASE;
        int index = 0;
        while (index < input.length()) {
            char c = input.charAt(index);
            if (c == '\n') {
                // Pending text is flushed before the Break so the tokens keep the source order.
                flush(tokens, text, style); tokens.add(new Break()); index++; continue;
            }
            if (c == '<' || c == '{') {
                char close = c == '<' ? '>' : '}';
                if (index + 1 < input.length() && input.charAt(index + 1) == c) { text.append(c); index += 2; continue; }
                // The condition below tests end - index against the limit. For example, with "<b>"
                // at index 0, end is 2, which is within 32.
                int end = input.indexOf(close, index + 1), limit = c == '<' ? MAX_TAG_LENGTH : MAX_ICON_LENGTH;
                // If another opener appears before the closer, this one is literal text. In "<a
                // <b>", the first '<' has nested 3 before end 5, so only "<b>" is parsed.
                int nested = input.indexOf(c, index + 1);
                if (end > index && end - index <= limit && (nested < 0 || nested > end)) {
                    String body = input.substring(index + 1, end).trim();
                    if (c == '<') {
                        Style next = applyTag(body, style, frames);
                        // A rejected tag (null) falls through so the '<' is appended literally,
                        // and scanning resumes at the next character.
                        if (next != null) { flush(tokens, text, style); style = next; index = end + 1; continue; }
                    } else {
                        Icon icon = parseIcon(body);
                        if (icon != null) { flush(tokens, text, style); tokens.add(icon); index = end + 1; continue; }
                    }
                }
            }
            text.append(c); index++;
        }
        // Tags that are never closed just leave their style in effect to the end; there is no
        // error.
        flush(tokens, text, style);
        return tokens;
    }

    private static void flush(List<Token> tokens, StringBuilder text, Style style) {
        if (text.isEmpty()) return;
        tokens.add(new Text(text.toString(), style));
        text.setLength(0);
    }

    private static Style applyTag(String body, Style style, Deque<Frame> frames) {
        // The whole body is lower-cased, so "<RED>" and "<#3E8E3E>" both match.
        String tag = body.toLowerCase(Locale.ROOT);
        if (tag.equals("reset") || tag.equals("/all")) {
            frames.clear(); return Style.BASE;
        }
        // "</>" pops the most recent frame of any kind. With no frames, the style is unchanged.
        if (tag.equals("/")) return frames.isEmpty() ? style : frames.pop().previous();
        if (tag.startsWith("/")) {
            String name = canonical(tag.substring(1));
            if (name == null) return null;
            // "</name>" unwinds every frame down to the most recent matching one. So
            // "<b><red>x</b>" closes red too and restores the style from before <b>. Every color
            // canonicalizes to "color", so "</blue>" closes an open <red>.
            if (frames.stream().noneMatch(frame -> frame.name().equals(name))) return style; // Ignore stray closing tags.
            Style restored = style;
            while (!frames.isEmpty()) {
                Frame frame = frames.pop(); restored = frame.previous();
                if (frame.name().equals(name)) break;
            }
            return restored;
        }
        String name = canonical(tag);
        if (name == null) return null;
        // The default branch is only reached for colors, because canonical returned "color" for
        // them.
        Style next = switch (name) {
            case "b" -> new Style(style.color(), true, style.italic(), style.underline(), style.strikethrough());
            case "i" -> new Style(style.color(), style.bold(), true, style.underline(), style.strikethrough());
            case "u" -> new Style(style.color(), style.bold(), style.italic(), true, style.strikethrough());
            case "s" -> new Style(style.color(), style.bold(), style.italic(), style.underline(), true);
            default -> new Style(color(tag), style.bold(), style.italic(), style.underline(), style.strikethrough());
        };
        frames.push(new Frame(name, style));
        return next;
    }

    private static String canonical(String tag) {
        return switch (tag) {
            case "b", "bold" -> "b"; case "i", "italic" -> "i";
            case "u", "underline" -> "u"; case "s", "strike", "strikethrough" -> "s";
            // Any named color or valid hex color maps to the single name "color".
            default -> color(tag) == null ? null : "color";
        };
    }

    private static Integer color(String tag) {
        Integer named = COLORS.get(tag);
        if (named != null) return named;
        if (tag.length() == 7 && tag.charAt(0) == '#')
            try { return 0xFF000000 | Integer.parseInt(tag.substring(1), 16); } catch (NumberFormatException ignored) {}
        return null;
    }

    private static Icon parseIcon(String body) {
        // The first comma part is "type:id". The rest are options written as key:value or
        // key=value.
        String[] parts = body.split(",");
        String head = parts[0].trim();
        int separator = head.indexOf(':');
        // A missing colon, or one at position 0, means no type, and the braces stay literal.
        if (separator <= 0) return null;
        String type = head.substring(0, separator).trim().toLowerCase(Locale.ROOT);
        if (type.equals("mob")) type = "entity";
        if (!type.equals("item") && !type.equals("entity")
                && !type.equals("enchantment") && !type.equals("potion")) return null;
        // Everything after the first colon is the identifier, so "{item:minecraft:apple}" gives
        // the type item and the id "minecraft:apple".
        Identifier id = Identifier.tryParse(head.substring(separator + 1).trim());
        if (id == null) return null;
        Boolean greenTint = null;
        int size = DEFAULT_ICON_SIZE;
        for (int index = 1; index < parts.length; index++) {
            String option = parts[index].trim();
            int optionSeparator = option.indexOf(':');
            if (optionSeparator < 0) optionSeparator = option.indexOf('=');
            // Any malformed option rejects the whole icon, not just that option.
            if (optionSeparator <= 0) return null;
            String key = option.substring(0, optionSeparator).trim().toLowerCase(Locale.ROOT);
            String value = option.substring(optionSeparator + 1).trim().toLowerCase(Locale.ROOT);
            switch (key) {
                case "green", "green_tint" -> {
                    if (!value.equals("true") && !value.equals("false")) return null;
                    greenTint = value.equals("true");
                }
                case "size" -> {
                    // Size is clamped to 6..48, so "size=100" gives 48.
                    try { size = Math.max(6, Math.min(48, Integer.parseInt(value))); }
                    catch (NumberFormatException ignored) { return null; }
                }
                // An unknown option key rejects the icon, and its text stays literal.
                default -> { return null; }
            }
        }
        return new Icon(type, id.toString(), greenTint, size);
    }
}
