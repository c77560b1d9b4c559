package com.gallavio.storage;

import java.util.Enumeration;

/** A forward cursor over the tuples of a query. */
public interface QueryResult extends Enumeration<Tuple> {

    boolean hasMoreElements();

    Tuple nextElement();

    /**
     * The number of tuples in the whole result.
     */
    int getCount();

    /**
     * Call when done reading the result.
     */
    void close();
}
