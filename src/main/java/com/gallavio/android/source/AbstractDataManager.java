package com.gallavio.android.source;

import java.io.IOException;

/**
 * Stores the items of a source in the device's own data (e.g. the address book).
 */
public abstract class AbstractDataManager<T> {

    /** The number of items stored. */
    public abstract int getAllCount() throws IOException;

    /** Stores a new item; returns its key, or null when the key is known only later. */
    public abstract String add(T item) throws IOException;

    /**
     * Removes every stored item at once, with no keys needed.
     */
    public abstract void deleteAll() throws IOException;
}
