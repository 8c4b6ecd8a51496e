/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzip binary NBT: a root compound written as type byte 10, an empty name, then its payload. */
public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            return readCompressed(input, accounter);
        }
    }

    /** Reads the whole stream and closes it. */
    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
            if (data.readByte() != Tag.COMPOUND) throw new IOException("Root tag must be a compound");
            data.readUTF();
            return (CompoundTag) readPayload(Tag.COMPOUND, data, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        try (OutputStream output = Files.newOutputStream(file)) {
            writeCompressed(tag, output);
        }
    }

    /** Writes the tag and closes the stream. */
    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)))) {
            data.writeByte(Tag.COMPOUND);
            data.writeUTF("");
            tag.write(data);
        }
    }

    private static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        switch (type) {
            // The accounter is charged only for the bytes actually read, such as 1 for a byte tag
            // or 2 plus the character count for a string. Minecraft's readers charge a larger
            // estimated size for each tag.
            case Tag.BYTE -> { accounter.accountBytes(1); return new NumericTag(type, input.readByte()); }
            case Tag.SHORT -> { accounter.accountBytes(2); return new NumericTag(type, input.readShort()); }
            case Tag.INT -> { accounter.accountBytes(4); return new NumericTag(type, input.readInt()); }
            case Tag.LONG -> { accounter.accountBytes(8); return new NumericTag(type, input.readLong()); }
            case Tag.FLOAT -> { accounter.accountBytes(4); return new NumericTag(type, input.readFloat()); }
            case Tag.DOUBLE -> { accounter.accountBytes(8); return new NumericTag(type, input.readDouble()); }
            case Tag.STRING -> { return StringTag.valueOf(readString(input, accounter)); }
            case Tag.BYTE_ARRAY, Tag.INT_ARRAY, Tag.LONG_ARRAY -> {
                int length = input.readInt();
                int size = type == Tag.BYTE_ARRAY ? 1 : type == Tag.INT_ARRAY ? 4 : 8;
                accounter.accountBytes(4 + (long) length * size);
                long[] values = new long[length];
                for (int i = 0; i < length; i++) {
                    values[i] = size == 1 ? input.readByte() : size == 4 ? input.readInt() : input.readLong();
                }
                return new ArrayTag(type, values);
            }
            case Tag.LIST -> {
                accounter.pushDepth();
                byte elementType = input.readByte();
                int length = input.readInt();
                accounter.accountBytes(5 + 4L * Math.max(0, length));
                if (length < 0 || (elementType == Tag.END && length > 0)) throw new IOException("Malformed list tag");
                ListTag list = new ListTag();
                for (int i = 0; i < length; i++) list.add(readPayload(elementType, input, accounter));
                accounter.popDepth();
                return list;
            }
            case Tag.COMPOUND -> {
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                byte childType;
                while ((childType = input.readByte()) != Tag.END) {
                    accounter.accountBytes(1);
                    String key = readString(input, accounter);
                    compound.put(key, readPayload(childType, input, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            default -> throw new IOException("Unknown tag type " + type);
        }
    }

    private static String readString(DataInput input, NbtAccounter accounter) throws IOException {
        String value = input.readUTF();
        accounter.accountBytes(2 + value.length());
        return value;
    }
}
