package com.gallavio.sapisync.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;

/**
 * Syncs the items of one SAPI data type (the config's remote URI): sends the local changes,
 * then fetches the server's changes since the anchor. Subclasses give the local changes and
 * store what comes from the server.
 */
public abstract class SapiSyncSource extends TrackableSyncSource {

    private static final String TAG_LOG = SapiSyncSource.class.getSimpleName();

    /** The server code of an upload refused because the account's storage is full. */
    public static final String CODE_SERVER_FULL = "MED-1002";

    protected final SapiSyncHandler sapiSyncHandler;
    private final Vector<String> supportedOrigins = new Vector<String>();
    private volatile boolean cancelled;

    protected SapiSyncSource(SourceConfig config, ChangesTracker tracker, SapiSyncHandler sapiSyncHandler) {
        super(config, tracker);
        this.sapiSyncHandler = sapiSyncHandler;
    }

    /** A local item to send: new or updated (with its content file) or deleted. */
    public static class LocalChange {
        public final Object key;
        public final String remoteId;
        public final boolean deleted;
        public String name;
        public String mimeType;
        public long modificationDate;
        public File content;

        public LocalChange(Object key, String remoteId, boolean deleted) {
            this.key = key;
            this.remoteId = remoteId;
            this.deleted = deleted;
        }
    }

    /** The local changes not yet sent. */
    protected abstract Vector<LocalChange> getLocalChanges() throws Exception;

    /** A change reached the server; remoteItem is the stored item, null for a delete. */
    protected abstract void localChangeSent(LocalChange change, JSONObject remoteItem) throws Exception;

    /** The server refused a change; status is the sync status that tells why (e.g. STATUS_SERVER_FULL). */
    protected void localChangeRefused(LocalChange change, int status) throws Exception {
    }

    /** Adds or updates the local copy of a server item (its metadata). */
    protected abstract void applyRemoteItem(JSONObject item) throws Exception;

    /** Removes the local copy of a server item deleted on the server. */
    protected abstract void applyRemoteDelete(String remoteId) throws Exception;

    public Vector<String> getSupportedOrigins() {
        return supportedOrigins;
    }

    public void addSupportedOrigin(String origin) {
        if (!supportedOrigins.contains(origin)) {
            supportedOrigins.addElement(origin);
        }
    }

    /** True when the item has a thumbnail to show (a non-empty thumbnail_path). */
    public boolean supportsThumbnails(Tuple item) {
        if (item == null) {
            return false;
        }
        try {
            int idx = item.getColIndexOrThrow("thumbnail_path");
            String path = item.getStringFieldOrNullIfUndefined(idx);
            return path != null && path.length() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /** Copies the content of a server item to out; returns the byte count. */
    public long downloadItemContent(String remoteId, OutputStream out) throws Exception {
        return sapiSyncHandler.downloadItem(remoteId, out);
    }

    /** Runs one two-way sync and reports it; never throws. */
    public SyncReport sync(SyncContext context) {
        SyncReport report = new SyncReport(config.getName());
        cancelled = false;
        if (syncContextDeniesTheSync(context)) {
            report.setStatusCode(SyncReport.STATUS_CANCELLED);
            return report;
        }
        String dataType = config.getRemoteUri();
        try {
            sendLocalChanges(dataType, report);
            if (!cancelled) {
                receiveRemoteChanges(dataType, report);
            }
            if (cancelled) {
                report.setStatusCode(SyncReport.STATUS_CANCELLED);
            }
        } catch (PaymentRequiredException e) {
            report.setError(SyncReport.STATUS_PAYMENT_REQUIRED, e);
        } catch (SapiException e) {
            report.setError(CODE_SERVER_FULL.equals(e.getCode())
                    ? SyncReport.STATUS_SERVER_FULL : SyncReport.STATUS_ERROR, e);
        } catch (IOException e) {
            report.setError(SyncReport.STATUS_NETWORK_ERROR, e);
        } catch (Exception e) {
            report.setError(SyncReport.STATUS_ERROR, e);
        }
        if (!report.isSuccess()) {
            Log.error(TAG_LOG, "Sync failed: " + report, report.getError());
        } else if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Sync done: " + report);
        }
        return report;
    }

    private void sendLocalChanges(String dataType, SyncReport report) throws Exception {
        Vector<LocalChange> changes = getLocalChanges();
        Vector<LocalChange> deletes = new Vector<LocalChange>();
        Vector<String> deleteIds = new Vector<String>();
        for (int i = 0; i < changes.size() && !cancelled; i++) {
            LocalChange change = changes.elementAt(i);
            if (change.deleted) {
                if (change.remoteId == null) {
                    localChangeSent(change, null);
                } else {
                    deletes.addElement(change);
                    deleteIds.addElement(change.remoteId);
                }
                continue;
            }
            FileInputStream in = new FileInputStream(change.content);
            JSONObject item;
            try {
                item = sapiSyncHandler.uploadItem(dataType, change.remoteId, change.name, change.mimeType,
                        change.modificationDate, in, change.content.length());
            } catch (SapiException e) {
                if (CODE_SERVER_FULL.equals(e.getCode())) {
                    localChangeRefused(change, SyncReport.STATUS_SERVER_FULL);
                }
                throw e;
            } finally {
                in.close();
            }
            localChangeSent(change, item);
            report.itemSent(false);
        }
        if (!deleteIds.isEmpty() && !cancelled) {
            Vector<String> done = sapiSyncHandler.deleteItems(dataType, deleteIds);
            for (int i = 0; i < deletes.size(); i++) {
                LocalChange change = deletes.elementAt(i);
                if (done.contains(change.remoteId)) {
                    localChangeSent(change, null);
                    report.itemSent(true);
                }
            }
        }
    }

    private void receiveRemoteChanges(String dataType, SyncReport report) throws Exception {
        JSONObject answer = sapiSyncHandler.getChanges(dataType, getSyncAnchor().getLast());
        if (answer == null || !answer.has("data")) {
            return;
        }
        JSONObject data = answer.getJSONObject("data");
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length() && !cancelled; i++) {
            applyRemoteItem(items.getJSONObject(i));
            report.itemReceived(false);
        }
        JSONArray deleted = data.getJSONArray("deleted");
        for (int i = 0; i < deleted.length() && !cancelled; i++) {
            applyRemoteDelete(deleted.getJSONObject(i).getString("id"));
            report.itemReceived(true);
        }
        if (!cancelled && answer.has("responsetime")) {
            getSyncAnchor().setLast(answer.getLong("responsetime"));
        }
    }
}
