/*
 * Adapts an Android Cursor to the storage QueryResult enumeration: nextElement moves one row
 * forward and converts it with toTuple. A closed cursor counts as empty for hasMoreElements and
 * getCount. close closes the cursor itself.
 */
package com.gallavio.platform.storage;

import android.database.Cursor;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;

/** A QueryResult over an Android Cursor; each row becomes a Tuple named by the cursor's columns. */
public class CursorQueryResult implements QueryResult {

    private final Cursor cursor;

    /** @param cursor the rows, or null for an empty result */
    public CursorQueryResult(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public boolean hasMoreElements() {
        // A cursor starts before the first row at position -1. With 3 rows, positions -1, 0 and 1
        // still have more, and position 2 does not.
        return cursor != null && !cursor.isClosed() && cursor.getPosition() < cursor.getCount() - 1;
    }

    public Tuple nextElement() {
        // moveToNext is checked as well, and either failure throws NoSuchElementException as
        // Enumeration expects.
        if (!hasMoreElements() || !cursor.moveToNext()) {
            throw new java.util.NoSuchElementException();
        }
        return toTuple(cursor);
    }

    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /** The cursor's current row as a Tuple. */
    public static Tuple toTuple(Cursor c) {
        String[] columnNames = c.getColumnNames();
        Object[] values = new Object[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            // Each column keeps its SQLite storage type: integers become Long, floats Double,
            // blobs byte[] and NULL stays null, while anything else is read as a String.
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values[i] = Long.valueOf(c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values[i] = Double.valueOf(c.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values[i] = c.getBlob(i);
                    break;
                default:
                    values[i] = c.getString(i);
            }
        }
        return new Tuple(columnNames, values);
    }
}
