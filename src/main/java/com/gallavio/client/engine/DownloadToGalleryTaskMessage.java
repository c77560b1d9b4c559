/*
 * Adds no state to TaskMessage; the separate class lets bus receivers tell gallery-copy messages
 * apart from other task messages by type.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;

/**
 * Copy of an item to the device's gallery.
 */
public class DownloadToGalleryTaskMessage extends TaskMessage {

    public DownloadToGalleryTaskMessage(SyncSource syncSource, Long itemId, int messageCode, String columnName,
            String fullName, Progress progress, boolean deviceFull) {
        super(syncSource, itemId, messageCode, columnName, fullName, progress, deviceFull);
    }
}
