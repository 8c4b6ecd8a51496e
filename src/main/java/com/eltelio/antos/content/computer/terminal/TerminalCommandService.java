/*
 * The terminal's built-in shell, which answers what the datapack commands leave unhandled: help,
 * clear, pwd, ls, cd, mkdir, touch, cat, write, rm, rmdir, mv and open. Paths are resolved against
 * the current directory, which falls back to the root when it no longer exists. Output lines are
 * TerminalText keys under computer.antos.terminal (help rows name the command; the client looks
 * up its usage and description), plain text for names and file contents, and
 * computer.antos.file_error.<code> for a refused file operation. A failed command answers with
 * the ERROR status. decrypt is run by the client itself, so here it only prints its usage.
 */
package com.eltelio.antos.content.computer.terminal;

import com.eltelio.antos.content.computer.ComputerFileSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class TerminalCommandService {
    /** The order help lists them in, as the client's completion does. */
    private static final List<String> COMMANDS = List.of("help", "clear", "pwd", "ls", "cd", "mkdir", "touch", "cat",
            "write", "rm", "rmdir", "mv", "open", "decrypt");

    public TerminalResult execute(TerminalFileSystem files, String directory, String input) {
        String current = current(files, directory);
        var parsed = TerminalCommandParser.parse(input);
        if (!parsed.isSuccess()) {
            return error(current, TerminalText.of("error.parse"));
        }
        String name = parsed.command().name();
        List<String> arguments = parsed.command().arguments();
        int count = arguments.size();
        try {
            return switch (name) {
                case "help" -> help(current, arguments);
                case "clear" -> count == 0 ? new TerminalResult(TerminalResult.Status.SUCCESS, List.of(), current, true, "") : usage(current, name);
                case "pwd" -> count == 0 ? success(current, List.of(current)) : usage(current, name);
                case "ls" -> count <= 1 ? list(files, current, count == 0 ? "." : arguments.get(0)) : usage(current, name);
                case "cd" -> count <= 1 ? change(files, current, count == 0 ? "/" : arguments.get(0)) : usage(current, name);
                case "mkdir" -> count == 1 ? result(current, files.createDirectory(files.normalize(arguments.get(0), current))) : usage(current, name);
                case "touch" -> count == 1 ? touch(files, current, arguments.get(0)) : usage(current, name);
                case "cat" -> count == 1 ? cat(files, current, arguments.get(0)) : usage(current, name);
                case "write" -> count >= 2 ? write(files, current, arguments.get(0), String.join(" ", arguments.subList(1, count))) : usage(current, name);
                case "rm" -> count == 1 ? remove(files, current, arguments.get(0), false) : usage(current, name);
                case "rmdir" -> count == 1 ? remove(files, current, arguments.get(0), true) : usage(current, name);
                case "mv" -> count == 2 ? move(files, current, arguments.get(0), arguments.get(1)) : usage(current, name);
                case "open" -> count == 1 ? open(files, current, arguments.get(0)) : usage(current, name);
                case "decrypt" -> usage(current, name);
                default -> error(current, TerminalText.of("error.unknown_command", name));
            };
        } catch (IllegalArgumentException exception) {
            return fileError(current, "invalid_path");
        }
    }

    private static TerminalResult help(String current, List<String> arguments) {
        if (arguments.isEmpty()) {
            List<String> lines = new ArrayList<>();
            lines.add(TerminalText.of("help.header"));
            COMMANDS.forEach(command -> lines.add(TerminalText.of("help.row", command)));
            return success(current, lines);
        }
        if (arguments.size() > 1) {
            return usage(current, "help");
        }
        String topic = arguments.get(0).toLowerCase(Locale.ROOT);
        return COMMANDS.contains(topic) ? success(current, List.of(TerminalText.of("help.row", topic)))
                : error(current, TerminalText.of("error.unknown_command", topic));
    }

    /** A folder's entries, folders marked; a file names itself. */
    private static TerminalResult list(TerminalFileSystem files, String current, String path) {
        Optional<TerminalFileSystem.Entry> target = files.find(path, current);
        if (target.isEmpty()) return fileError(current, "not_found");
        if (!target.get().isDirectory()) return success(current, List.of(target.get().name()));
        List<String> lines = new ArrayList<>();
        for (TerminalFileSystem.Entry entry : files.list(target.get().path())) {
            lines.add(entry.isDirectory() ? TerminalText.of("ls.directory", entry.name()) : entry.name());
        }
        if (lines.isEmpty()) lines.add(TerminalText.of("ls.empty"));
        return success(current, lines);
    }

    private static TerminalResult change(TerminalFileSystem files, String current, String path) {
        Optional<TerminalFileSystem.Entry> target = files.find(path, current);
        if (target.isEmpty()) return fileError(current, "not_found");
        if (!target.get().isDirectory()) return fileError(current, "not_directory");
        return success(target.get().path(), List.of());
    }

    /** Makes an empty text file; an existing entry is left as it is. */
    private static TerminalResult touch(TerminalFileSystem files, String current, String path) {
        if (files.find(path, current).isPresent()) return success(current, List.of());
        return result(current, files.createTextFile(files.normalize(path, current), ""));
    }

    /** The file's lines; the terminal's control characters are blanked so no line reads as styled. */
    private static TerminalResult cat(TerminalFileSystem files, String current, String path) {
        Optional<TerminalFileSystem.Entry> target = files.find(path, current);
        if (target.isEmpty()) return fileError(current, "not_found");
        if (target.get().isDirectory()) return fileError(current, "is_directory");
        if (target.get().path().toLowerCase(Locale.ROOT).endsWith(".antpaint")) {
            return error(current, TerminalText.of("error.painting"));
        }
        String contents = target.get().contents().replace("\r", "").replace('\u0001', ' ').replace('\u0002', ' ').replace('\u0003', ' ');
        if (contents.isEmpty()) return success(current, List.of());
        List<String> lines = new ArrayList<>(List.of(contents.split("\n", -1)));
        if (lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
        return success(current, lines);
    }

    /** Replaces the file's text, making the file when it is missing. */
    private static TerminalResult write(TerminalFileSystem files, String current, String path, String text) {
        String resolved = files.normalize(path, current);
        return result(current, files.find(path, current).isPresent() ? files.writeTextFile(resolved, text)
                : files.createTextFile(resolved, text));
    }

    /** rm takes files only and rmdir empty folders only. */
    private static TerminalResult remove(TerminalFileSystem files, String current, String path, boolean folder) {
        Optional<TerminalFileSystem.Entry> target = files.find(path, current);
        if (target.isEmpty()) return fileError(current, "not_found");
        if (target.get().isDirectory() != folder) return fileError(current, folder ? "not_directory" : "is_directory");
        return result(current, files.delete(target.get().path()));
    }

    /** A target that is an existing folder (other than the source) receives the source under its name. */
    private static TerminalResult move(TerminalFileSystem files, String current, String from, String to) {
        Optional<TerminalFileSystem.Entry> source = files.find(from, current);
        if (source.isEmpty()) return fileError(current, "not_found");
        String target = files.normalize(to, current);
        Optional<TerminalFileSystem.Entry> existing = files.find(target, "/");
        if (existing.isPresent() && existing.get().isDirectory() && !existing.get().path().equalsIgnoreCase(source.get().path())) {
            target = files.normalize(source.get().name(), target);
        }
        return result(current, files.move(source.get().path(), target));
    }

    private static TerminalResult open(TerminalFileSystem files, String current, String path) {
        Optional<TerminalFileSystem.Entry> target = files.find(path, current);
        if (target.isEmpty()) return fileError(current, "not_found");
        if (target.get().isDirectory()) return fileError(current, "is_directory");
        return new TerminalResult(TerminalResult.Status.OPEN, List.of(), current, false, target.get().path());
    }

    /** The directory the terminal is in, or the root when it is missing or no folder. */
    private static String current(TerminalFileSystem files, String directory) {
        try {
            Optional<TerminalFileSystem.Entry> entry = files.find(directory == null ? "/" : directory, "/");
            return entry.isPresent() && entry.get().isDirectory() ? entry.get().path() : "/";
        } catch (IllegalArgumentException exception) {
            return "/";
        }
    }

    private static TerminalResult result(String current, ComputerFileSystem.Result result) {
        return result.successful() ? success(current, List.of()) : fileError(current, result.error());
    }

    private static TerminalResult usage(String current, String command) {
        return error(current, TerminalText.of("error.usage", TerminalText.PREFIX + "help.usage." + command));
    }

    private static TerminalResult fileError(String current, String code) {
        return error(current, TerminalText.raw("computer.antos.file_error." + code));
    }

    private static TerminalResult success(String current, List<String> lines) {
        return new TerminalResult(TerminalResult.Status.SUCCESS, lines, current, false, "");
    }

    private static TerminalResult error(String current, String line) {
        return new TerminalResult(TerminalResult.Status.ERROR, List.of(line), current, false, "");
    }
}
