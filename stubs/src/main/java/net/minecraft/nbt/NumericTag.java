/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A byte, short, int, long, float or double tag (type is one of Tag's ids); the value is boxed to that type. */
public record NumericTag(byte type, Number value) implements Tag {
    public NumericTag {
        value = switch (type) {
            case BYTE -> value.byteValue();
            case SHORT -> value.shortValue();
            case INT -> value.intValue();
            case LONG -> value.longValue();
            case FLOAT -> value.floatValue();
            case DOUBLE -> value.doubleValue();
            default -> throw new IllegalArgumentException("Not a numeric tag type: " + type);
        };
    }

    @Override
    public byte getId() { return type; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput output) throws IOException {
        switch (type) {
            case BYTE -> output.writeByte(value.byteValue());
            case SHORT -> output.writeShort(value.shortValue());
            case INT -> output.writeInt(value.intValue());
            case LONG -> output.writeLong(value.longValue());
            case FLOAT -> output.writeFloat(value.floatValue());
            default -> output.writeDouble(value.doubleValue());
        }
    }

    @Override
    public String toString() {
        return value + switch (type) {
            case BYTE -> "b";
            case SHORT -> "s";
            case LONG -> "L";
            case FLOAT -> "f";
            case DOUBLE -> "d";
            default -> "";
        };
    }
}
