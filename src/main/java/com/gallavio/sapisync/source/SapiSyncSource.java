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
 * store what comes from the server. A reset replaces one side's items with the other's.
 */
public abstract class SapiSyncSource extends TrackableSyncSource {

    /**
     * Every log line of this class is tagged with the simple class name.
     */
    private static final String TAG_LOG = SapiSyncSource.class.getSimpleName();

    /** The server code of an upload refused because the account's storage is full. */
    public static final String CODE_SERVER_FULL = "MED-1002";

    protected final SapiSyncHandler sapiSyncHandler;
    private final Vector<String> supportedOrigins = new Vector<String>();
    /**
     * Volatile because cancel() may come from another thread than sync(); the loops and steps
     * check it between items.
     */
    private volatile boolean cancelled;
    /**
     * -1 means a two-way sync; sync() reads it once and puts it back to -1.
     */
    private int resetDirection = -1;

    /** Reset directions: the server's copy replaces the device's, or the device's the server's. */
    public static final int RESET_SERVER_TO_DEVICE = 0;
    public static final int RESET_DEVICE_TO_SERVER = 1;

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

    /** Every local item as a change to send, for a device to server reset; by default the local changes. */
    protected Vector<LocalChange> getAllLocalItems() throws Exception {
        return getLocalChanges();
    }

    /** Removes the local items that are none of the given server items, for a server to device reset. */
    protected void removeLocalItemsNotIn(Vector<String> remoteIds) throws Exception {
    }

    /** The next sync is a reset in the given direction, or (-1) a two-way sync. */
    public void setResetDirection(int direction) {
        // Only the next sync uses it: sync() clears it before running, even when that sync is then
        // denied or fails.
        resetDirection = direction;
    }

    public Vector<String> getSupportedOrigins() {
        return supportedOrigins;
    }

    public void addSupportedOrigin(String origin) {
        // A repeated origin is ignored, so each one appears once, in the order first added.
        if (!supportedOrigins.contains(origin)) {
            supportedOrigins.addElement(origin);
        }
    }

    /** True when the item has a thumbnail to show (a non-empty thumbnail_path). */
    public boolean supportsThumbnails(Tuple item) {
        if (item == null) {
            return false;
        }
        // A tuple from a projection without thumbnail_path makes getColIndexOrThrow throw; that
        // counts as no thumbnail.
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

    /** Runs one two-way sync, or the reset set before, and reports it; never throws. */
    public SyncReport sync(SyncContext context) {
        SyncReport report = new SyncReport(config.getName());
        // Taken and cleared first, so a failed or cancelled reset is not repeated by the following
        // sync.
        int reset = resetDirection;
        resetDirection = -1;
        // A cancel left over from an earlier run must not stop this one.
        cancelled = false;
        if (syncContextDeniesTheSync(context)) {
            report.setStatusCode(SyncReport.STATUS_CANCELLED);
            return report;
        }
        String dataType = config.getRemoteUri();
        try {
            // the ids of the server items that both sides keep after a reset
            Vector<String> kept = new Vector<String>();
            SapiException refused = null;
            // A server to device reset sends nothing, since the server's items replace the
            // device's.
            if (reset != RESET_SERVER_TO_DEVICE) {
                refused = sendLocalChanges(dataType,
                        reset == RESET_DEVICE_TO_SERVER ? getAllLocalItems() : getLocalChanges(), report, kept);
            }
            // A device to server reset fetches nothing, since the device's items replace the
            // server's.
            if (!cancelled && reset != RESET_DEVICE_TO_SERVER) {
                receiveRemoteChanges(dataType, report, kept);
            }
            // Runs only after both transfers, because kept holds the ids those steps recorded;
            // anything not in it is removed.
            if (!cancelled && reset == RESET_SERVER_TO_DEVICE) {
                removeLocalItemsNotIn(kept);
            } else if (!cancelled && reset == RESET_DEVICE_TO_SERVER) {
                removeRemoteItemsNotIn(dataType, kept, report);
            }
            // Cancelling wins over a refusal: the report says cancelled, not server full.
            if (cancelled) {
                report.setStatusCode(SyncReport.STATUS_CANCELLED);
            } else if (refused != null) {
                // the other changes went through; the sync still tells that the server is full
                throw refused;
            }
        } catch (PaymentRequiredException e) {
            report.setError(SyncReport.STATUS_PAYMENT_REQUIRED, e);
        } catch (SapiException e) {
            // A full server maps to STATUS_SERVER_FULL both for a refusal rethrown above and for
            // one thrown by any other call.
            report.setError(CODE_SERVER_FULL.equals(e.getCode())
                    ? SyncReport.STATUS_SERVER_FULL : SyncReport.STATUS_ERROR, e);
        } catch (IOException e) {
            report.setError(SyncReport.STATUS_NETWORK_ERROR, e);
        } catch (Exception e) {
            report.setError(SyncReport.STATUS_ERROR, e);
        }
        // Cancelled and every error status count as failures here.
        if (!report.isSuccess()) {
            Log.error(TAG_LOG, "Sync failed: " + report, report.getError());
        } else if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Sync done: " + report);
        }
        return report;
    }

