/* Stand-in for Brigadier written for this project from its callers; not the real library. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The deepest parse found: its context, the reader where it stopped and the error that stopped it (or null). */
public record ParseResults<S>(CommandContext<S> context, StringReader reader, CommandSyntaxException error) {
    public CommandContext<S> getContext() { return context; }
    public StringReader getReader() { return reader; }
}
