/*
 * Moves AntOS saved-data files from the root of the world's data folder into an "antos" subfolder,
 * checks whether a stored file already holds an expected tag, and builds SavedDataType instances
 * in the antos namespace. migrateLegacyPrefix lists the legacy files that match a prefix and
 * passes each bare id to migrateLegacyFile. isWritten reads the file at the path that the antos
 * identifier resolves to under the data folder. create turns a decoder and encoder pair into the
 * codec that SavedDataType needs.
 */
package com.eltelio.antos.content;

import com.eltelio.antos.AntOS;
import com.mojang.serialization.Codec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

public final class AntOSSavedDataType {
    private AntOSSavedDataType() {
    }

    public static void migrateLegacyFile(MinecraftServer server, String id) {
        Path dataFolder = server.getWorldPath(LevelResource.DATA);
        Path legacy = dataFolder.resolve(id + ".dat");
        Path current = dataFolder.resolve("antos").resolve(id + ".dat");
        // Does nothing when there is no legacy file or the new file already exists, so an existing
        // file is never overwritten and repeated calls change nothing. The legacy file is copied,
        // not moved, so it stays in place.
        if (!Files.exists(legacy) || Files.exists(current)) return;

        // The copy is written under a ".migrating" name and only then moved to the final name, so
        // an interrupted copy never appears as valid data.
        Path temp = current.resolveSibling(current.getFileName() + ".migrating");
        try {
            Files.createDirectories(current.getParent());
            Files.copy(legacy, temp, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(temp, current, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // Falls back to a plain move when the file system cannot move atomically.
                Files.move(temp, current);
            }
        } catch (IOException exception) {
            // Removes any partial temp file, then rethrows unchecked so the caller fails instead
            // of starting with empty data.
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
            AntOS.LOGGER.error("Could not migrate AntOS saved data {}; refusing to load it empty", id, exception);
            throw new UncheckedIOException("Could not migrate AntOS saved data " + legacy, exception);
        }
    }

    /**
     * Returns true only when the file exists, reads as compressed NBT and has a "data" compound
     * equal to expected. Any read or parse failure gives false.
     */
    public static boolean isWritten(MinecraftServer server, String id, CompoundTag expected) {
        Path file = Identifier.fromNamespaceAndPath("antos", id)
                .withSuffix(".dat")
                .resolveAgainst(server.getWorldPath(LevelResource.DATA));
        if (!Files.isRegularFile(file)) return false;
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap())
                    .getCompound("data")
                    .filter(expected::equals)
                    .isPresent();
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    public static void migrateLegacyPrefix(MinecraftServer server, String prefix) {
        Path dataFolder = server.getWorldPath(LevelResource.DATA);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dataFolder, prefix + "*.dat")) {
            for (Path file : files) {
                // Strips only a trailing ".dat" to get the id, for example "foo_1.dat" becomes
                // "foo_1". An UncheckedIOException from migrateLegacyFile is not caught here and
                // propagates.
                migrateLegacyFile(server, file.getFileName().toString().replaceFirst("\\.dat$", ""));
            }
        } catch (IOException exception) {
            // Only failures to open or walk the directory reach this handler, and they are logged
            // rather than thrown.
            AntOS.LOGGER.warn("Could not migrate AntOS saved data files with prefix {}", prefix, exception);
        }
    }

    public static <T extends SavedData> SavedDataType<T> create(String id, Supplier<T> factory,
                                                                Function<CompoundTag, T> decoder,
                                                                BiFunction<T, CompoundTag, CompoundTag> encoder) {
        // Each save encodes into a fresh empty CompoundTag, so the encoder never sees tags left
        // over from an earlier save.
        Codec<T> codec = CompoundTag.CODEC.xmap(decoder,
                value -> encoder.apply(value, new CompoundTag()));
        return new SavedDataType<>(Identifier.fromNamespaceAndPath("antos", id), factory, codec, null);
    }
}
