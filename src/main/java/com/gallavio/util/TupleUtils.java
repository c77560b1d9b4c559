package com.gallavio.util;

import com.gallavio.storage.Tuple;

public class TupleUtils {

    /** True when the tuple's "deleted" column holds a non-zero value. */
    public static boolean isDeleted(Tuple tuple) {
        // An undefined "deleted" value counts as not deleted.
        int idx = tuple.getColIndexOrThrow("deleted");
        return !tuple.isUndefined(idx) && tuple.getLongField(idx) != 0;
    }
}
