/*
 * The terminal's view of a workspace file system. normalize resolves a path typed at the prompt
 * against the current directory: empty and "." parts are skipped and ".." steps up but never above
 * the root, as the client's completion does. The changing operations take resolved paths and
 * remember whether any of them changed the files, so the caller knows to save the workspace.
 */
package com.eltelio.antos.content.computer.terminal;

import com.eltelio.antos.content.computer.ComputerFileSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class TerminalFileSystem {
    private static final int MAX_PATH = 64;

    private final ComputerFileSystem files;
    private boolean changed;

    public TerminalFileSystem(ComputerFileSystem files) {
        this.files = files;
    }

    /**
     * The absolute form of path seen from base. Throws IllegalArgumentException for a result
     * longer than 64 characters or one holding a control character.
     */
    public String normalize(String path, String base) {
        List<String> parts = new ArrayList<>();
        String combined = path.startsWith("/") ? path : base + "/" + path;
        for (String part : combined.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        String result = "/" + String.join("/", parts);
        if (result.length() > MAX_PATH || result.chars().anyMatch(c -> c < 32 || c == 127)) {
            throw new IllegalArgumentException("Invalid terminal path " + path);
        }
        return result;
    }

    /** The entry path names from directory; the root is always there. */
    public Optional<Entry> find(String path, String directory) {
        String resolved = normalize(path, directory);
        if (resolved.equals("/")) return Optional.of(new Entry("/", true, ""));
        ComputerFileSystem.ComputerFile file = files.get(resolved);
        return file == null ? Optional.empty()
                : Optional.of(new Entry(file.path(), file.type() == ComputerFileSystem.ComputerFile.Type.DIRECTORY, file.contents()));
    }

    public List<Entry> list(String directory) {
        return files.children(directory).stream()
                .map(file -> new Entry(file.path(), file.type() == ComputerFileSystem.ComputerFile.Type.DIRECTORY, file.contents()))
                .toList();
    }

    public ComputerFileSystem.Result createDirectory(String path) {
        return track(files.createDirectory(path));
    }

    public ComputerFileSystem.Result createTextFile(String path, String contents) {
        return track(files.createTextFile(path, contents));
    }

    public ComputerFileSystem.Result writeTextFile(String path, String contents) {
        return track(files.writeTextFile(path, contents));
    }

    public ComputerFileSystem.Result move(String from, String to) {
        return track(files.move(from, to));
    }

    public ComputerFileSystem.Result delete(String path) {
        return track(files.delete(path, false));
    }

    /** Whether an operation through this view changed the files. */
    public boolean changed() {
        return changed;
    }

    private ComputerFileSystem.Result track(ComputerFileSystem.Result result) {
        changed |= result.successful();
        return result;
    }

    public record Entry(String path, boolean isDirectory, String contents) {
        public String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }
}
