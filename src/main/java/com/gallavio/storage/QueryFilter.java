package com.gallavio.storage;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Selection of a Table query. Value filters on different columns are combined with AND; filters
 * set with orFilter true form a group of alternatives, one of which must hold as well. Setting a
 * filter again on a column replaces the previous one.
 */
public class QueryFilter {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LESS = 2;
    public static final int GREATER = 3;

    /**
     * Indexed by the operator constants, so its order must stay EQUAL, NOT_EQUAL, LESS, GREATER.
     */
    private static final String[] SQL_OPERATORS = {"=", "<>", "<", ">"};

    private final String[] tableColumns;
    private String[] projection;
    /**
     * Keyed by column so a second filter replaces the first; the replaced entry keeps its original
     * place in the clause order.
     */
    private final LinkedHashMap<Integer, ValueFilter> filters = new LinkedHashMap<Integer, ValueFilter>();

    private static class ValueFilter {
        boolean orFilter;
        int operator;
        Object value;
    }

    QueryFilter(String[] tableColumns) {
        this.tableColumns = tableColumns;
    }

    /** Limits the query to these columns; the result's tuples are indexed by them. */
    public void setProjection(String[] columns) {
        projection = columns;
    }

    public String[] getProjection() {
        return projection;
    }

    /** @param operator EQUAL, NOT_EQUAL, LESS or GREATER; a null value with EQUAL/NOT_EQUAL tests for NULL */
    public void setValueFilter(int colIndex, boolean orFilter, int operator, Object value) {
        if (operator < 0 || operator >= SQL_OPERATORS.length) {
            throw new IllegalArgumentException("Unknown operator " + operator);
        }
        ValueFilter f = new ValueFilter();
        f.orFilter = orFilter;
        f.operator = operator;
        f.value = value;
        filters.put(Integer.valueOf(colIndex), f);
    }

    /** The SQL WHERE clause (null when there is no filter); its values are added to args. */
    String buildSelection(Vector<String> args) {
        StringBuilder and = new StringBuilder();
        StringBuilder or = new StringBuilder();
        Vector<String> orArgs = new Vector<String>();
        for (Integer col : filters.keySet()) {
            ValueFilter f = filters.get(col);
            StringBuilder sb = f.orFilter ? or : and;
            if (sb.length() > 0) {
                sb.append(f.orFilter ? " OR " : " AND ");
            }
            // colIndex is an index into the table's columns, not into the projection.
            sb.append(tableColumns[col.intValue()]);
            if (f.value == null && f.operator == EQUAL) {
                sb.append(" IS NULL");
            } else if (f.value == null && f.operator == NOT_EQUAL) {
                sb.append(" IS NOT NULL");
            } else {
                sb.append(' ').append(SQL_OPERATORS[f.operator]).append(" ?");
                (f.orFilter ? orArgs : args).addElement(sqlValue(f.value));
            }
        }
        if (or.length() > 0) {
            if (and.length() > 0) {
                and.append(" AND ");
            }
            // Brackets keep the OR group from binding with the neighbouring AND clauses.
            and.append('(').append(or).append(')');
            args.addAll(orArgs);
        }
        return and.length() == 0 ? null : and.toString();
    }

    private static String sqlValue(Object value) {
        if (value instanceof Boolean) {
            // Booleans become 1 or 0, the way Table stores them.
            return ((Boolean) value).booleanValue() ? "1" : "0";
        }
        return value.toString();
    }
}
