package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.sync.SyncSource;

/**
 * Anything the refresh trigger can sync: a source of the user's data with its sync source,
 * metadata table, settings and sync monitor.
 */
public interface RefreshablePlugin {

    /** Bit value: 1 contacts, 2 calendar, 16 pictures, 128 videos, 256 files, 512 music, 1024 family. */
    int getId();

    /**
     * Used in log lines. With the id and SAPI data type it is also a lookup key for
     * SourcePluginManager.getSource.
     */
    String getTag();

    String getLabel();

    /** The SAPI data type ("pictures", "family", ...) used in the changes query. */
    String getSapiDataType();

    boolean isMedia();

    RefreshablePluginConfig getConfig();

    SyncSource getSyncSource();

    Table getMetadataTable();

    RefreshablePluginMonitor getMonitor();

    /** Null when the items cannot be cast. */
    ItemCastInfo getItemCastInfo();
}
