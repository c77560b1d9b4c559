/*
 * Adds no state to TaskMessage; the separate class lets bus receivers tell content-download
 * messages apart by type, and ItemDownloadTask is what sends them.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;

/**
 * Content download of an item to the device.
 */
public class DownloadTaskMessage extends TaskMessage {

    public DownloadTaskMessage(SyncSource syncSource, Long itemId, int messageCode, String columnName,
            String fullName, Progress progress, boolean deviceFull) {
        super(syncSource, itemId, messageCode, columnName, fullName, progress, deviceFull);
    }
}
