package com.gallavio.sync.client;

/**
 * Knows whether a source has local changes not yet sent to the server.
 */
public interface ChangesTracker {

    /**
     * True while local changes are still waiting to be sent.
     */
    boolean hasChanges();
}
