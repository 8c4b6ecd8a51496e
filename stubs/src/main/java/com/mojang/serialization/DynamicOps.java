/* Stand-in for DataFixerUpper written for this project from its callers; not the real library. */
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and reads one tree format (JSON, NBT, ...). Maps have string keys and keep insertion order;
 * numbers keep their Java type where the format can (Integer, Long, Float, Double, Byte, Short).
 */
public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    /** Rebuilds input in another format: map, list, string, number, boolean, in that order, else empty. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        var map = getMap(input).result();
        if (map.isPresent()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.get().forEach((key, value) -> converted.put(key, convertTo(out, value)));
            return out.createMap(converted);
        }
        var list = getList(input).result();
        if (list.isPresent()) {
            List<U> converted = new ArrayList<>();
            for (T value : list.get()) converted.add(convertTo(out, value));
            return out.createList(converted);
        }
        var string = getStringValue(input).result();
        if (string.isPresent()) return out.createString(string.get());
        var number = getNumberValue(input).result();
        if (number.isPresent()) return out.createNumeric(number.get());
        var bool = getBooleanValue(input).result();
        return bool.isPresent() ? out.createBoolean(bool.get()) : out.empty();
    }
}
