/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.ForwardingOps;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

/** Named tags; equality is structural. Getters give the fallback when the key is missing or of another type. */
public final class CompoundTag implements Tag {
    /** Any format, through NbtOps; NBT ops (also wrapped in RegistryOps) get the tag itself. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag value) {
            return DataResult.success(isNbt(ops) ? (T) value.copy() : NbtOps.INSTANCE.convertTo(ops, value));
        }

        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            Tag tag = isNbt(ops) ? (Tag) input : ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag compound ? DataResult.success(compound.copy()) : DataResult.error(() -> "Not a compound tag: " + input);
        }

        private static boolean isNbt(DynamicOps<?> ops) {
            return ops == NbtOps.INSTANCE || ops instanceof ForwardingOps<?> forwarding && isNbt(forwarding.delegate());
        }
    };
    /**
     * Keys keep their insertion order here, so write and toString list entries in the order they
     * were put. Minecraft's CompoundTag keeps a HashMap, so its order is not fixed.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public boolean contains(String key) { return tags.containsKey(key); }

    /** The tag under key, or null. */
    public Tag get(String key) { return tags.get(key); }

    public Set<String> keySet() { return tags.keySet(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    /** Stores tag under key and returns the tag it replaced, or null. */
    public Tag put(String key, Tag tag) {
        if (key == null || tag == null) throw new NullPointerException("CompoundTag key or value");
        if (tag.getId() == END) throw new IllegalArgumentException("CompoundTag cannot hold an end tag");
        return tags.put(key, tag);
    }

    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }

    public void putInt(String key, int value) { put(key, new NumericTag(INT, value)); }

    public void putLong(String key, long value) { put(key, new NumericTag(LONG, value)); }

    public void putBoolean(String key, boolean value) { put(key, new NumericTag(BYTE, value ? 1 : 0)); }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    /** The compound under key, or a new empty one (not stored). */
    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    /** The list under key, or a new empty one (not stored). */
    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag tag ? tag : new ListTag();
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag tag ? tag.value() : fallback;
    }

    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof NumericTag tag ? tag.value().intValue() : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return tags.get(key) instanceof NumericTag tag ? tag.value().longValue() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tags.get(key) instanceof NumericTag tag ? tag.value().byteValue() != 0 : fallback;
    }

    @Override
    public byte getId() { return COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(END);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringJoiner result = new StringJoiner(",", "{", "}");
        tags.forEach((key, tag) -> result.add((key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.quote(key)) + ":" + tag));
        return result.toString();
    }
}
