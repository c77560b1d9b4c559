/*
 * Immutable bus command that carries either the parameters of one plugin sync or a cancel flag.
 * The two constructors fill disjoint sets of fields, so the sync getters are meaningful only when
 * isCancel() is false.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.GallavioSyncContext;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.util.bus.BusMessage;

/**
 * Command to start the sync of one plugin, or (cancel) to stop every running sync.
 * Each start is answered by exactly one RefreshMessage with code 1 or 2.
 */
public class SyncMessage extends BusMessage {

    private final String syncType;
    private final RefreshablePlugin refreshablePlugin;
    private final boolean reset;
    private final int direction;
    private final GallavioSyncContext syncContext;
    private final boolean cancel;

    public SyncMessage(String syncType, RefreshablePlugin refreshablePlugin, boolean reset, int direction,
            GallavioSyncContext syncContext) {
        this.syncType = syncType;
        this.refreshablePlugin = refreshablePlugin;
        this.reset = reset;
        this.direction = direction;
        this.syncContext = syncContext;
        // A start command is never a cancel; the final field must still be assigned here, since
        // Java rejects a final field left unset in a constructor.
        this.cancel = false;
    }

    /**
     * Builds a cancel command. The sync fields take null, false and 0, so getSyncType,
     * getRefreshablePlugin and getSyncContext return null on it.
     */
    public SyncMessage(boolean cancel) {
        this.syncType = null;
        this.refreshablePlugin = null;
        this.reset = false;
        this.direction = 0;
        this.syncContext = null;
        this.cancel = cancel;
    }

    public String getSyncType() {
        return syncType;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public boolean isReset() {
        return reset;
    }

    public int getDirection() {
        return direction;
    }

    public GallavioSyncContext getSyncContext() {
        return syncContext;
    }

    public boolean isCancel() {
        return cancel;
    }
}
