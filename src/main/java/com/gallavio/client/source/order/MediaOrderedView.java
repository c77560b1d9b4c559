/*
 * Filters and projects the rows of one media table into a MatrixCursor wrapped in a
 * CursorQueryResult. getItems first resolves each projected column to a source column through the
 * optional projection map and picks the search column. It then reads the whole table in the view's
 * order, keeps the rows that pass matches and converts each kept value with value. The constructor
 * fixes the order, and getMediaOrderingCriterion reports it only for the two date columns. After
 * close, getItems throws IOException.
 */
package com.gallavio.client.source.order;

import android.database.MatrixCursor;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.IOException;
import java.util.Map;

/**
 * The items of a media table as displayed: not deleted, filtered by label, folder, service
 * (origin) and search text, in display order.
 */
public class MediaOrderedView {

    /** The column the items are ordered by, when the order is a timeline. */
    public static class OrderingCriterion {

        /**
         * Public and mutable; getMediaOrderingCriterion only ever fills it with CREATION_DATE or
         * MODIFICATION_DATE.
         */
        public String orderColumn;

        public OrderingCriterion(String orderColumn) {
            this.orderColumn = orderColumn;
        }
    }

    /**
     * filterQuery value that keeps the search on the name column; the short getItems overload
     * passes it.
     */
    private static final String NO_FILTER = "NONE";

    private final Table table;
    private final String orderColumn;
    private final boolean ascending;
    private boolean closed;

    /** Newest first, by creation date. */
    public MediaOrderedView(Table table) {
        this(table, MediaMetadata.CREATION_DATE, false);
    }

    public MediaOrderedView(Table table, String orderColumn, boolean ascending) {
        this.table = table;
        this.orderColumn = orderColumn;
        this.ascending = ascending;
    }

    /** The timeline criterion, or null when the order is not by date. */
    public OrderingCriterion getMediaOrderingCriterion() {
        // The checks call equals on the constants, so a null orderColumn returns null instead of
        // throwing.
        if (MediaMetadata.CREATION_DATE.equals(orderColumn) || MediaMetadata.MODIFICATION_DATE.equals(orderColumn)) {
            return new OrderingCriterion(orderColumn);
        }
        return null;
    }

