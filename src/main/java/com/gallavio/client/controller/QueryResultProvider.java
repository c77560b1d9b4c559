package com.gallavio.client.controller;

import com.gallavio.storage.QueryResult;

/** Supplies the items a grid or a previewer shows. */
public interface QueryResultProvider {
    /** @param context the platform context the query needs (may be null) */
    QueryResult provideQueryResult(Object context);

    /** @return a provider positioned on the given item */
    QueryResultProvider atItemId(Long itemId);
}
