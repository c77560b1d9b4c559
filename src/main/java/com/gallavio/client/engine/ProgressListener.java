package com.gallavio.client.engine;

/**
 * Receives each Progress of a transfer, on the thread doing the transfer.
 */
public interface ProgressListener {

    /** Called on the transfer's thread. */
    void notifyProgress(Progress progress);
}
