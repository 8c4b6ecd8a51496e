/*
 * A workspace's folders and text files, kept by absolute path in path order. Paintings are text
 * files holding Base64 and are told apart by their ".antpaint" name. Paths are compared without
 * regard to case, so "/Notes.txt" and "/notes.txt" are the same entry, while the entry keeps the
 * case it was made with. The root "/" always exists and is not stored. A new workspace starts
 * with /documents, /pictures and the protected /system. Limits: 64 characters a path, 128
 * entries, 16384 characters a file and 65536 UTF-8 bytes in all. Failing operations change nothing
 * and give an error code the client shows as computer.antos.file_error.<code>. load and save turn
 * the entries into the tag the account's workspace snapshot keeps them in: a list "Entries" of
 * {Path, Type, Contents}.
 */
package com.eltelio.antos.content.computer;

import com.eltelio.antos.content.computer.paint.AntPaintFileCodec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class ComputerFileSystem {
    private static final String PROTECTED = "/system";
    private static final String PAINTING = ".antpaint";
    private static final int MAX_PATH = 64;
    private static final int MAX_ENTRIES = 128;
    private static final int MAX_FILE = 16384;
    private static final int MAX_BYTES = 65536;
    private static final Result OK = new Result(true, "");

    private final Map<String, ComputerFile> files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** The entry at this path (any case), or null; the root is not an entry. */
    public ComputerFile get(String path) {
        return path == null ? null : files.get(normalize(path));
    }

    /**
     * Adds the leading slash and drops empty segments, so "Disks//a/" becomes "/Disks/a". "." and
     * ".." are kept for the checks to refuse.
     */
    public static String normalize(String path) {
        StringBuilder result = new StringBuilder();
        for (String part : (path == null ? "" : path).split("/")) {
            if (!part.isEmpty()) result.append('/').append(part);
        }
        return result.isEmpty() ? "/" : result.toString();
    }

    /** /system and everything in it, in any case; the root is not protected. */
    public static boolean isProtected(String path) {
        String lower = normalize(path).toLowerCase(Locale.ROOT);
        return lower.equals(PROTECTED) || lower.startsWith(PROTECTED + "/");
    }

    public Result createDirectory(String path) {
        path = normalize(path);
        String error = checkNew(path);
        if (error != null) return failure(error);
        files.put(path, new ComputerFile(path, ComputerFile.Type.DIRECTORY, ""));
        return OK;
    }

    public Result createTextFile(String path, String contents) {
        path = normalize(path);
        contents = contents == null ? "" : contents;
        String error = checkNew(path);
        if (error == null) error = checkContents(path, contents, 0);
        if (error != null) return failure(error);
        files.put(path, new ComputerFile(path, ComputerFile.Type.TEXT, contents));
        return OK;
    }

    /** Replaces the contents of an existing text file. */
    public Result writeTextFile(String path, String contents) {
        path = normalize(path);
        contents = contents == null ? "" : contents;
        String error = checkPath(path);
        ComputerFile file = files.get(path);
        if (error == null && file == null) error = "not_found";
        if (error == null && file.type() == ComputerFile.Type.DIRECTORY) error = "is_directory";
        if (error == null) error = checkContents(path, contents, bytes(file.contents()));
        if (error != null) return failure(error);
        files.put(path, new ComputerFile(file.path(), ComputerFile.Type.TEXT, contents));
        return OK;
    }

    /**
     * Renames or moves a file or a folder with everything in it. A new name that differs only in
     * case is allowed; a file may not gain or lose the painting extension.
     */
    public Result move(String from, String to) {
        from = normalize(from);
        to = normalize(to);
        String error = checkPath(from);
        if (error == null) error = checkPath(to);
        ComputerFile source = files.get(from);
        if (error == null && source == null) error = "not_found";
        if (error != null) return failure(error);
        if (source.path().equals(to)) return OK;
        String lowerFrom = source.path().toLowerCase(Locale.ROOT);
        String lowerTo = to.toLowerCase(Locale.ROOT);
        if (files.containsKey(to) && !lowerTo.equals(lowerFrom)) return failure("exists");
        if (lowerTo.startsWith(lowerFrom + "/")) return failure("into_itself");
        error = checkParent(to);
        if (error != null) return failure(error);
        if (source.type() == ComputerFile.Type.TEXT && painting(source.path()) != painting(to)) return failure("type_change");
        List<ComputerFile> moved = new ArrayList<>();
        for (ComputerFile file : files.values()) {
            if (file == source || file.path().toLowerCase(Locale.ROOT).startsWith(lowerFrom + "/")) {
                String path = to + file.path().substring(source.path().length());
                if (path.length() > MAX_PATH) return failure("too_long");
                moved.add(new ComputerFile(path, file.type(), file.contents()));
            }
        }
        files.keySet().removeIf(path -> path.equalsIgnoreCase(lowerFrom) || path.toLowerCase(Locale.ROOT).startsWith(lowerFrom + "/"));
        for (ComputerFile file : moved) files.put(file.path(), file);
        return OK;
    }

    /** Deletes a file or an empty folder; with tree, a folder goes with everything in it. */
    public Result delete(String path, boolean tree) {
        path = normalize(path);
        String error = checkPath(path);
        ComputerFile file = files.get(path);
        if (error == null && file == null) error = "not_found";
        if (error != null) return failure(error);
        String inside = file.path().toLowerCase(Locale.ROOT) + "/";
        boolean empty = files.keySet().stream().noneMatch(key -> key.toLowerCase(Locale.ROOT).startsWith(inside));
        if (!empty && !tree) return failure("not_empty");
        files.keySet().removeIf(key -> key.equalsIgnoreCase(file.path()) || key.toLowerCase(Locale.ROOT).startsWith(inside));
        return OK;
    }

    /**
     * One row per entry in path order: "DIRECTORY\tpath" for folders, "IMAGE\tpath\tbytes" for
     * paintings and "TEXT\tpath\tbytes" for other files.
     */
    public List<String> list() {
        List<String> rows = new ArrayList<>();
        for (ComputerFile file : files.values()) {
            if (file.type() == ComputerFile.Type.DIRECTORY) rows.add("DIRECTORY\t" + file.path());
            else rows.add((painting(file.path()) ? "IMAGE\t" : "TEXT\t") + file.path() + "\t" + bytes(file.contents()));
        }
        return rows;
    }

    /** The entries directly inside a folder ("/" for the root), in path order. */
    public List<ComputerFile> children(String directory) {
        String prefix = normalize(directory).equals("/") ? "/" : normalize(directory) + "/";
        List<ComputerFile> children = new ArrayList<>();
        for (ComputerFile file : files.values()) {
            String path = file.path();
            if (path.regionMatches(true, 0, prefix, 0, prefix.length()) && path.indexOf('/', prefix.length()) < 0) children.add(file);
        }
        return children;
    }

    /** Entries without a path are dropped, and an unknown type is read as a text file. */
    static ComputerFileSystem load(CompoundTag tag) {
        ComputerFileSystem fileSystem = new ComputerFileSystem();
        if (!tag.contains("Entries")) {
            for (String path : new String[]{"/documents", "/pictures", PROTECTED}) {
                fileSystem.files.put(path, new ComputerFile(path, ComputerFile.Type.DIRECTORY, ""));
            }
            return fileSystem;
        }
        ListTag entries = tag.getListOrEmpty("Entries");
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.getCompoundOrEmpty(index);
            String path = entry.getStringOr("Path", "");
            ComputerFile.Type type = entry.getStringOr("Type", "").equals(ComputerFile.Type.DIRECTORY.name())
                    ? ComputerFile.Type.DIRECTORY : ComputerFile.Type.TEXT;
            if (!path.isEmpty()) fileSystem.files.put(path, new ComputerFile(path, type, entry.getStringOr("Contents", "")));
        }
        return fileSystem;
    }

    CompoundTag save() {
        ListTag entries = new ListTag();
        for (ComputerFile file : files.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Path", file.path());
            entry.putString("Type", file.type().name());
            entry.putString("Contents", file.contents());
            entries.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Entries", entries);
        return tag;
    }

    /**
     * A path the user may change: not the root, at most 64 characters, no empty, ".", ".." or
     * dot-led segment, no backslash or control character, and outside /system.
     */
    private static String checkPath(String path) {
        if (path.equals("/")) return "invalid_path";
        if (path.length() > MAX_PATH) return "too_long";
        for (String part : path.substring(1).split("/")) {
            if (part.isEmpty() || part.startsWith(".") || part.isBlank()) return "invalid_path";
            for (int index = 0; index < part.length(); index++) {
                char c = part.charAt(index);
                if (c < 32 || c == 127 || c == '\\') return "invalid_path";
            }
        }
        return isProtected(path) ? "protected" : null;
    }

    private String checkNew(String path) {
        String error = checkPath(path);
        if (error == null && files.containsKey(path)) error = "exists";
        if (error == null) error = checkParent(path);
        if (error == null && files.size() >= MAX_ENTRIES) error = "too_many_entries";
        return error;
    }

    private String checkParent(String path) {
        String parent = path.substring(0, path.lastIndexOf('/'));
        if (parent.isEmpty()) return null;
        ComputerFile folder = files.get(parent);
        if (folder == null) return "no_parent";
        return folder.type() == ComputerFile.Type.DIRECTORY ? null : "not_directory";
    }

    /** Size, quota (counting the replaced contents as freed) and, for a painting, readable data. */
    private String checkContents(String path, String contents, int freed) {
        if (contents.length() > MAX_FILE) return "file_too_large";
        int used = 0;
        for (ComputerFile file : files.values()) used += bytes(file.contents());
        if (used - freed + bytes(contents) > MAX_BYTES) return "quota_exceeded";
        if (painting(path)) {
            try {
                AntPaintFileCodec.decode(Base64.getDecoder().decode(contents.strip()));
            } catch (RuntimeException exception) {
                return "invalid_painting";
            }
        }
        return null;
    }

    private static boolean painting(String path) {
        return path.toLowerCase(Locale.ROOT).endsWith(PAINTING);
    }

    private static int bytes(String contents) {
        return contents.getBytes(StandardCharsets.UTF_8).length;
    }

    private static Result failure(String error) {
        return new Result(false, error);
    }

    /** A folder has empty contents. */
    public record ComputerFile(String path, Type type, String contents) {
        public enum Type { DIRECTORY, TEXT }
    }

    /** error is "" when successful. */
    public record Result(boolean successful, String error) {
    }
}
