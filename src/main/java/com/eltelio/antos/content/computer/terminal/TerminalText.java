package com.eltelio.antos.content.computer.terminal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class TerminalText {
    public static final String PREFIX = "computer.antos.terminal.";
    private static final char MARK = '\u0001';
    private static final char SEPARATOR = '\u0002';
    private static final char STYLE = '\u0003';
    public static final List<String> PLACEHOLDERS = List.of("{player}", "{username}", "{directory}", "{time}", "{day}");

    private TerminalText() {}

    public static String of(String key, String... arguments) {
        return raw(PREFIX + key, arguments);
    }

    public static String raw(String fullKey, String... arguments) {
        var builder = new StringBuilder().append(MARK).append(fullKey);
        for (String argument : arguments) {
            builder.append(SEPARATOR).append(clean(argument));
        }
        return builder.toString();
    }

    public static String styled(String style, int speed, int delay, String raw, List<String> values) {
        var builder = new StringBuilder()
                .append(STYLE)
                .append(clean(style))
                .append(SEPARATOR)
                .append(speed)
                .append(SEPARATOR)
                .append(delay)
                .append(SEPARATOR)
                .append(clean(raw));
        for (String value : values) {
            builder.append(SEPARATOR).append(clean(value));
        }
        return builder.toString();
    }

    public static Styled styled(String value) {
        if (value == null || value.isEmpty() || value.charAt(0) != STYLE) {
            return null;
        }
        String[] parts = value.substring(1).split(String.valueOf(SEPARATOR), -1);
        if (parts.length < 4) {
            return null;
        }
        try {
            return new Styled(
                    parts[0],
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    parts[3],
                    List.of(parts).subList(4, parts.length));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static String resolve(Styled line) {
        String resolved = Language.getInstance().getOrDefault(line.text(), line.text());
        for (int index = 0; index < PLACEHOLDERS.size() && index < line.values().size(); ++index) {
            resolved = resolved.replace(PLACEHOLDERS.get(index), line.values().get(index));
        }
        return resolved;
    }

    public static boolean translated(String value) {
        return value != null && !value.isEmpty() && value.charAt(0) == MARK;
    }

    public static String key(String value) {
        if (!translated(value)) {
            return "";
        }
        int separator = value.indexOf(SEPARATOR);
        return separator < 0 ? value.substring(1) : value.substring(1, separator);
    }

    public static List<String> arguments(String value) {
        List<String> result = new ArrayList<>();
        if (!translated(value)) {
            return result;
        }
        int start = value.indexOf(SEPARATOR);
        while (start >= 0) {
            int end = value.indexOf(SEPARATOR, start + 1);
            result.add(end < 0 ? value.substring(start + 1) : value.substring(start + 1, end));
            start = end;
        }
        return result;
    }

    public static Component component(String value) {
        Styled styled = styled(value);
        if (styled != null) {
            return Component.literal(resolve(styled));
        }
        if (!translated(value)) {
            return Component.literal(value == null ? "" : value);
        }
        Object[] components = arguments(value).stream()
                .map(argument -> argument.startsWith(PREFIX) ? (Object) Component.translatable(argument) : argument)
                .toArray();
        return Component.translatable(key(value), components);
    }

    public static String plain(String value) {
        return component(value).getString();
    }

    private static String clean(String value) {
        return value == null ? "" : value.replace(MARK, ' ').replace(SEPARATOR, ' ').replace(STYLE, ' ');
    }

    public record Styled(String style, int speed, int delay, String text, List<String> values) {}
}
