/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;

/** A byte, int or long array tag (type BYTE_ARRAY, INT_ARRAY or LONG_ARRAY); values are held as longs. */
public final class ArrayTag implements Tag {
    private final byte type;
    private final long[] values;

    /**
     * One class stands in for Minecraft's separate byte, int and long array tag classes. Each
     * value is narrowed to the declared type as it is stored, so 300 in a byte array is kept as
     * 44.
     */
    public ArrayTag(byte type, long[] values) {
        if (type != BYTE_ARRAY && type != INT_ARRAY && type != LONG_ARRAY) throw new IllegalArgumentException("Not an array tag type: " + type);
        this.type = type;
        this.values = values.clone();
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = type == BYTE_ARRAY ? (byte) values[i] : type == INT_ARRAY ? (int) values[i] : values[i];
        }
    }

    public long[] values() { return values.clone(); }

    @Override
    public byte getId() { return type; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(values.length);
        for (long value : values) {
            if (type == BYTE_ARRAY) output.writeByte((int) value);
            else if (type == INT_ARRAY) output.writeInt((int) value);
            else output.writeLong(value);
        }
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ArrayTag tag && type == tag.type && Arrays.equals(values, tag.values);
    }

    @Override
    public int hashCode() { return 31 * type + Arrays.hashCode(values); }

    @Override
    public String toString() {
        String suffix = type == BYTE_ARRAY ? "b" : type == LONG_ARRAY ? "L" : "";
        StringJoiner result = new StringJoiner(",", type == BYTE_ARRAY ? "[B;" : type == INT_ARRAY ? "[I;" : "[L;", "]");
        for (long value : values) result.add(value + suffix);
        return result.toString();
    }
}
