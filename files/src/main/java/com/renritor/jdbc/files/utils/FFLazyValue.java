package com.renritor.jdbc.files.utils;

/**
 * A value computed on first access and kept. A failed computation keeps nothing, so every later
 * access runs it again and fails again.
 */
public abstract class FFLazyValue<V, E extends Exception> {

    private V value;
    private boolean initialized;

    protected abstract V initialize() throws E;

    public synchronized V get() throws E {
        if (!initialized) {
            value = initialize();
            initialized = true;
        }
        return value;
    }
}
