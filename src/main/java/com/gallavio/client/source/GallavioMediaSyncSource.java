/*
 * Syncs one media table by supplying the hooks of the base SAPI sync source. getLocalChanges turns
 * deleted and content-dirty rows into changes, localChangeSent and localChangeRefused record the
 * server's answer on each row, and applyRemoteItem and applyRemoteDelete mirror server items into
 * rows found by guid. sync stores its context in a field that getLocalChanges reads, and after a
 * successful sync receiveLabels rewrites the labels table and each row's label marks. Upload
 * progress goes out on the bus as started, done or failed messages. bandwidthSaverHolds applies
 * the user's Wi-Fi settings both to a whole sync and to each file.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.TaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Syncs a media items table (pictures, videos, music, files) with the server: rows with dirty
 * content are uploaded, rows marked deleted are deleted there, and the server's items are stored
 * as rows keyed by their server id ("guid").
 */
public class GallavioMediaSyncSource extends SapiSyncSource {

    private static final String TAG_LOG = GallavioMediaSyncSource.class.getSimpleName();

    /** Configuration.getBandwidthSaverStatus() value allowing transfers on Wi-Fi only. */
    private static final int WIFI_ONLY = 1;
    /** Configuration.getBandwidthSaverStatus() value holding large items back off Wi-Fi. */
    private static final int ASK_FOR_LARGE = 2;
    private static final int ROAMING_BLOCKED = 2;

    /** The columns of a labels table: the server id, the name, the name shown and 1 when shared. */
    public static final String[] LABEL_COLUMNS = {Table.KEY_COLUMN, "name", "displayname", "shared"};
    public static final int[] LABEL_TYPES = {Table.TYPE_LONG, Table.TYPE_STRING, Table.TYPE_STRING, Table.TYPE_LONG};

    /**
     * Supplies the items table that every query, insert and update in this class works on.
     */
    private final MediaMetadata metadata;
    private final String[] supportedExtensions;
    /**
     * Null until setLabelsTable is called; while it is null, sync skips the label step.
     */
    private Table labelsTable;
    /**
     * The context of the latest sync call, passed to bandwidthSaverHolds by getLocalChanges; it is
     * null before the first sync, which counts as not overriding the saver.
     */
    private SyncContext syncContext;

    public GallavioMediaSyncSource(SourceConfig config, SapiSyncHandler sapiSyncHandler,
            MediaMetadata metadata, String[] supportedExtensions) {
        super(config, null, sapiSyncHandler);
        this.metadata = metadata;
        this.supportedExtensions = supportedExtensions;
        // The tracker reports changes while any row is content-dirty or marked deleted, even if
        // getLocalChanges would then skip that row because its file is missing or too large.
        setTracker(new ChangesTracker() {
            public boolean hasChanges() {
                return hasLocalChanges();
            }
        });
    }

    /** @param labelsTable where the source's labels from the server are kept (LABEL_COLUMNS) */
    public void setLabelsTable(Table labelsTable) {
        this.labelsTable = labelsTable;
    }

    /** After a good sync the server's labels of this type are stored, and each item row records its labels. */
    public SyncReport sync(SyncContext context) {
        // Stored before the base sync runs, so the local-change step sees this sync's override
        // flag.
        syncContext = context;
        SyncReport report = super.sync(context);
        // Label errors are logged and never turn a successful report into a failure.
        if (report.isSuccess() && labelsTable != null) {
            try {
                receiveLabels();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot read the labels of " + getConfig().getRemoteUri(), e);
            }
        }
        return report;
    }

