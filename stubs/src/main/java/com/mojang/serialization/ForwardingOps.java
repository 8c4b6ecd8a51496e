/* Stand-in for DataFixerUpper written for this project from its callers; not the real library. */
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** A DynamicOps that hands every call to another one; extend it to add context to an existing format. */
public abstract class ForwardingOps<T> implements DynamicOps<T> {
    protected final DynamicOps<T> delegate;

    protected ForwardingOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public DynamicOps<T> delegate() { return delegate; }

    @Override public T empty() { return delegate.empty(); }
    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public T createNumeric(Number value) { return delegate.createNumeric(value); }
    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }
    @Override public T createList(List<T> values) { return delegate.createList(values); }
    @Override public T createMap(Map<String, T> values) { return delegate.createMap(values); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    @Override public DataResult<List<T>> getList(T input) { return delegate.getList(input); }
    @Override public DataResult<Map<String, T>> getMap(T input) { return delegate.getMap(input); }
}
