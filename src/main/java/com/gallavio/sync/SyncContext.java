package com.gallavio.sync;

/**
 * Why and how a sync runs: a manual sync (started by the user) or an automatic one.
 */
public class SyncContext {

    /**
     * False by default: a new context stands for an automatic sync.
     */
    private boolean manual;

    public boolean isManual() {
        return manual;
    }

    public SyncContext setManual(boolean manual) {
        this.manual = manual;
        return this;
    }
}
