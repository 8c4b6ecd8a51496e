/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Basic stream codecs; a length or count over its limit fails with IllegalArgumentException. */
public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    /** 7 bits a byte, low group first, high bit set on every byte but the last; at most 5 bytes. */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buffer, value) -> writeVarLong(buffer, value & 0xFFFFFFFFL),
            buffer -> (int) readVarLong(buffer, 5));

    /** As VAR_INT, at most 10 bytes. */
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(
            ByteBufCodecs::writeVarLong,
            buffer -> readVarLong(buffer, 10));

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(
            ByteBuf::writeBoolean,
            ByteBuf::readBoolean);

    private static void writeVarLong(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0) {
            buffer.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
    }

    private static long readVarLong(ByteBuf buffer, int maxBytes) {
        long value = 0;
        for (int index = 0; index < maxBytes; index++) {
            byte next = buffer.readByte();
            value |= (long) (next & 0x7F) << (7 * index);
            if ((next & 0x80) == 0) return value;
        }
        // An over-long VarInt fails with IllegalArgumentException in this stub, while Minecraft's
        // reader throws a plain RuntimeException for it.
        throw new IllegalArgumentException("VarInt longer than " + maxBytes + " bytes");
    }

    /**
     * Limit failures in this stub throw IllegalArgumentException, while Minecraft's codecs throw
     * Netty's DecoderException when reading and EncoderException when writing, so code that
     * catches only those types does not catch these.
     */
    private static int readLength(ByteBuf buffer, int max, String what) {
        int length = VAR_INT.decode(buffer);
        if (length < 0 || length > max) throw new IllegalArgumentException(what + " length " + length + " is over the limit " + max);
        if (length > buffer.readableBytes()) throw new IllegalArgumentException(what + " length " + length + " is past the end of the buffer");
        return length;
    }

    /** UTF-8 with a VarInt byte count: at most maxLength chars and 3 * maxLength bytes. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buffer, value) -> {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            if (value.length() > maxLength || bytes.length > maxLength * 3L) {
                throw new IllegalArgumentException("String of " + value.length() + " chars is over the limit " + maxLength);
            }
            VAR_INT.encode(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }, buffer -> {
            int length = readLength(buffer, (int) Math.min(Integer.MAX_VALUE, maxLength * 3L), "String");
            String value = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
            if (value.length() > maxLength) throw new IllegalArgumentException("String of " + value.length() + " chars is over the limit " + maxLength);
            return value;
        });
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxLength) {
        return StreamCodec.of((buffer, value) -> {
            if (value.length > maxLength) throw new IllegalArgumentException("Byte array of " + value.length + " is over the limit " + maxLength);
            VAR_INT.encode(buffer, value.length);
            buffer.writeBytes(value);
        }, buffer -> {
            byte[] value = new byte[readLength(buffer, maxLength, "Byte array")];
            buffer.readBytes(value);
            return value;
        });
    }

    /** A VarInt count, then each element; at most maxSize elements. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buffer, values) -> {
            if (values.size() > maxSize) throw new IllegalArgumentException("List of " + values.size() + " is over the limit " + maxSize);
            VAR_INT.encode(buffer, values.size());
            for (V value : values) element.encode(buffer, value);
        }, buffer -> {
            int size = VAR_INT.decode(buffer);
            if (size < 0 || size > maxSize) throw new IllegalArgumentException("List of " + size + " is over the limit " + maxSize);
            List<V> values = new ArrayList<>(Math.min(size, 1024));
            for (int index = 0; index < size; index++) values.add(element.decode(buffer));
            return values;
        });
    }

    /** A boolean presence flag, then the value when present. */
    public static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buffer, value) -> {
            buffer.writeBoolean(value.isPresent());
            value.ifPresent(present -> codec.encode(buffer, present));
        }, buffer -> buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty());
    }
}
