/* Stand-in for Brigadier written for this project from its callers; not the real library. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** One run of unquoted characters (letters, digits, _ - . +). */
    public static StringArgumentType word() { return new StringArgumentType(false); }

    /** The rest of the input, spaces included. */
    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw new CommandSyntaxException("Expected a word", reader.getString(), start);
        return word;
    }
}
