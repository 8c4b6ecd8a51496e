/*
 * Holds one parsed terminal command in a normalised, immutable form.
 */
package com.eltelio.antos.content.computer.terminal;

import java.util.List;
import java.util.Locale;

/** One parsed command. Names are case-insensitive; arguments keep order and original text. */
public record TerminalCommand(String name, List<String> arguments, String rawInput) {
	/**
	 * Lowercases the name, copies arguments into an unmodifiable list and turns a null rawInput
	 * into "".
	 */
	public TerminalCommand {
		name = name.toLowerCase(Locale.ROOT);
		arguments = List.copyOf(arguments);
		rawInput = rawInput == null ? "" : rawInput;
	}
}