    /** Sends the changes; one refused for space is marked and skipped, and the last such refusal returned. */
    private SapiException sendLocalChanges(String dataType, Vector<LocalChange> changes, SyncReport report,
            Vector<String> sent) throws Exception {
        SapiException refused = null;
        // Deletes are gathered and sent as one batch after all uploads.
        Vector<LocalChange> deletes = new Vector<LocalChange>();
        Vector<String> deleteIds = new Vector<String>();
        for (int i = 0; i < changes.size() && !cancelled; i++) {
            LocalChange change = changes.elementAt(i);
            if (change.deleted) {
                // An item the server never had needs no request; it is acknowledged locally and
                // not counted as sent.
                if (change.remoteId == null) {
                    localChangeSent(change, null);
                } else {
                    deletes.addElement(change);
                    deleteIds.addElement(change.remoteId);
                }
                continue;
            }
            // Opened outside the try so the finally closes it on success, refusal and any other
            // error alike.
            FileInputStream in = new FileInputStream(change.content);
            JSONObject item;
            try {
                item = sapiSyncHandler.uploadItem(dataType, change.remoteId, change.name, change.mimeType,
                        change.modificationDate, in, change.content.length());
            } catch (SapiException e) {
                // Any other server error stops the whole send; changes already uploaded stay
                // acknowledged.
                if (!CODE_SERVER_FULL.equals(e.getCode())) {
                    throw e;
                }
                localChangeRefused(change, SyncReport.STATUS_SERVER_FULL);
                if (change.remoteId != null) {
                    // the server keeps its copy: a reset must not delete it
                    sent.addElement(change.remoteId);
                }
                // Only the last refusal is kept; the loop goes on with the remaining changes.
                refused = e;
                continue;
            } finally {
                in.close();
            }
            localChangeSent(change, item);
            // Recording the server's id keeps this item from removal in a device to server reset.
            sent.addElement(item.getString("id"));
            report.itemSent(false);
        }
        // Skipped when cancelled during the uploads; those deletes stay pending.
        if (!deleteIds.isEmpty() && !cancelled) {
            Vector<String> done = sapiSyncHandler.deleteItems(dataType, deleteIds);
            for (int i = 0; i < deletes.size(); i++) {
                LocalChange change = deletes.elementAt(i);
                // Only deletes the server reports as done are acknowledged; the rest stay pending
                // for the next sync.
                if (done.contains(change.remoteId)) {
                    localChangeSent(change, null);
                    report.itemSent(true);
                }
            }
        }
        return refused;
    }

    private void receiveRemoteChanges(String dataType, SyncReport report, Vector<String> received) throws Exception {
        // Changes since the anchor; an anchor of 0 asks for every item.
        JSONObject answer = sapiSyncHandler.getChanges(dataType, getSyncAnchor().getLast());
        // Without data nothing is applied and the anchor stays as it was.
        if (answer == null || !answer.has("data")) {
            return;
        }
        JSONObject data = answer.getJSONObject("data");
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length() && !cancelled; i++) {
            applyRemoteItem(items.getJSONObject(i));
            received.addElement(items.getJSONObject(i).getString("id"));
            report.itemReceived(false);
        }
        // Deleted ids are not added to received, so a reset never keeps them.
        JSONArray deleted = data.getJSONArray("deleted");
        for (int i = 0; i < deleted.length() && !cancelled; i++) {
            applyRemoteDelete(deleted.getJSONObject(i).getString("id"));
            report.itemReceived(true);
        }
        // The anchor moves only when every change was applied; after a cancel the next sync
        // fetches from the old anchor again.
        if (!cancelled && answer.has("responsetime")) {
            getSyncAnchor().setLast(answer.getLong("responsetime"));
        }
    }

    /** Deletes the server items that are none of the kept ones, for a device to server reset. */
    private void removeRemoteItemsNotIn(String dataType, Vector<String> kept, SyncReport report) throws Exception {
        // Anchor 0 lists every item the server holds, not just recent changes.
        JSONObject answer = sapiSyncHandler.getChanges(dataType, 0);
        JSONArray items = answer.getJSONObject("data").getJSONArray("items");
        Vector<String> gone = new Vector<String>();
        for (int i = 0; i < items.length(); i++) {
            String id = items.getJSONObject(i).getString("id");
            if (!kept.contains(id)) {
                gone.addElement(id);
            }
        }
        if (!gone.isEmpty()) {
            // Counts only the ids the server reports as deleted.
            for (String id : sapiSyncHandler.deleteItems(dataType, gone)) {
                report.itemSent(true);
            }
        }
        // The anchor is set to this listing's time, so the next two-way sync starts after the
        // reset.
        if (answer.has("responsetime")) {
            getSyncAnchor().setLast(answer.getLong("responsetime"));
        }
    }
}
