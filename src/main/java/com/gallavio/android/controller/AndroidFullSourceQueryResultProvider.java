/*
 * Finds the source plugin by id, opens its metadata table, and queries it with a filter of deleted
 * equal to 0, ordered by the creation_date column. If the table lacks either column, that part is
 * dropped: the filter becomes null or the order becomes -1. atItemId makes a copy bound to one
 * item id, and the resulting cursor is then moved onto that item's row.
 */
package com.gallavio.android.controller;

import android.database.Cursor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;

/** The items of a source not deleted, newest first. */
public class AndroidFullSourceQueryResultProvider implements QueryResultProvider {

    private final int sourcePluginId;
    /**
     * Null means the cursor is not moved.
     */
    private final Long itemId;

    public AndroidFullSourceQueryResultProvider(int sourcePluginId) {
        this(sourcePluginId, null);
    }

    private AndroidFullSourceQueryResultProvider(int sourcePluginId, Long itemId) {
        this.sourcePluginId = sourcePluginId;
        this.itemId = itemId;
    }

    public QueryResult provideQueryResult(Object context) {
        SourcePlugin plugin = Controller.getInstance().getSourcePluginManager().getSourcePlugin(sourcePluginId);
        Table table = plugin.getMetadataTable();
        table.open();
        QueryFilter filter = null;
        int order = -1;
        try {
            filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow("deleted"), false, QueryFilter.EQUAL, 0L);
        } catch (IllegalArgumentException e) {
            // For a table without a deleted column the filter is null, so the query passes no
            // filter.
            filter = null;
        }
        try {
            order = table.getColIndexOrThrow("creation_date");
        } catch (IllegalArgumentException e) {
            // -1 is passed when the table has no creation_date column.
            order = -1;
        }
        // The cast requires the table's query to return a CursorQueryResult; any other result type
        // throws ClassCastException.
        return positionAt((CursorQueryResult) table.query(filter, order, false), itemId);
    }

    /**
     * Returns a new provider, so this one keeps its own item id.
     */
    public QueryResultProvider atItemId(Long itemId) {
        return new AndroidFullSourceQueryResultProvider(sourcePluginId, itemId);
    }

    /**
     * Moves the cursor onto the row of the item; when the item is missing (or no id is given) the
     * cursor stays before the first row.
     */
    static CursorQueryResult positionAt(CursorQueryResult result, Long itemId) {
        Cursor c = result.getCursor();
        if (c == null || itemId == null) {
            return result;
        }
        int idColumn = c.getColumnIndex(Table.KEY_COLUMN);
        // Resets to before the first row so the scan covers every row whatever position the cursor
        // was at.
        c.moveToPosition(-1);
        // A missing key column (index below 0) skips the scan and leaves the cursor before the
        // first row.
        while (idColumn >= 0 && c.moveToNext()) {
            // For example, if item 42 is the third row, the loop returns with the cursor at
            // position 2.
            if (c.getLong(idColumn) == itemId.longValue()) {
                return result;
            }
        }
        c.moveToPosition(-1);
        return result;
    }
}
