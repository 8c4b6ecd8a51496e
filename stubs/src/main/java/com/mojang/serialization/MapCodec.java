/* Stand-in for DataFixerUpper written for this project from its callers; not the real library. */
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reads and writes a value as named fields of a map, so several can share one map. */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields);

    /** Adds the value's fields to out and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(DynamicOps<T> ops, A value, Map<String, T> out);

    /** Writes no field and always reads value. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) { return DataResult.success(value); }
            @Override public <T> DataResult<Map<String, T>> encode(DynamicOps<T> ops, A ignored, Map<String, T> out) { return DataResult.success(out); }
        };
    }

    /** The value as a whole map. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return self.encode(ops, value, new LinkedHashMap<>()).map(ops::createMap);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(fields -> self.decode(ops, fields));
            }
        };
    }
}
