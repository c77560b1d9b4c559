/*
 * Adds device files to a source's items table, or refreshes their rows, and announces each insert
 * or update on the bus as a MetadataBusMessage. handleImportOperation serves a file the user had
 * excluded: it lifts the exclusion, then adds the file and returns the row id or a negative code.
 * handleAddOrUpdateOperation silently skips excluded or refused files. Both go through
 * addOrUpdate, which leaves the row of an unchanged file alone. A null digital-life constraint
 * lets any file through.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.File;

/**
 * Adds local files to a source's items table (from where the sync uploads them), honouring the
 * digital-life and excluded-items constraints.
 */
public class LocalOperationsHandler {

    private static final String TAG_LOG = LocalOperationsHandler.class.getSimpleName();

    /** The file was not among the excluded items, so nothing was imported. */
    public static final int NOT_IMPORTED = -4;
    /** The constraints refuse the file. */
    public static final int REFUSED = -1;

    private final MediaMetadata metadata;
    private final SourcePlugin plugin;
    private final SourceDigitalLifeConstraint digitalLifeConstraint;
    private final SourceExcludedItemsConstraint excludedItemsConstraint;

    public LocalOperationsHandler(MediaMetadata metadata, SourcePlugin plugin,
            SourceDigitalLifeConstraint digitalLifeConstraint, SourceExcludedItemsConstraint excludedItemsConstraint) {
        this.metadata = metadata;
        this.plugin = plugin;
        this.digitalLifeConstraint = digitalLifeConstraint;
        this.excludedItemsConstraint = excludedItemsConstraint;
    }

    /**
     * Moves an excluded file into the items; returns its row id, NOT_IMPORTED when it was not
     * excluded, REFUSED when the constraints refuse it.
     */
    public int handleImportOperation(File file) {
        try {
            // Without an excluded-items constraint, no file counts as excluded, so nothing can be
            // imported.
            if (excludedItemsConstraint == null || !excludedItemsConstraint.isExcluded(file)) {
                return NOT_IMPORTED;
            }
            // The check runs before removeExclusion, so a refused file stays excluded.
            if (digitalLifeConstraint != null && !digitalLifeConstraint.allows(file)) {
                return REFUSED;
            }
            // The exclusion is gone before the add runs, so if addOrUpdate then throws, the file
            // is no longer excluded even though REFUSED is returned.
            excludedItemsConstraint.removeExclusion(file);
            return (int) addOrUpdate(file);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot import " + file, e);
            return REFUSED;
        }
    }

    /** Adds the file, or marks its row for upload again when its content changed. */
    public void handleAddOrUpdateOperation(File file) {
        try {
            if (excludedItemsConstraint != null && excludedItemsConstraint.isExcluded(file)) {
                return;
            }
            if (digitalLifeConstraint != null && !digitalLifeConstraint.allows(file)) {
                return;
            }
            addOrUpdate(file);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot add " + file, e);
        }
    }

    private long addOrUpdate(File file) {
        Table table = metadata.getTable();
        // The match is by absolute path, and rows marked deleted are ignored.
        Tuple row = MediaMetadataUtils.findItemForLocalFile(file, table);
        int operation;
        if (row == null) {
            row = metadata.createRowForLocalFile(file);
            table.insert(row);
            operation = MetadataBusMessage.INSERT;
        } else {
            // Same size and same modification time mean unchanged, and the key is returned with no
            // write and no message. A row lacking either column reads -1, which never equals a
            // file's length or time, so such a row is always updated.
            if (MediaMetadataUtils.getLong(row, MediaMetadata.SIZE) == file.length()
                    && MediaMetadataUtils.getLong(row, MediaMetadata.MODIFICATION_DATE) == file.lastModified()) {
                return ((Long) row.getKey()).longValue();
            }
            MediaMetadata.set(row, MediaMetadata.SIZE, Long.valueOf(file.length()));
            MediaMetadata.set(row, MediaMetadata.MODIFICATION_DATE, Long.valueOf(file.lastModified()));
            // Setting the dirty flag together with the not-uploaded status marks the changed
            // content for upload again.
            MediaMetadata.set(row, MediaMetadata.DIRTY_CONTENT, Long.valueOf(1));
            MediaMetadata.set(row, MediaMetadata.UPLOAD_CONTENT_STATUS, Long.valueOf(MediaMetadata.UPLOAD_NOT_UPLOADED));
            table.update(row);
            operation = MetadataBusMessage.UPDATE;
        }
        Long key = (Long) row.getKey();
        // Sent only after the insert or update, with the operation and the row key, so listeners
        // read the stored row.
        BusService.sendMessage(new MetadataBusMessage(plugin, table, operation, key));
        return key.longValue();
    }
}
