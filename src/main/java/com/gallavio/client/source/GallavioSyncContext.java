/*
 * Adds two refresh settings to the base sync context, and its setters return the context so calls
 * can be chained.
 */
package com.gallavio.client.source;

import com.gallavio.sync.SyncContext;

/**
 * Sync context of a refresh: its type and whether the bandwidth saver is overridden.
 */
public class GallavioSyncContext extends SyncContext {

    private boolean overrideBandwidthSaverBehavior;
    private String syncType;

    public GallavioSyncContext setOverrideBandwidthSaverBehavior(boolean override) {
        this.overrideBandwidthSaverBehavior = override;
        return this;
    }

    public boolean getOverrideBandwidthSaverBehavior() {
        return overrideBandwidthSaverBehavior;
    }

    public GallavioSyncContext setSyncType(String syncType) {
        this.syncType = syncType;
        // Only the type "manual" marks the sync as manual; any other type, including null, clears
        // that flag.
        setManual("manual".equals(syncType));
        return this;
    }

    public String getSyncType() {
        return syncType;
    }
}
