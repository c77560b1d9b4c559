package com.gallavio.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.platform.storage.CursorQueryResult;

import java.util.Vector;

/**
 * A table of the app's SQLite database (named by AndroidCustomization.getGallavioSQLiteDbName()),
 * whose rows are keyed by the long "_id" column, which must be one of the columns. The table is
 * created when first opened; any use opens it.
 */
public class Table {

    public static final String KEY_COLUMN = "_id";

    public static final int TYPE_LONG = 0;
    public static final int TYPE_STRING = 1;
    public static final int TYPE_DOUBLE = 2;

    private static final String[] SQL_TYPES = {"INTEGER", "TEXT", "REAL"};

    /**
     * One database handle shared by every table.
     */
    private static SQLiteDatabase database;
    private static Context databaseContext;

    private final String name;
    private final String[] colNames;
    private final int[] colTypes;
    private final int keyIndex;
    /**
     * Non-null while open; each open table holds one reference on the shared database.
     */
    private SQLiteDatabase db;

    public Table(String name, String[] colNames, int[] colTypes) {
        if (colNames.length != colTypes.length) {
            throw new IllegalArgumentException("Column names and types differ in number");
        }
        this.name = name;
        this.colNames = colNames;
        this.colTypes = colTypes;
        int key = -1;
        for (int i = 0; i < colNames.length; i++) {
            if (KEY_COLUMN.equals(colNames[i])) {
                key = i;
            }
        }
        if (key < 0) {
            throw new IllegalArgumentException("Table " + name + " has no " + KEY_COLUMN + " column");
        }
        keyIndex = key;
    }

    public String getName() {
        return name;
    }

    /** Opens the table, creating it in the database when it does not exist yet. */
    public synchronized void open() {
        if (db != null) {
            return;
        }
        SQLiteDatabase database = openDatabase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
        for (int i = 0; i < colNames.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            // The key column is always INTEGER PRIMARY KEY whatever type it was given, so SQLite
            // assigns it when an insert leaves it out.
            sql.append(colNames[i]).append(' ').append(i == keyIndex ? "INTEGER PRIMARY KEY" : SQL_TYPES[colTypes[i]]);
        }
        sql.append(')');
        // An existing table is left as it is: changed column names or types do not alter it.
        database.execSQL(sql.toString());
        // Paired with releaseReference in close(), so the shared database stays open while any
        // table holds it.
        database.acquireReference();
        db = database;
    }

    public synchronized void close() {
        if (db != null) {
            db.releaseReference();
            db = null;
        }
    }

    public QueryFilter createQueryFilter() {
        return new QueryFilter(colNames);
    }

    public int getColIndexOrThrow(String columnName) {
        for (int i = 0; i < colNames.length; i++) {
            if (colNames[i].equals(columnName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Column " + columnName + " not in table " + name);
    }

    /**
     * @param filter the selection and projection, or null for all rows and columns
     * @param orderByColumnIndex the column to sort on, or -1 for no order
     * @return a CursorQueryResult; full-row tuples are indexed like the table, projected tuples
     *         like the projection (with "_id" added at the end when the projection lacks it)
     */
    public QueryResult query(QueryFilter filter, int orderByColumnIndex, boolean ascending) {
        String[] columns = colNames;
        String selection = null;
        Vector<String> args = new Vector<String>();
        if (filter != null) {
            selection = filter.buildSelection(args);
            String[] projection = filter.getProjection();
            if (projection != null) {
                columns = withKey(projection);
            }
        }
        String orderBy = null;
        if (orderByColumnIndex >= 0) {
            // The index is into the table's columns, as with the filters.
            orderBy = colNames[orderByColumnIndex] + (ascending ? " ASC" : " DESC");
        }
        String[] selectionArgs = new String[args.size()];
        args.copyInto(selectionArgs);
        return new CursorQueryResult(getDatabase().query(name, columns, selection, selectionArgs, null, null, orderBy));
    }

    /** A new row of this table with every value undefined. */
    public Tuple createNewRow() {
        return new Tuple(colNames, new Object[colNames.length]);
    }

    /** Stores a new row; when its key is undefined the table assigns one and sets it in the tuple. */
    public void insert(Tuple row) {
        // insertOrThrow throws on failure instead of returning -1. The row must be laid out like
        // the table, since the key goes back at keyIndex.
        long id = getDatabase().insertOrThrow(name, null, toContentValues(row));
        row.setField(keyIndex, Long.valueOf(id));
    }

    /** @return true when the row with the tuple's key existed and was updated */
    public boolean update(Tuple row) {
        Object key = row.getKey();
        if (key == null) {
            throw new IllegalArgumentException("Row has no key");
        }
        return getDatabase().update(name, toContentValues(row), KEY_COLUMN + " = ?",
                new String[] {key.toString()}) > 0;
    }

    /** @return true when the row existed */
    public boolean delete(Object key) {
        // The key is passed as text, e.g. Long 7 as "7".
        return getDatabase().delete(name, KEY_COLUMN + " = ?", new String[] {key.toString()}) > 0;
    }

    /** Removes every row. */
    public void reset() {
        // Only the rows go; the table stays.
        getDatabase().delete(name, null, null);
    }

    private synchronized SQLiteDatabase getDatabase() {
        if (db == null) {
            open();
        }
        return db;
    }

    private ContentValues toContentValues(Tuple row) {
        ContentValues values = new ContentValues();
        String[] rowColumns = row.getColumnNames();
        for (int i = 0; i < rowColumns.length; i++) {
            Object v = row.getField(i);
            if (v == null) {
                // A null key is left out so SQLite assigns one; any other null is written as SQL
                // NULL, which clears the column on update.
                if (!KEY_COLUMN.equals(rowColumns[i])) {
                    values.putNull(rowColumns[i]);
                }
            } else if (v instanceof Number && colTypes[getColIndexOrThrow(rowColumns[i])] == TYPE_DOUBLE) {
                values.put(rowColumns[i], Double.valueOf(((Number) v).doubleValue()));
            } else if (v instanceof Number) {
                values.put(rowColumns[i], Long.valueOf(((Number) v).longValue()));
            } else if (v instanceof Boolean) {
                values.put(rowColumns[i], Long.valueOf(((Boolean) v).booleanValue() ? 1 : 0));
            } else {
                values.put(rowColumns[i], v.toString());
            }
        }
        return values;
    }

    /**
     * Adds the key so every projected tuple still has one; an existing "_id" leaves the projection
     * as given.
     */
    private String[] withKey(String[] projection) {
        for (String col : projection) {
            if (KEY_COLUMN.equals(col)) {
                return projection;
            }
        }
        String[] res = new String[projection.length + 1];
        System.arraycopy(projection, 0, res, 0, projection.length);
        res[projection.length] = KEY_COLUMN;
        return res;
    }

    /** The app's database, opened once per application context. */
    private static synchronized SQLiteDatabase openDatabase() {
        Context context = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
        // Opened again when closed, or when the app context is no longer the one it was opened
        // with.
        if (database == null || !database.isOpen() || databaseContext != context) {
            String dbName = new AndroidCustomization(context).getGallavioSQLiteDbName();
            database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            databaseContext = context;
        }
        return database;
    }
}
