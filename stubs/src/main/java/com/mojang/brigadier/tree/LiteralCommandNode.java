/* Stand-in for Brigadier written for this project from its callers; not the real library. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    @Override
    public String getName() { return literal; }

    /** True when the reader stands on this literal as a whole word. */
    public boolean matches(StringReader reader) {
        String rest = reader.getRemaining();
        return rest.startsWith(literal) && (rest.length() == literal.length() || rest.charAt(literal.length()) == ' ');
    }

    /**
     * Returns a new context with this node and its range recorded, unlike Brigadier, whose parse
     * returns nothing and records them into a CommandContextBuilder passed in.
     */
    @Override
    public CommandContext<S> parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!matches(reader)) throw new CommandSyntaxException("Expected literal " + literal, reader.getString(), start);
        reader.setCursor(start + literal.length());
        return context.withNode(this, start, reader.getCursor());
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(literal);
        return builder.buildFuture();
    }
}
