/*
 * Splits one terminal input line into a TerminalCommand. Words are separated by whitespace; a
 * backslash takes the next character literally ("my\ file" is one word), double quotes group a
 * word and still honour backslashes, single quotes group a word literally. Input that is blank,
 * longer than 256 characters, holds control characters, ends inside quotes or after a lone
 * backslash, or starts with an empty word fails.
 */
package com.eltelio.antos.content.computer.terminal;

import java.util.ArrayList;
import java.util.List;

public final class TerminalCommandParser {
    private static final int MAX_INPUT = 256;
    private static final Result FAILURE = new Result(null);

    private TerminalCommandParser() {
    }

    public static Result parse(String input) {
        if (input == null || input.isBlank() || input.length() > MAX_INPUT) {
            return FAILURE;
        }
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        char quote = 0;
        for (int index = 0; index < input.length(); index++) {
            char c = input.charAt(index);
            if (Character.isISOControl(c) && c != '\t') {
                return FAILURE;
            }
            if (c == '\\' && quote != '\'') {
                if (++index >= input.length()) {
                    return FAILURE;
                }
                word.append(input.charAt(index));
                inWord = true;
            } else if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    word.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (quote != 0) {
            return FAILURE;
        }
        if (inWord) {
            words.add(word.toString());
        }
        if (words.isEmpty() || words.get(0).isEmpty()) {
            return FAILURE;
        }
        return new Result(new TerminalCommand(words.get(0), words.subList(1, words.size()), input));
    }

    /** A parsed command, or a failure whose command is null. */
    public record Result(TerminalCommand command) {
        public boolean isSuccess() {
            return command != null;
        }
    }
}
