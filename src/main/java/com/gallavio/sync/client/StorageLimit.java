package com.gallavio.sync.client;

/**
 * Decides whether the local storage still has room for synced items.
 */
public interface StorageLimit {

    /** True when the storage with the given free and total bytes is past the limit. */
    boolean isReached(long freeBytes, long totalBytes);
}
