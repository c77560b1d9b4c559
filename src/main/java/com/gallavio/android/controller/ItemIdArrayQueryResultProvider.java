/*
 * Turns a fixed list of item ids into a one-column cursor result in list order, so a fixed
 * selection can be browsed like a query result. The list is read anew on each provideQueryResult
 * call, and atItemId returns a provider sharing the same list with a position item.
 */
package com.gallavio.android.controller;

import android.database.MatrixCursor;

import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;

import java.util.Vector;

/** A fixed list of item ids, in the given order. */
public class ItemIdArrayQueryResultProvider implements QueryResultProvider {

    /**
     * Shared, not copied, with providers made by atItemId, so changes to the vector show in later
     * results of all of them.
     */
    private final Vector<Long> itemIds;
    private final Long positionItemId;

    public ItemIdArrayQueryResultProvider(Vector<Long> itemIds) {
        this(itemIds, null);
    }

    private ItemIdArrayQueryResultProvider(Vector<Long> itemIds, Long positionItemId) {
        this.itemIds = itemIds;
        this.positionItemId = positionItemId;
    }

    public QueryResult provideQueryResult(Object context) {
        // Only the key column exists, so readers get nothing but ids from these rows; a duplicate
        // id gives a duplicate row.
        MatrixCursor cursor = new MatrixCursor(new String[] {Table.KEY_COLUMN});
        for (Long id : itemIds) {
            cursor.addRow(new Object[] {id});
        }
        return AndroidFullSourceQueryResultProvider.positionAt(new CursorQueryResult(cursor), positionItemId);
    }

    public QueryResultProvider atItemId(Long itemId) {
        return new ItemIdArrayQueryResultProvider(itemIds, itemId);
    }
}
