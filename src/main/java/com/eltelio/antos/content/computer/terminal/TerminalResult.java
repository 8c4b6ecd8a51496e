/*
 * The answer to one terminal input: its status, the output lines (plain or TerminalText strings),
 * the directory the terminal is in afterwards, whether the screen is cleared first, and the file
 * to open ("" for none). ERROR answers are sent with result code 5, which the client shows as
 * errors.
 */
package com.eltelio.antos.content.computer.terminal;

import java.util.List;

public record TerminalResult(Status status, List<String> lines, String directory, boolean clear, String open) {
    public TerminalResult {
        lines = List.copyOf(lines);
        directory = directory == null ? "/" : directory;
        open = open == null ? "" : open;
    }

    public enum Status {
        SUCCESS, OPEN, ERROR
    }
}
