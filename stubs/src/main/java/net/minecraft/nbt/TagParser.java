/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads SNBT: {key:value,...}, [values], [B;..]/[I;..]/[L;..], quoted strings ("" or '' with backslash
 * escapes), numbers with suffix b/s/L/f/d (int without suffix, double with a dot), true/false and bare words.
 */
public final class TagParser {
    private static final String NUMBER = "[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?";
    private final String input;
    private int cursor;

    private TagParser(String input) {
        this.input = input;
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        parser.skipSpace();
        if (!parser.canRead() || parser.peek() != '{') throw parser.error("Expected compound tag");
        CompoundTag result = (CompoundTag) parser.readValue();
        parser.skipSpace();
        if (parser.canRead()) throw parser.error("Unexpected trailing data");
        return result;
    }

    /** One value of any kind, e.g. a data component's value in an item argument. */
    public static Tag parseTagFully(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        Tag result = parser.readValue();
        parser.skipSpace();
        if (parser.canRead()) throw parser.error("Unexpected trailing data");
        return result;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, input, cursor);
    }

    private boolean canRead() { return cursor < input.length(); }

    private char peek() { return input.charAt(cursor); }

    private void skipSpace() {
        while (canRead() && Character.isWhitespace(peek())) cursor++;
    }

    private void expect(char c) throws CommandSyntaxException {
        skipSpace();
        if (!canRead() || peek() != c) throw error("Expected '" + c + "'");
        cursor++;
    }

    /** Skips a comma and returns true, or returns false at the closing character. */
    private boolean next(char close) throws CommandSyntaxException {
        skipSpace();
        if (canRead() && peek() == ',') {
            cursor++;
            return true;
        }
        expect(close);
        return false;
    }

    private static boolean bare(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readString() throws CommandSyntaxException {
        skipSpace();
        if (canRead() && (peek() == '"' || peek() == '\'')) return readQuoted();
        int start = cursor;
        while (canRead() && bare(peek())) cursor++;
        if (start == cursor) throw error("Expected a value");
        return input.substring(start, cursor);
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = input.charAt(cursor++);
        StringBuilder result = new StringBuilder();
        while (canRead()) {
            char c = input.charAt(cursor++);
            if (c == quote) return result.toString();
            if (c != '\\') {
                result.append(c);
                continue;
            }
            if (!canRead()) break;
            char escaped = input.charAt(cursor++);
            switch (escaped) {
                case 'n' -> result.append('\n');
                case 'r' -> result.append('\r');
                case 't' -> result.append('\t');
                case 'b' -> result.append('\b');
                case 'f' -> result.append('\f');
                case 'u' -> {
                    if (cursor + 4 > input.length()) throw error("Bad unicode escape");
                    try {
                        result.append((char) Integer.parseInt(input.substring(cursor, cursor + 4), 16));
                    } catch (NumberFormatException bad) {
                        throw error("Bad unicode escape");
                    }
                    cursor += 4;
                }
                case '\\', '"', '\'' -> result.append(escaped);
                default -> throw error("Bad escape \\" + escaped);
            }
        }
        throw error("Unclosed quoted string");
    }

    private Tag readValue() throws CommandSyntaxException {
        skipSpace();
        if (!canRead()) throw error("Expected a value");
        char c = peek();
        if (c == '{') return readCompound();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        return bareValue(readString());
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag compound = new CompoundTag();
        skipSpace();
        if (canRead() && peek() == '}') {
            cursor++;
            return compound;
        }
        do {
            String key = readString();
            expect(':');
            compound.put(key, readValue());
        } while (next('}'));
        return compound;
    }

    private Tag readList() throws CommandSyntaxException {
        expect('[');
        if (cursor + 1 < input.length() && input.charAt(cursor + 1) == ';' && "BIL".indexOf(peek()) >= 0) {
            return readArray();
        }
        ListTag list = new ListTag();
        skipSpace();
        if (canRead() && peek() == ']') {
            cursor++;
            return list;
        }
        do {
            int start = cursor;
            Tag element = readValue();
            if (!list.isEmpty() && element.getId() != list.elementType()) {
                cursor = start;
                throw error("List elements must all have one type");
            }
            list.add(element);
        } while (next(']'));
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        byte type = switch (peek()) {
            case 'B' -> Tag.BYTE_ARRAY;
            case 'I' -> Tag.INT_ARRAY;
            default -> Tag.LONG_ARRAY;
        };
        cursor += 2;
        List<Long> values = new ArrayList<>();
        skipSpace();
        if (canRead() && peek() == ']') {
            cursor++;
        } else {
            do {
                int start = cursor;
                Tag element = readValue();
                if (!(element instanceof NumericTag number) || number.type() >= Tag.FLOAT) {
                    cursor = start;
                    throw error("Array element of the wrong type");
                }
                values.add(number.value().longValue());
            } while (next(']'));
        }
        return new ArrayTag(type, values.stream().mapToLong(Long::longValue).toArray());
    }

    private static Tag bareValue(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        try {
            if (lower.matches("[-+]?[0-9]+[bslBSL]?")) {
                char suffix = lower.charAt(lower.length() - 1);
                String digits = Character.isDigit(suffix) ? lower : lower.substring(0, lower.length() - 1);
                return switch (suffix) {
                    case 'b' -> new NumericTag(Tag.BYTE, Byte.parseByte(digits));
                    case 's' -> new NumericTag(Tag.SHORT, Short.parseShort(digits));
                    case 'l' -> new NumericTag(Tag.LONG, Long.parseLong(digits));
                    default -> new NumericTag(Tag.INT, Integer.parseInt(digits));
                };
            }
            if (lower.matches(NUMBER + "f")) return new NumericTag(Tag.FLOAT, Float.parseFloat(lower.substring(0, lower.length() - 1)));
            if (lower.matches(NUMBER + "d")) return new NumericTag(Tag.DOUBLE, Double.parseDouble(lower.substring(0, lower.length() - 1)));
            if (lower.matches(NUMBER) && (lower.contains(".") || lower.contains("e"))) return new NumericTag(Tag.DOUBLE, Double.parseDouble(lower));
        } catch (NumberFormatException outOfRange) {
            return StringTag.valueOf(text);
        }
        if (lower.equals("true")) return new NumericTag(Tag.BYTE, 1);
        if (lower.equals("false")) return new NumericTag(Tag.BYTE, 0);
        return StringTag.valueOf(text);
    }
}
