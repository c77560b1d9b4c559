package com.gallavio.sync;

/**
 * A source of items kept in sync with the server.
 */
public interface SyncSource {

    /**
     * The config returned here is also where TrackableSyncSource reads the sync anchor from.
     */
    SourceConfig getConfig();

    SyncAnchor getSyncAnchor();

    /** True when the given context does not allow this source to sync now. */
    boolean syncContextDeniesTheSync(SyncContext context);
}