    /**
     * @param projection the result's columns
     * @param projectionMap optional "column" to "source AS column" expressions ("id" is the row key)
     * @param unused reserved, pass null
     * @param filterQuery the column the search text is looked for in, or "NONE" for the name
     * @return a CursorQueryResult over the matching items
     */
    public QueryResult getItems(String[] projection, Map<String, String> projectionMap, Object unused,
            Label labelFilter, Folder folderFilter, Service serviceFilter, String searchFilter,
            String filterQuery) throws IOException {
        if (closed) {
            throw new IOException("The view is closed");
        }
        // Resolved once per call rather than once per row; sources[i] is where the value for
        // projection[i] is read.
        String[] sources = new String[projection.length];
        for (int i = 0; i < projection.length; i++) {
            sources[i] = sourceColumn(projection[i], projectionMap);
        }
        String searchColumn = MediaMetadata.NAME;
        // A filterQuery naming a column the table lacks falls back to NAME silently instead of
        // failing the query.
        if (filterQuery != null && !NO_FILTER.equals(filterQuery) && hasColumn(filterQuery)) {
            searchColumn = filterQuery;
        }
        String search = searchFilter == null ? null : searchFilter.trim().toLowerCase();
        MatrixCursor cursor = new MatrixCursor(projection);
        QueryResult rows;
        try {
            // A null orderColumn passes -1 as the order index. An unknown column makes
            // getColIndexOrThrow throw, and that is reported as IOException like any query
            // failure.
            rows = table.query(null, orderColumn == null ? -1 : table.getColIndexOrThrow(orderColumn), ascending);
        } catch (RuntimeException e) {
            throw new IOException("Cannot query " + table.getName() + ": " + e);
        }
        try {
            while (rows.hasMoreElements()) {
                Tuple row = rows.nextElement();
                if (!matches(row, labelFilter, folderFilter, serviceFilter, search, searchColumn)) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = value(row, sources[i]);
                }
                cursor.addRow(values);
            }
        } finally {
            // Closed in finally so a failure while matching or converting still releases the table
            // query.
            rows.close();
        }
        return new CursorQueryResult(cursor);
    }

    /** The items matching a search text, with no other filter; empty on a storage error. */
    public QueryResult getItems(String[] projection, String searchFilter) {
        try {
            return getItems(projection, null, null, null, null, null, searchFilter, NO_FILTER);
        } catch (IOException e) {
            // Any failure yields an empty cursor with the same columns, so the caller cannot tell
            // an error from no matches.
            return new CursorQueryResult(new MatrixCursor(projection));
        }
    }

    public void close() {
        closed = true;
    }

    private boolean matches(Tuple row, Label label, Folder folder, Service service, String search, String searchColumn) {
        // Rows with DELETED = 1 are never shown, whatever filters are given.
        if (MediaMetadataUtils.getLong(row, MediaMetadata.DELETED) == 1) {
            return false;
        }
        if (label != null) {
            String labels = MediaMetadataUtils.getString(row, MediaMetadata.LABELS);
            // The id must appear with a comma on both sides: ",3,7," matches label 7 through
            // ",7,", but a stored "3,7" matches neither id.
            if (labels == null || labels.indexOf("," + label.getId() + ",") < 0) {
                return false;
            }
        }
        if (folder != null) {
            long folderId = MediaMetadataUtils.getLong(row, MediaMetadata.FOLDER_ID);
            // A root folder is matched through Folders.ROOT_ID, as in getFolders, not through its
            // own getId.
            long wanted = folder.equals(Folders.createOrRetrieveFolderRoot()) ? Folders.ROOT_ID : folder.getId();
            if (folderId != wanted) {
                return false;
            }
        }
        if (service != null) {
            String origin = MediaMetadataUtils.getString(row, MediaMetadata.ORIGIN);
            // Compared with the service name ignoring case; a row with no origin fails whenever a
            // service filter is set.
            if (origin == null || !origin.equalsIgnoreCase(service.getServiceName())) {
                return false;
            }
        }
        // search arrives already trimmed and lowercased from getItems, so only the row text is
        // lowercased here.
        if (search != null && search.length() > 0) {
            String text = MediaMetadataUtils.getString(row, searchColumn);
            if (text == null || text.toLowerCase().indexOf(search) < 0) {
                return false;
            }
        }
        return true;
    }

    private boolean hasColumn(String column) {
        try {
            // Only IllegalArgumentException counts as a missing column; any other exception from
            // the table reaches the caller.
            table.getColIndexOrThrow(column);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String sourceColumn(String column, Map<String, String> projectionMap) {
        String source = column;
        if (projectionMap != null && projectionMap.get(column) != null) {
            source = projectionMap.get(column).trim();
            // Keeps only the part before AS, matched in any case: "name as title" gives "name". An
            // expression without AS is used whole after trimming.
            int as = source.toUpperCase().indexOf(" AS ");
            if (as > 0) {
                source = source.substring(0, as).trim();
            }
        }
        // The source name "id" stands for the row key, so "id AS _id" reads Table.KEY_COLUMN.
        return "id".equals(source) ? Table.KEY_COLUMN : source;
    }

    private static Object value(Tuple row, String column) {
        int idx;
        try {
            // A column the row lacks gives null for that cell instead of failing the whole query.
            idx = row.getColIndexOrThrow(column);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (row.isUndefined(idx)) {
            return null;
        }
        String s = row.getStringFieldOrNullIfUndefined(idx);
        try {
            // Numeric text becomes a Long, so "1024" gives 1024L. Text such as "12.5" or
            // "IMG_1.jpg" stays a String, and a null string also falls through to the catch and
            // returns null.
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }
}
