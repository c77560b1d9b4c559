/*
 * Describes the folders plugin: one local table, with the columns and types fixed here, serves as
 * both the folder store and the plugin's metadata table. The plugin reports itself as non-media,
 * with no sync source and no cast info. The table is either passed in or built from a name with
 * COLUMNS and TYPES, and createFoldersOrderedView wraps that same table. The config and a fresh
 * monitor are held for the refresh code that drives every RefreshablePlugin.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.order.FoldersOrderedView;
import com.gallavio.storage.Table;
import com.gallavio.sync.SyncSource;

/**
 * The server's folder tree, kept in a local table and refreshed by FolderSyncTask before the
 * media sources sync.
 */
public class FoldersPlugin implements RefreshablePlugin {

    /**
     * 2048 is a power of two, the next bit after family's 1024 in the plugin id bit list.
     */
    public static final int ID = 2048;

    public static final String COL_GUID = "guid";
    public static final String COL_PARENT_ID = "parent_id";
    public static final String COL_NAME = "name";
    public static final String COL_MAGIC = "magic";
    public static final String COL_DEVICE_ID = "device_id";

    /**
     * COLUMNS and TYPES are parallel arrays: entry i of TYPES is the type of column i, so
     * parent_id and magic are longs and guid, name and device_id are strings. A change to one
     * array needs the matching change in the other.
     */
    public static final String[] COLUMNS = {Table.KEY_COLUMN, COL_GUID, COL_PARENT_ID, COL_NAME, COL_MAGIC, COL_DEVICE_ID};
    public static final int[] TYPES = {Table.TYPE_LONG, Table.TYPE_STRING, Table.TYPE_LONG, Table.TYPE_STRING,
        Table.TYPE_LONG, Table.TYPE_STRING};

    private final Table foldersTable;
    private final RefreshablePluginConfig config;
    private final RefreshablePluginMonitor monitor = new RefreshablePluginMonitor();

    public FoldersPlugin(Table foldersTable, RefreshablePluginConfig config) {
        this.foldersTable = foldersTable;
        this.config = config;
    }

    /** A plugin over a new table of the given SQL name. */
    public FoldersPlugin(String tableName, RefreshablePluginConfig config) {
        this(new Table(tableName, COLUMNS, TYPES), config);
    }

    public Table getFoldersTable() {
        return foldersTable;
    }

    public FoldersOrderedView createFoldersOrderedView() {
        return new FoldersOrderedView(foldersTable);
    }

    public int getId() {
        return ID;
    }

    public String getTag() {
        return "folders";
    }

    public String getLabel() {
        return "folders";
    }

    public String getSapiDataType() {
        return "folder";
    }

    public boolean isMedia() {
        return false;
    }

    public RefreshablePluginConfig getConfig() {
        return config;
    }

    /** The folders are synced by FolderSyncTask, not by a sync source. */
    public SyncSource getSyncSource() {
        return null;
    }

    public Table getMetadataTable() {
        return foldersTable;
    }

    public RefreshablePluginMonitor getMonitor() {
        return monitor;
    }

    public ItemCastInfo getItemCastInfo() {
        return null;
    }
}
