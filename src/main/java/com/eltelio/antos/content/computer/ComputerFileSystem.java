/*
 * A workspace's folders and text files, kept by absolute path in path order. Paintings are text
 * files holding Base64. load and save turn the entries into the tag the account's workspace
 * snapshot keeps them in: a list "Entries" of {Path, Type, Contents}.
 */
package com.eltelio.antos.content.computer;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class ComputerFileSystem {
    private final Map<String, ComputerFile> files = new TreeMap<>();

    /** The entry at exactly this path, or null. */
    public ComputerFile get(String path) {
        return files.get(path);
    }

    /** Entries without a path are dropped, and an unknown type is read as a text file. */
    static ComputerFileSystem load(CompoundTag tag) {
        ComputerFileSystem fileSystem = new ComputerFileSystem();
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

    /** A folder has empty contents. */
    public record ComputerFile(String path, Type type, String contents) {
        public enum Type { DIRECTORY, TEXT }
    }
}
