/* Stand-in for Brigadier written for this project from its callers; not the real library. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Command tree over sources of type S; input is the command line without a leading slash. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the literal under the root; a literal of the same name already there absorbs it (see CommandNode.addChild). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContext<>(source, input));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.reader();
        CommandContext<S> context = parse.context();
        if (reader.canRead()) {
            if (parse.error() != null) throw parse.error();
            String message = context.getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command";
            throw new CommandSyntaxException(message, reader.getString(), reader.getCursor());
        }
        if (context.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
        }
        return context.getCommand().run(context);
    }

    /**
     * Suggestions for the word at the end of the parsed input: the children of the deepest node
     * that ends before the last word, each filtered by its requirement.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.reader().getString();
        CommandContext<S> context = parse.context();
        CommandNode<S> parent = root;
        int start = 0;
        List<CommandContext.ParsedNode<S>> nodes = context.getNodes();
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (nodes.get(i).end() < input.length()) {
                parent = nodes.get(i).node();
                start = nodes.get(i).end() + 1;
                break;
            }
        }
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
                // a provider that cannot run here offers nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        ParseResults<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : relevantChildren(node, original)) {
            if (!child.canUse(context.getSource())) continue;
            StringReader reader = new StringReader(original);
            CommandContext<S> next;
            try {
                next = child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
                continue;
            }
            ParseResults<S> candidate;
            if (reader.canRead(2) && !child.getChildren().isEmpty()) {
                reader.skip();
                candidate = parseNodes(child, reader, next);
            } else {
                candidate = new ParseResults<>(next, reader, null);
            }
            if (best == null || rank(candidate) > rank(best)) best = candidate;
        }
        return best != null ? best : new ParseResults<>(context, original, error);
    }

    /** A literal that matches the next word shadows every other child; otherwise all argument children are tried. */
    private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader) {
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.matches(reader)) return List.of(child);
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    /** Complete and runnable beats complete, which beats partial; then the one that read further. */
    private static long rank(ParseResults<?> result) {
        boolean complete = !result.reader().canRead();
        int tier = complete ? (result.context().getCommand() != null ? 2 : 1) : 0;
        return (long) tier << 32 | result.reader().getCursor();
    }
}
