/*
 * Bus message for refresh events. The code, sync type, plugin and report are fixed at
 * construction; the cancel, retry and error fields are set by the sender afterwards.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.util.bus.BusMessage;

/**
 * Progress of a refresh. Codes: 1 source finished, 2 source failed, 3 refresh started,
 * 4 refresh ended, 6 folders sync started, 7 folders sync done, 8 folders sync failed,
 * 10 profile/quota/family data changed, 11 no such change.
 */
public class RefreshMessage extends BusMessage {

    public static final int SOURCE_FINISHED = 1;
    public static final int SOURCE_FAILED = 2;
    public static final int REFRESH_STARTED = 3;
    public static final int REFRESH_ENDED = 4;
    public static final int FOLDERS_SYNC_STARTED = 6;
    public static final int FOLDERS_SYNC_DONE = 7;
    public static final int FOLDERS_SYNC_FAILED = 8;
    public static final int GENERIC_DATA_CHANGED = 10;
    public static final int NO_GENERIC_CHANGE = 11;

    private final String syncType;
    private final RefreshablePlugin refreshablePlugin;
    private final int code;
    private final GallavioSourceReport report;
    /**
     * These four start as false or 0 and are set after construction, before the message is sent.
     * PluginSyncRunner sets cancelled, and on failure sets errorCode to the report's status.
     */
    private boolean cancelled;
    private boolean forceRetry;
    private boolean willBeRetried;
    private int errorCode;

    /**
     * Used for refresh-wide codes that have no plugin or report.
     */
    public RefreshMessage(String syncType, int code) {
        this(syncType, null, code, null);
    }

    /**
     * Used for per-plugin codes; the sync type is left empty.
     */
    public RefreshMessage(RefreshablePlugin refreshablePlugin, int code) {
        this("", refreshablePlugin, code, null);
    }

    public RefreshMessage(String syncType, RefreshablePlugin refreshablePlugin, int code, GallavioSourceReport report) {
        // A null type becomes "", so getSyncType() never returns null.
        this.syncType = syncType == null ? "" : syncType;
        this.refreshablePlugin = refreshablePlugin;
        this.code = code;
        this.report = report;
    }

    public int getCode() {
        return code;
    }

    public String getSyncType() {
        return syncType;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public GallavioSourceReport getReport() {
        return report;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean getForceRetry() {
        return forceRetry;
    }

    public void setForceRetry(boolean forceRetry) {
        this.forceRetry = forceRetry;
    }

    public boolean getWillBeRetried() {
        return willBeRetried;
    }

    public void setWillBeRetried(boolean willBeRetried) {
        this.willBeRetried = willBeRetried;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The plugin part is left out when there is no plugin: code 3 with no type gives
     * "RefreshMessage[code=3,type=]".
     */
    public String toString() {
        return "RefreshMessage[code=" + code + ",type=" + syncType
                + (refreshablePlugin != null ? ",plugin=" + refreshablePlugin.getTag() : "") + "]";
    }
}
