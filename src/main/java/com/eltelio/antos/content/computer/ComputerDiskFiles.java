/*
 * Loads disk text files from resources and copies a disk's listed files into a computer file
 * system when the disk is activated. `load` builds the source map keyed by each file's path below
 * `computer/disk_file/`, and `sourceId` maps a disk entry's source to the same key form. `copy`
 * places each entry with `destination`, turns paint files into encoded canvases through `paint`,
 * creates parent folders and writes the file. `copy` records every placed file in the
 * `DiskProfileState` under `owner|path`, so repeated activations never copy or overwrite it again.
 */
package com.eltelio.antos.content.computer;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.computer.paint.AntPaintCanvas;
import com.eltelio.antos.content.computer.paint.AntPaintFile;
import com.eltelio.antos.content.computer.paint.AntPaintFileCodec;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.DiskFeatures;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ComputerDiskFiles {
    private ComputerDiskFiles() {
    }

    /**
     * Reads one byte past the 65536-byte limit so an oversized file is caught without reading all
     * of it, then also limits the decoded text to 16384 characters. A failing file is logged and
     * left out, and the returned map is unmodifiable.
     */
    public static Map<Identifier, String> load(ResourceManager manager) {
        Map<Identifier, String> files = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Resource> entry : manager.listResources("computer/disk_file", id -> true).entrySet()) {
            // Drops the folder prefix, so `antos:computer/disk_file/readme.txt` is stored as
            // `antos:readme.txt`.
            Identifier file = Identifier.fromNamespaceAndPath(entry.getKey().getNamespace(), entry.getKey().getPath().substring("computer/disk_file/".length()));
            try (InputStream stream = entry.getValue().open()) {
                byte[] bytes = stream.readNBytes(65537);
                if (bytes.length > 65536) {
                    throw new IllegalArgumentException("Disk file is too large");
                }
                String text = new String(bytes, StandardCharsets.UTF_8);
                if (text.length() > 16384) {
                    throw new IllegalArgumentException("Disk file is too large");
                }
                files.put(file, text);
            } catch (Exception exception) {
                AntOS.LOGGER.warn("Cannot load disk file {}", file, exception);
            }
        }
        return Map.copyOf(files);
    }

    /**
     * Removes only the first matching prefix, so `antos:disk_files/a.txt` and `antos:a.txt` both
     * give `antos:a.txt`. Paths without any of the prefixes are kept as they are.
     */
    public static Identifier sourceId(Identifier source) {
        String path = source.getPath();
        for (String prefix : new String[]{"computer/disk_file/", "disk_file/", "disk_files/"}) {
            if (path.startsWith(prefix)) {
                path = path.substring(prefix.length());
                break;
            }
        }
        return Identifier.fromNamespaceAndPath(source.getNamespace(), path);
    }

    public static String destination(ComputerGuideData.Disk disk, DiskFeatures.File file) {
        return destination("Disks", Component.translatable(disk.titleKey()).getString(), file);
    }

    /**
     * A path that already contains a folder is used as given. A bare name goes under
     * `root/title/`, where the title keeps only letters, digits, spaces, underscores and hyphens.
     * The title is cut so the whole path fits 64 characters, counting 3 for separators: with root
     * `Disks` and `notes.txt`, it gets 64-9-5-3 = 47 characters. `Math.max` keeps at least one
     * character, so a long name can still exceed 64 and is then rejected by `copy`.
     */
    public static String destination(String root, String folder, DiskFeatures.File file) {
        String path = file.path().replace('\\', '/');
        if (path.endsWith(".paint")) {
            // Six is the length of ".paint".
            path = path.substring(0, path.length() - 6) + ".antpaint";
        }
        if (!path.contains("/")) {
            String title = folder.replaceAll("[^\\p{L}\\p{N} _-]", "_");
            int available = Math.max(1, 64 - path.length() - root.length() - 3);
            if (title.length() > available) {
                title = title.substring(0, available);
            }
            path = root + "/" + title + "/" + path;
        }
        return ComputerFileSystem.normalize(path);
    }

    public static void copy(ComputerFileSystem files, DiskProfileState state, ComputerGuideData.Disk disk, Map<Identifier, String> sources, String player, long time) {
        copy(files, state, disk.id().toString(), "Disks", Component.translatable(disk.titleKey()).getString(), disk.features().files(), sources, player, time);
    }

    public static void copy(ComputerFileSystem files, DiskProfileState state, String owner, String root, String folder, List<DiskFeatures.File> entries, Map<Identifier, String> sources, String player, long time) {
        for (DiskFeatures.File file : entries) {
            // The key uses the entry's raw path, not the resolved destination, so a changed disk
            // title does not cause a second copy.
            String key = owner + "|" + file.path();
            if (state.hasFile(key)) {
                continue;
            }
            String path = destination(root, folder, file);
            // Rejected paths are not recorded, so they are checked again on every activation.
            if (path.length() > 64 || path.contains("..") || path.indexOf(0) >= 0 || path.indexOf('\n') >= 0 || path.indexOf('\r') >= 0
                    || ComputerFileSystem.isProtected(path)) {
                AntOS.LOGGER.warn("Ignoring unsafe file path {} on {}", path, owner);
                continue;
            }
            // An existing file at the destination is recorded as copied without being overwritten,
            // which keeps the player's edits.
            if (files.get(path) != null) {
                state.recordFile(key, path);
                continue;
            }
            String contents = sources.get(sourceId(file.source()));
            if (contents == null) {
                AntOS.LOGGER.warn("{} refers to missing file {}", owner, file.source());
                continue;
            }
            try {
                // Only plain text gets the `{player}` substitution; paint data is re-encoded
                // instead.
                contents = path.endsWith(".antpaint") ? paint(contents, path, time) : contents.replace("{player}", player);
                // A folder that cannot be created, or a name taken by a non-folder, skips the file
                // without recording it.
                if (!directories(files, path)) {
                    continue;
                }
                var result = files.createTextFile(path, contents);
                if (result.successful()) {
                    state.recordFile(key, path);
                } else {
                    AntOS.LOGGER.warn("Cannot copy {} file {}: {}", owner, path, result.error());
                }
            } catch (RuntimeException exception) {
                AntOS.LOGGER.warn("Cannot copy {} file {}", owner, path, exception);
            }
        }
    }

    /**
     * Walks each slash from index 1, so a leading slash is not treated as an empty folder. For
     * example, `/Disks/Intro/a.txt` ensures `/Disks` and then `/Disks/Intro`. Returns false if
     * creation fails or an existing entry is not a folder.
     */
    private static boolean directories(ComputerFileSystem files, String path) {
        for (int slash = path.indexOf('/', 1); slash >= 0; slash = path.indexOf('/', slash + 1)) {
            String directory = path.substring(0, slash);
            if (files.get(directory) == null && !files.createDirectory(directory).successful()) {
                return false;
            }
            if (files.get(directory).type() != com.eltelio.antos.content.computer.ComputerFileSystem.ComputerFile.Type.DIRECTORY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts either JSON whose `pixels` array has 24 rows of 32 `0`/`1` characters, where `1`
     * sets a pixel, or Base64 of an encoded paint file, whose canvas is copied. Either way the
     * canvas is re-encoded with a fresh random id, the last path segment as its name and `time` as
     * both timestamps. It is returned as Base64 text, and parse errors propagate to the caller.
     */
    public static String paint(String text, String path, long time) {
        AntPaintCanvas canvas;
        if (text.stripLeading().startsWith("{")) {
            JsonObject object = JsonParser.parseString(text).getAsJsonObject();
            JsonArray rows = object.getAsJsonArray("pixels");
            if (rows == null || rows.size() != 24) {
                throw new IllegalArgumentException("Paint needs 24 pixel rows");
            }
            canvas = new AntPaintCanvas();
            for (int y = 0; y < rows.size(); y++) {
                String row = rows.get(y).getAsString();
                if (row.length() != 32 || !row.matches("[01]{32}")) {
                    throw new IllegalArgumentException("Paint rows need 32 binary pixels");
                }
                for (int x = 0; x < row.length(); x++) {
                    canvas.set(x, y, row.charAt(x) == '1');
                }
            }
        } else {
            canvas = AntPaintFileCodec.decode(Base64.getDecoder().decode(text.strip())).canvas().copy();
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return Base64.getEncoder().encodeToString(AntPaintFileCodec.encode(new AntPaintFile(UUID.randomUUID().toString(), name, canvas, time, time)));
    }
}
