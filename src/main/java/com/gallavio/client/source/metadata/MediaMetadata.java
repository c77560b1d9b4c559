package com.gallavio.client.source.metadata;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;
import java.net.URLConnection;

/**
 * The items table of a media source, with its columns. Rows are keyed by "_id"; "guid" is the
 * server's id of the item (null until the item reaches the server).
 */
public class MediaMetadata {

    public static final String ID = Table.KEY_COLUMN;
    public static final String GUID = "guid";
    public static final String NAME = "name";
    public static final String MIME_TYPE = "mime_type";
    public static final String SIZE = "size";
    public static final String CREATION_DATE = "creation_date";
    public static final String MODIFICATION_DATE = "modification_date";
    public static final String ITEM_PATH = "item_path";
    public static final String THUMBNAIL_PATH = "thumbnail_path";
    public static final String PREVIEW_PATH = "preview_path";
    public static final String ORIGIN = "origin";
    /** 0 not uploaded, 1 uploading, 2 uploaded, 3 upload failed. */
    public static final String UPLOAD_CONTENT_STATUS = "upload_content_status";
    /** 1 when the local content changed and must be sent. */
    public static final String DIRTY_CONTENT = "dirty_content";
    /** 1 when deleted locally and the delete must be sent. */
    public static final String DELETED = "deleted";
    public static final String SYNC_STATUS = "sync_status";
    public static final String DURATION = "duration";
    public static final String TRACK_TITLE = "trackTitle";
    public static final String TRACK_ARTIST = "trackArtist";
    public static final String TRACK_ALBUM = "trackAlbum";
    public static final String FOLDER_ID = "folder_id";
    public static final String DEVICE_ID = "device_id";
    /** Comma-wrapped label ids (",3,7,"). */
    public static final String LABELS = "labels";
    public static final String EXPORTED = "exported";
    public static final String COPYRIGHTED = "copyrighted";
    public static final String MEDIA_TYPE = "media_type";
    public static final String OWNER = "owner";
    public static final String MEDIA_STORE_ID = "media_store_id";

    /**
     * Values of UPLOAD_CONTENT_STATUS.
     */
    public static final int UPLOAD_NOT_UPLOADED = 0;
    public static final int UPLOAD_IN_PROGRESS = 1;
    public static final int UPLOAD_DONE = 2;
    public static final int UPLOAD_FAILED = 3;

    /**
     * TYPES[i] is the type of COLUMNS[i]. Both hold 27 entries and must change together.
     */
    public static final String[] COLUMNS = {
        ID, GUID, NAME, MIME_TYPE, SIZE, CREATION_DATE, MODIFICATION_DATE, ITEM_PATH, THUMBNAIL_PATH,
        PREVIEW_PATH, ORIGIN, UPLOAD_CONTENT_STATUS, DIRTY_CONTENT, DELETED, SYNC_STATUS, DURATION,
        TRACK_TITLE, TRACK_ARTIST, TRACK_ALBUM, FOLDER_ID, DEVICE_ID, LABELS, EXPORTED, COPYRIGHTED,
        MEDIA_TYPE, OWNER, MEDIA_STORE_ID
    };

    private static final int L = Table.TYPE_LONG;
    private static final int S = Table.TYPE_STRING;

    /**
     * Laid out in the same rows as COLUMNS, with 9, 7, 8 and 3 entries.
     */
    public static final int[] TYPES = {
        L, S, S, S, L, L, L, S, S,
        S, S, L, L, L, L, L,
        S, S, S, L, S, S, L, L,
        S, S, L
    };

    private final Table table;

    /** @param tableName the SQL name of the table, e.g. "pictures_items" */
    public MediaMetadata(String tableName) {
        // The table gets every column above with its type.
        this.table = new Table(tableName, COLUMNS, TYPES);
    }

    public MediaMetadata(Table table) {
        // The given table must have every column this class sets.
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    /**
     * A new row (not stored) for a file of the device: content to upload, not on the server yet.
     */
    public Tuple createRowForLocalFile(File file) {
        // CREATION_DATE takes lastModified too, as File gives no creation time. MIME_TYPE is null
        // when the name's extension is unknown. GUID is left unset because the item is not on the
        // server yet.
        Tuple row = table.createNewRow();
        set(row, NAME, file.getName());
        set(row, MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        set(row, SIZE, Long.valueOf(file.length()));
        set(row, CREATION_DATE, Long.valueOf(file.lastModified()));
        set(row, MODIFICATION_DATE, Long.valueOf(file.lastModified()));
        set(row, ITEM_PATH, file.getAbsolutePath());
        set(row, UPLOAD_CONTENT_STATUS, Long.valueOf(UPLOAD_NOT_UPLOADED));
        set(row, DIRTY_CONTENT, Long.valueOf(1));
        set(row, DELETED, Long.valueOf(0));
        // Not inserted; the caller stores it.
        return row;
    }

    public static void set(Tuple row, String column, Object value) {
        // Resolves the column index by name on every call.
        row.setField(row.getColIndexOrThrow(column), value);
    }
}
