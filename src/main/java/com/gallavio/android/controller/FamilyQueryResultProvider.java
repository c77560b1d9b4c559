/*
 * Supplies the family hub's items, in the order the family view gives them, as a cursor with only
 * id and media type columns, positioned at one item when asked. atItemId returns a new provider
 * for that item and leaves this one unchanged.
 */
package com.gallavio.android.controller;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;

/** The family hub items in family order (id and media type). */
public class FamilyQueryResultProvider implements QueryResultProvider {

    /**
     * The item the result is positioned at; null when no item was given.
     */
    private final Long itemId;

    public FamilyQueryResultProvider() {
        this(null);
    }

    private FamilyQueryResultProvider(Long itemId) {
        this.itemId = itemId;
    }

    public QueryResult provideQueryResult(Object context) {
        QueryResult items = Controller.getInstance().getSourcePluginManager().getFamilyPlugin()
                .createFamilyOrderedView().getItems(new String[] {"_id", "media_type"}, null);
        // The cast expects the family view to return a cursor-backed result; positioning is shared
        // with the other providers through positionAt.
        return AndroidFullSourceQueryResultProvider.positionAt((CursorQueryResult) items, itemId);
    }

    public QueryResultProvider atItemId(Long itemId) {
        return new FamilyQueryResultProvider(itemId);
    }
}