    /** Reads the server's labels of this type into the labels table and marks the item rows. */
    public synchronized void receiveLabels() throws Exception {
        Configuration configuration = sapiSyncHandler.getConfiguration();
        Vector<String> params = new Vector<String>();
        params.addElement("type=" + getConfig().getRemoteUri());
        JSONObject answer = new SapiHandler(configuration, configuration.getCredentialsProvider())
                .query("label", "get", params, null, null, "GET");
        JSONArray labels = answer.getJSONObject("data").getJSONArray("labels");
        // Maps each item guid to its label marks, a comma-fenced list of label ids: an item in
        // labels 5 and 9 gets ",5,9,".
        Hashtable<String, String> itemLabels = new Hashtable<String, String>();
        labelsTable.reset();
        for (int i = 0; i < labels.length(); i++) {
            JSONObject label = labels.getJSONObject(i);
            Tuple row = labelsTable.createNewRow();
            setField(row, Table.KEY_COLUMN, Long.valueOf(label.getLong("id")));
            setField(row, "name", label.getString("name"));
            setField(row, "displayname", label.getString("name"));
            setField(row, "shared", Long.valueOf(label.optBoolean("shared") ? 1 : 0));
            labelsTable.insert(row);
            JSONArray items = label.optJSONArray("items");
            // A label without an items array adds no marks.
            for (int j = 0; items != null && j < items.length(); j++) {
                String guid = items.getJSONObject(j).getString("id");
                String marks = itemLabels.get(guid);
                // The first label of a guid starts from a lone comma, so the marks grow as ",5,"
                // and then ",5,9,", with every id between commas.
                itemLabels.put(guid, (marks == null ? "," : marks) + label.getString("id") + ",");
            }
        }
        Table table = metadata.getTable();
        // Scans every row of the media table, not only those the server listed, so rows that lost
        // all their labels are reset to ",".
        QueryResult rows = table.query(null, -1, true);
        Vector<Tuple> changed = new Vector<Tuple>();
        try {
            while (rows.hasMoreElements()) {
                Tuple row = rows.nextElement();
                String guid = MediaMetadataUtils.getString(row, MediaMetadata.GUID);
                // Rows that have no server id yet keep their marks.
                if (guid == null) {
                    continue;
                }
                String marks = itemLabels.containsKey(guid) ? itemLabels.get(guid) : ",";
                String old = MediaMetadataUtils.getString(row, MediaMetadata.LABELS);
                // A null or empty stored value counts as ",", so unlabelled rows are not rewritten
                // on every sync.
                if (!marks.equals(old == null || old.length() == 0 ? "," : old)) {
                    setField(row, MediaMetadata.LABELS, marks);
                    changed.addElement(row);
                }
            }
        } finally {
            rows.close();
        }
        // The updates run only after the query result is closed, so no write happens while it is
        // open.
        for (Tuple row : changed) {
            table.update(row);
        }
    }

    public MediaMetadata getMediaMetadata() {
        return metadata;
    }

    public Table getMetadataTable() {
        return metadata.getTable();
    }

    public String[] getSupportedExtensions() {
        return supportedExtensions;
    }

    /**
     * Besides the base rule, a sync is denied on a roaming network when the user blocks roaming,
     * and a sync not overriding the bandwidth saver is denied when the user allows transfers on
     * Wi-Fi only and the device is not on Wi-Fi.
     */
    public boolean syncContextDeniesTheSync(SyncContext context) {
        // The base rule is checked first, and a denial there ends the check.
        if (super.syncContextDeniesTheSync(context)) {
            return true;
        }
        Configuration configuration = sapiSyncHandler.getConfiguration();
        // The roaming rule applies even when the sync overrides the bandwidth saver.
        if (configuration != null && configuration.getRoamingSaverStatus() == ROAMING_BLOCKED
                && PlatformFactory.createNetworkStatus().isDataConnectionOverNetworkRoaming()) {
            return true;
        }
        // Only the Wi-Fi-only setting blocks a whole sync; the large-item setting is checked per
        // file in getLocalChanges.
        return bandwidthSaverHolds(context, WIFI_ONLY);
    }

    /** True when the sync does not override the bandwidth saver, set to status, and the device is not on Wi-Fi. */
    private boolean bandwidthSaverHolds(SyncContext context, int status) {
        // Only a GallavioSyncContext can carry the override; any other context, or null, falls
        // through to the settings.
        if (context instanceof GallavioSyncContext
                && ((GallavioSyncContext) context).getOverrideBandwidthSaverBehavior()) {
            return false;
        }
        // Without a configuration the saver never holds.
        Configuration configuration = sapiSyncHandler.getConfiguration();
        return configuration != null && configuration.getBandwidthSaverStatus() == status
                && !PlatformFactory.createNetworkStatus().isWiFiConnected();
    }

