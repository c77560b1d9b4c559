/*
 * Lists the direct children of one folder from the folders table as a MatrixCursor wrapped in a
 * CursorQueryResult. getFolders reads the whole table in ascending name order. It skips rows whose
 * parent id differs, whose name lacks the search text or whose device id differs from the device
 * filter, and copies the rest in FoldersPlugin.COLUMNS order. toFolder turns a result row back
 * into a Folder. Once close has run, every later getFolders call throws IOException.
 */
package com.gallavio.client.source.order;

import android.database.MatrixCursor;

import com.gallavio.client.source.Device;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.IOException;

/**
 * The sub-folders of a folder, by name, filtered by search text and (under the root) by device.
 */
public class FoldersOrderedView {

    private final Table foldersTable;
    /**
     * Set by close and checked at the start of each getFolders call; nothing clears it, so a
     * closed view stays closed.
     */
    private boolean closed;

    public FoldersOrderedView(Table foldersTable) {
        this.foldersTable = foldersTable;
    }

    public QueryResult getFolders(Folder parent, String searchFilter) throws IOException {
        return getFolders(parent, searchFilter, null);
    }

    public QueryResult getFolders(Folder parent, String searchFilter, Device deviceFilter) throws IOException {
        if (closed) {
            throw new IOException("The view is closed");
        }
        // Null and the root folder both resolve to Folders.ROOT_ID, so top-level rows are found
        // however the root is passed.
        long parentId = parent == null || parent.equals(Folders.createOrRetrieveFolderRoot())
                ? Folders.ROOT_ID : parent.getId();
        // Trimmed and lowercased once per call; a blank text such as "  " becomes "", and the
        // length check below then filters nothing.
        String search = searchFilter == null ? null : searchFilter.trim().toLowerCase();
        MatrixCursor cursor = new MatrixCursor(FoldersPlugin.COLUMNS);
        QueryResult rows;
        try {
            // Runtime errors from the table, including an unknown name column, are rethrown as
            // IOException, the one checked failure the caller must handle.
            rows = foldersTable.query(null, foldersTable.getColIndexOrThrow(FoldersPlugin.COL_NAME), true);
        } catch (RuntimeException e) {
            throw new IOException("Cannot query folders: " + e);
        }
        try {
            while (rows.hasMoreElements()) {
                Tuple row = rows.nextElement();
                if (MediaMetadataUtils.getLong(row, FoldersPlugin.COL_PARENT_ID) != parentId) {
                    continue;
                }
                String name = MediaMetadataUtils.getString(row, FoldersPlugin.COL_NAME);
                // Case-insensitive substring test: search "sum" keeps "Summer trip". A row with no
                // name is dropped whenever a non-empty search is set.
                if (search != null && search.length() > 0
                        && (name == null || name.toLowerCase().indexOf(search) < 0)) {
                    continue;
                }
                if (deviceFilter != null
                        && !deviceFilter.getId().equals(MediaMetadataUtils.getString(row, FoldersPlugin.COL_DEVICE_ID))) {
                    continue;
                }
                // The parent column gets the resolved parentId, and the COL_MAGIC value is clamped
                // so that a stored -1 reads as 0.
                cursor.addRow(new Object[] {
                    row.getKey(),
                    MediaMetadataUtils.getString(row, FoldersPlugin.COL_GUID),
                    Long.valueOf(parentId),
                    name,
                    Long.valueOf(Math.max(0, MediaMetadataUtils.getLong(row, FoldersPlugin.COL_MAGIC))),
                    MediaMetadataUtils.getString(row, FoldersPlugin.COL_DEVICE_ID)
                });
            }
        } finally {
            rows.close();
        }
        return new CursorQueryResult(cursor);
    }

    /** Builds the Folder of a row of a getFolders() result. */
    public static Folder toFolder(Tuple row) {
        // The row key must be a Long or the cast throws; the flag is true only when COL_MAGIC
        // holds exactly 1, so the 0 that getFolders writes for negative values reads as false.
        return new Folder(((Long) row.getKey()).longValue(),
                MediaMetadataUtils.getLong(row, FoldersPlugin.COL_PARENT_ID),
                MediaMetadataUtils.getString(row, FoldersPlugin.COL_NAME),
                MediaMetadataUtils.getLong(row, FoldersPlugin.COL_MAGIC) == 1);
    }

    public void close() {
        closed = true;
    }
}
