/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The saved data of a level, one gzip NBT file each at {@code <data folder>/<namespace>/<path>.dat}
 * with the encoded data under the root key "data". Loaded data stays cached until the storage goes.
 */
public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<Identifier, Entry<?>> cache = new LinkedHashMap<>();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T data) {
    }

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * The cached data, else the data read from its file, else a new one from the type's constructor.
     * A file that cannot be read or decoded throws rather than being replaced by empty data.
     */
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> cached = cache.get(type.id());
        if (cached != null) return cast(type, cached);
        T data = load(type);
        cache.put(type.id(), new Entry<>(type, data));
        return data;
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> T cast(SavedDataType<T> type, Entry<?> entry) {
        return (T) entry.data();
    }

    private <T extends SavedData> T load(SavedDataType<T> type) {
        Path file = file(type.id());
        if (!Files.isRegularFile(file)) return type.constructor().get();
        try {
            Tag data = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).get("data");
            if (!(data instanceof CompoundTag)) throw new IOException("No data compound in " + file);
            return type.codec().parse(NbtOps.INSTANCE, data).getOrThrow();
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read saved data " + file, exception);
        } catch (IllegalStateException exception) {
            throw new IllegalStateException("Could not decode saved data " + file + ": " + exception.getMessage(), exception);
        }
    }

    /** Writes every cached data that is dirty, then marks it clean. */
    public synchronized void saveAndJoin() {
        for (Entry<?> entry : cache.values()) save(entry);
    }

    private <T extends SavedData> void save(Entry<T> entry) {
        if (!entry.data().isDirty()) return;
        Tag encoded = entry.type().codec().encodeStart(NbtOps.INSTANCE, entry.data()).getOrThrow();
        CompoundTag root = new CompoundTag();
        root.put("data", encoded);
        Path file = file(entry.type().id());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            NbtIo.writeCompressed(root, temp);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not write saved data " + file, exception);
        }
        entry.data().setDirty(false);
    }

    private Path file(Identifier id) {
        return id.withSuffix(".dat").resolveAgainst(dataFolder);
    }
}
