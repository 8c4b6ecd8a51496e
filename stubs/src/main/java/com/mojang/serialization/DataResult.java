/* Stand-in for DataFixerUpper written for this project from its callers; not the real library. */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Either a value or an error message (kept lazy until asked for). */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public boolean isSuccess() { return error == null; }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error.get());
        return value;
    }

    @SuppressWarnings("unchecked")
    public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
        // Errors hold no partial value in this stub, so map passes them through untouched; in DFU,
        // map also transforms an error's partial result.
        return error != null ? (DataResult<U>) this : success(function.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> function) {
        return error != null ? (DataResult<U>) this : function.apply(value);
    }

    @Override
    public String toString() {
        return error != null ? "DataResult.error[" + error.get() + "]" : "DataResult.success[" + value + "]";
    }
}
