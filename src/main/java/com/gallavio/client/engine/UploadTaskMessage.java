/*
 * Upload variant of the transfer message; it passes every argument unchanged to the base class and
 * adds no state.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;

/**
 * Content upload of an item to the server.
 */
public class UploadTaskMessage extends TaskMessage {

    public UploadTaskMessage(SyncSource syncSource, Long itemId, int messageCode, String columnName,
            String fullName, Progress progress, boolean deviceFull) {
        super(syncSource, itemId, messageCode, columnName, fullName, progress, deviceFull);
    }
}
