/* Stand-in for Brigadier written for this project from its callers; not the real library. */
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable: each with* call returns a copy, so the parser can try branches without undoing. */
public final class CommandContext<S> {
    /** A node that matched input[start, end). */
    public record ParsedNode<S>(CommandNode<S> node, int start, int end) {}

    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final List<ParsedNode<S>> nodes;
    private final Command<S> command;

    public CommandContext(S source, String input) {
        this(source, input, Map.of(), List.of(), null);
    }

    private CommandContext(S source, String input, Map<String, Object> arguments, List<ParsedNode<S>> nodes, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.nodes = nodes;
        this.command = command;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public List<ParsedNode<S>> getNodes() { return nodes; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is " + value.getClass().getName() + ", not " + type.getName());
        }
        return type.cast(value);
    }

    public CommandContext<S> withArgument(String name, Object value) {
        Map<String, Object> copy = new LinkedHashMap<>(arguments);
        copy.put(name, value);
        return new CommandContext<>(source, input, copy, nodes, command);
    }

    /** Records a matched node; its command (possibly null) becomes the one this context would run. */
    public CommandContext<S> withNode(CommandNode<S> node, int start, int end) {
        List<ParsedNode<S>> copy = new ArrayList<>(nodes);
        copy.add(new ParsedNode<>(node, start, end));
        return new CommandContext<>(source, input, arguments, List.copyOf(copy), node.getCommand());
    }
}