    /** A copy: callers may change it. */
    public Vector<String> getSupportedOrigins() {
        return new Vector<String>(super.getSupportedOrigins());
    }

    /** True when the file's extension is one this source syncs (all files when none are set). */
    public boolean isSupported(File file) {
        // No extension list means every file is accepted.
        if (supportedExtensions == null || supportedExtensions.length == 0) {
            return true;
        }
        // Both sides are lowercased and the dot is required, so "IMG.JPG" matches "jpg", but a
        // file named "xjpg" does not.
        String name = file.getName().toLowerCase();
        for (String ext : supportedExtensions) {
            if (name.endsWith("." + ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** The row of a server item, or null. */
    public Tuple findByGuid(String guid) {
        // If several rows share a guid, the first one the query returns is used.
        return findOne(MediaMetadata.GUID, guid);
    }

    protected Vector<LocalChange> getLocalChanges() throws Exception {
        Vector<LocalChange> changes = new Vector<LocalChange>();
        Table table = metadata.getTable();
        // Deletions are listed before uploads, and the loop below skips deleted rows, so a row
        // marked both deleted and dirty yields only a delete.
        for (Tuple row : rowsWith(MediaMetadata.DELETED, Long.valueOf(1))) {
            changes.addElement(new LocalChange(row.getKey(), MediaMetadataUtils.getString(row, MediaMetadata.GUID), true));
        }
        for (Tuple row : rowsWith(MediaMetadata.DIRTY_CONTENT, Long.valueOf(1))) {
            if (MediaMetadataUtils.getLong(row, MediaMetadata.DELETED) == 1) {
                continue;
            }
            String path = MediaMetadataUtils.getString(row, MediaMetadata.ITEM_PATH);
            // Rows whose file is gone stay dirty and are tried again on a later sync.
            if (path == null || !new File(path).exists()) {
                continue;
            }
            // With the large-item saver on and no Wi-Fi, files over the configured threshold stay
            // dirty for a later sync, while smaller ones still go.
            if (bandwidthSaverHolds(syncContext, ASK_FOR_LARGE) && new File(path).length()
                    > sapiSyncHandler.getConfiguration().getMaxAllowedFileSizeThresholdForBWS()) {
                continue;
            }
            LocalChange change = new LocalChange(row.getKey(), MediaMetadataUtils.getString(row, MediaMetadata.GUID), false);
            change.content = new File(path);
            String name = MediaMetadataUtils.getString(row, MediaMetadata.NAME);
            // The row's name is used first, and the file name is the fallback.
            change.name = name != null ? name : change.content.getName();
            change.mimeType = MediaMetadataUtils.getString(row, MediaMetadata.MIME_TYPE);
            long modified = MediaMetadataUtils.getLong(row, MediaMetadata.MODIFICATION_DATE);
            // A stored date of zero or less is replaced by the file's last modified time.
            change.modificationDate = modified > 0 ? modified : change.content.lastModified();
            // Each upload is marked in progress, and its started message is sent, before the list
            // is returned.
            setField(row, MediaMetadata.UPLOAD_CONTENT_STATUS, Long.valueOf(MediaMetadata.UPLOAD_IN_PROGRESS));
            table.update(row);
            sendUploadMessage((Long) row.getKey(), TaskMessage.STARTED, change.name);
            changes.addElement(change);
        }
        return changes;
    }

    protected void localChangeSent(LocalChange change, JSONObject remoteItem) throws Exception {
        Table table = metadata.getTable();
        // A delete the server accepted removes the local row.
        if (change.deleted) {
            table.delete(change.key);
            return;
        }
        Tuple row = MediaMetadataUtils.retrieveItemTuple((Long) change.key, table);
        // A row removed while its upload ran gets no update and no done message.
        if (row == null) {
            return;
        }
        // Storing the server id links the row to the server item, so applyRemoteItem later updates
        // this row instead of adding a second one.
        setField(row, MediaMetadata.GUID, remoteItem.getString("id"));
        // Clearing the dirty flag ends the upload; getLocalChanges picks the row again only once
        // the flag is set back to 1.
        setField(row, MediaMetadata.DIRTY_CONTENT, Long.valueOf(0));
        setField(row, MediaMetadata.UPLOAD_CONTENT_STATUS, Long.valueOf(MediaMetadata.UPLOAD_DONE));
        setField(row, MediaMetadata.SYNC_STATUS, Long.valueOf(0));
        // The server's size replaces the local one only when the answer carries it.
        if (remoteItem.has("size")) {
            setField(row, MediaMetadata.SIZE, Long.valueOf(remoteItem.getLong("size")));
        }
        table.update(row);
        sendUploadMessage((Long) change.key, TaskMessage.DONE, change.name);
    }

    /** The item's row keeps why the server refused it (its sync_status) and that its upload failed. */
    protected void localChangeRefused(LocalChange change, int status) throws Exception {
        // The failed message is sent even when the row no longer exists.
        Tuple row = MediaMetadataUtils.retrieveItemTuple((Long) change.key, metadata.getTable());
        if (row != null) {
            setField(row, MediaMetadata.SYNC_STATUS, Long.valueOf(status));
            setField(row, MediaMetadata.UPLOAD_CONTENT_STATUS, Long.valueOf(MediaMetadata.UPLOAD_FAILED));
            metadata.getTable().update(row);
        }
        sendUploadMessage((Long) change.key, TaskMessage.FAILED, change.name);
    }

    protected void applyRemoteItem(JSONObject item) throws Exception {
        Table table = metadata.getTable();
        String guid = item.getString("id");
        Tuple row = findByGuid(guid);
        // An unknown guid becomes a new row marked clean, not deleted and already uploaded, so
        // getLocalChanges never sends it back.
        boolean isNew = row == null;
        if (isNew) {
            row = table.createNewRow();
            setField(row, MediaMetadata.GUID, guid);
            setField(row, MediaMetadata.DIRTY_CONTENT, Long.valueOf(0));
            setField(row, MediaMetadata.DELETED, Long.valueOf(0));
            setField(row, MediaMetadata.UPLOAD_CONTENT_STATUS, Long.valueOf(MediaMetadata.UPLOAD_DONE));
        }
        // Read before the copies below, so a changed modification date can be detected for the
        // thumbnail.
        long oldModified = MediaMetadataUtils.getLong(row, MediaMetadata.MODIFICATION_DATE);
        // The name is always overwritten, while the copy helpers leave a field alone when the
        // server omits it.
        setField(row, MediaMetadata.NAME, item.optString("name"));
        copyLong(item, "size", row, MediaMetadata.SIZE);
        copyLong(item, "creationdate", row, MediaMetadata.CREATION_DATE);
        copyLong(item, "modificationdate", row, MediaMetadata.MODIFICATION_DATE);
        copyLong(item, "folder", row, MediaMetadata.FOLDER_ID);
        copyString(item, "mimetype", row, MediaMetadata.MIME_TYPE);
        copyString(item, "origin", row, MediaMetadata.ORIGIN);
        copyString(item, "owner", row, MediaMetadata.OWNER);
        copyString(item, "mediatype", row, MediaMetadata.MEDIA_TYPE);
        copyLong(item, "duration", row, MediaMetadata.DURATION);
        copyString(item, "artist", row, MediaMetadata.TRACK_ARTIST);
        copyString(item, "album", row, MediaMetadata.TRACK_ALBUM);
        // A non-positive creation date falls back to the modification date, floored at 0:
        // creationdate -1 with modificationdate 5000 gives 5000.
        if (MediaMetadataUtils.getLong(row, MediaMetadata.CREATION_DATE) <= 0) {
            setField(row, MediaMetadata.CREATION_DATE,
                    Long.valueOf(Math.max(0, MediaMetadataUtils.getLong(row, MediaMetadata.MODIFICATION_DATE))));
        }
        if (isNew) {
            table.insert(row);
        } else {
            table.update(row);
        }
        String thumbnail = MediaMetadataUtils.getString(row, MediaMetadata.THUMBNAIL_PATH);
        // A thumbnail is remade when none is recorded, its file is gone or the modification date
        // changed; if making it fails, the old path stays.
        if (thumbnail == null || !new File(thumbnail).exists()
                || oldModified != MediaMetadataUtils.getLong(row, MediaMetadata.MODIFICATION_DATE)) {
            thumbnail = createThumbnail(row, guid, item.optString("type"));
            if (thumbnail != null) {
                setField(row, MediaMetadata.THUMBNAIL_PATH, thumbnail);
                table.update(row);
            }
        }
    }

    /**
     * The thumbnail of an item made from its content on the device or, for a picture, from its
     * content on the server (fetched to a temporary file); null when none can be made.
     */
    private String createThumbnail(Tuple row, String guid, String type) {
        // Thumbnail names join the table name and the row key, so row 12 of a table named pictures
        // gives "pictures-12".
        String name = metadata.getTable().getName() + "-" + row.getKey();
        String path = MediaMetadataUtils.getString(row, MediaMetadata.ITEM_PATH);
        // Content already on the device is used first, for any item type.
        if (path != null && new File(path).exists()) {
            return MediaMetadataUtils.createThumbnail(path, type, name);
        }
        // Only pictures are downloaded, so other items without local content get no thumbnail.
        if (!"picture".equals(type)) {
            return null;
        }
        File content = null;
        try {
            content = File.createTempFile("content", null);
            OutputStream out = new FileOutputStream(content);
            try {
                // The stream is closed before the thumbnail is made from the downloaded file.
                downloadItemContent(guid, out);
            } finally {
                out.close();
            }
            return MediaMetadataUtils.createThumbnail(content.getPath(), type, name);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot fetch item " + guid + " for its thumbnail", e);
            return null;
        } finally {
            // The temporary copy is deleted on success and on failure alike.
            if (content != null) {
                content.delete();
            }
        }
    }

    protected void applyRemoteDelete(String remoteId) throws Exception {
        // A delete for a guid with no local row is ignored.
        Tuple row = findByGuid(remoteId);
        if (row != null) {
            metadata.getTable().delete(row.getKey());
        }
    }

    private void sendUploadMessage(Long itemId, int code, String name) {
        BusService.sendMessage(new UploadTaskMessage(this, itemId, code, MediaMetadata.ITEM_PATH, name, null, false));
    }

    private boolean hasLocalChanges() {
        // Checks the same two flags that getLocalChanges reads.
        return !rowsWith(MediaMetadata.DIRTY_CONTENT, Long.valueOf(1)).isEmpty()
                || !rowsWith(MediaMetadata.DELETED, Long.valueOf(1)).isEmpty();
    }

    private Tuple findOne(String column, Object value) {
        Vector<Tuple> rows = rowsWith(column, value);
        return rows.isEmpty() ? null : rows.elementAt(0);
    }

    /**
     * Loads every matching row into memory and closes the result even if reading fails.
     */
    private Vector<Tuple> rowsWith(String column, Object value) {
        Table table = metadata.getTable();
        Vector<Tuple> rows = new Vector<Tuple>();
        QueryFilter filter = table.createQueryFilter();
        filter.setValueFilter(table.getColIndexOrThrow(column), false, QueryFilter.EQUAL, value);
        QueryResult result = table.query(filter, -1, true);
        try {
            while (result.hasMoreElements()) {
                rows.addElement(result.nextElement());
            }
        } finally {
            result.close();
        }
        return rows;
    }

    private static void setField(Tuple row, String column, Object value) {
        row.setField(row.getColIndexOrThrow(column), value);
    }

    private static void copyLong(JSONObject item, String key, Tuple row, String column) throws Exception {
        // An absent key leaves the field unchanged.
        if (item.has(key)) {
            setField(row, column, Long.valueOf(item.getLong(key)));
        }
    }

    private static void copyString(JSONObject item, String key, Tuple row, String column) {
        String value = item.optString(key);
        // An empty or absent value leaves the field unchanged, so the server cannot clear a stored
        // string this way.
        if (value.length() > 0) {
            setField(row, column, value);
        }
    }
}
