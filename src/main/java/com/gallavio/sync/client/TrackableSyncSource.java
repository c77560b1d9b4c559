package com.gallavio.sync.client;

import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncSource;

/**
 * A sync source whose local changes are followed by a ChangesTracker.
 */
public abstract class TrackableSyncSource implements SyncSource {

    /**
     * Set once in the constructor; getSyncAnchor reads through it on every call.
     */
    protected SourceConfig config;
    /**
     * May be replaced at any time through setTracker.
     */
    protected ChangesTracker tracker;

    protected TrackableSyncSource(SourceConfig config, ChangesTracker tracker) {
        this.config = config;
        this.tracker = tracker;
    }

    public SourceConfig getConfig() {
        return config;
    }

    /**
     * Not cached: always the anchor currently held by the config.
     */
    public SyncAnchor getSyncAnchor() {
        return config.getSyncAnchor();
    }

    public ChangesTracker getTracker() {
        return tracker;
    }

    public void setTracker(ChangesTracker tracker) {
        this.tracker = tracker;
    }

    /** A sync is denied only when there is no context at all to run it in. */
    public boolean syncContextDeniesTheSync(SyncContext context) {
        // Any non-null context allows the sync; subclasses can add stricter rules.
        return context == null;
    }
}
