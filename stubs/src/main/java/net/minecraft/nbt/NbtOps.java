/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * NBT as a DynamicOps. Booleans are bytes; Byte/Short/Integer/Long/Float/Double keep their tag type and
 * other numbers (e.g. parsed JSON) become an int, a long or a double. Arrays read as lists of numbers.
 */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public Tag createNumeric(Number value) {
        return switch (value) {
            case Byte b -> new NumericTag(Tag.BYTE, b);
            case Short s -> new NumericTag(Tag.SHORT, s);
            case Integer i -> new NumericTag(Tag.INT, i);
            case Long l -> new NumericTag(Tag.LONG, l);
            case Float f -> new NumericTag(Tag.FLOAT, f);
            case Double d -> new NumericTag(Tag.DOUBLE, d);
            default -> {
                double real = value.doubleValue();
                long whole = value.longValue();
                if (real != whole || value.toString().contains(".")) yield new NumericTag(Tag.DOUBLE, real);
                yield new NumericTag(whole == (int) whole ? Tag.INT : Tag.LONG, whole);
            }
        };
    }

    @Override
    public Tag createBoolean(boolean value) { return new NumericTag(Tag.BYTE, value ? 1 : 0); }

    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag compound = new CompoundTag();
        values.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag tag ? DataResult.success(tag.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag tag ? DataResult.success(tag.value()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag tag ? DataResult.success(tag.value().byteValue() != 0) : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(new ArrayList<>(list));
        if (input instanceof ArrayTag array) {
            byte type = array.getId() == Tag.BYTE_ARRAY ? Tag.BYTE : array.getId() == Tag.INT_ARRAY ? Tag.INT : Tag.LONG;
            List<Tag> values = new ArrayList<>();
            for (long value : array.values()) values.add(new NumericTag(type, value));
            return DataResult.success(values);
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : compound.keySet()) map.put(key, compound.get(key));
        return DataResult.success(map);
    }

    @Override
    public String toString() { return "NBT"; }
}
