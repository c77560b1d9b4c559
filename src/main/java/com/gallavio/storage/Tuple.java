package com.gallavio.storage;

/**
 * One row: values by column index, with the row's own column names (a tuple from a projected
 * query is indexed by the projection). The key is the value of the "_id" column. A value is
 * undefined when it is SQL NULL or the row has no value for it.
 */
public class Tuple {

    private final String[] columnNames;
    private final Object[] values;

    public Tuple(String[] columnNames, Object[] values) {
        this.columnNames = columnNames;
        this.values = values;
    }

    public int getColIndexOrThrow(String columnName) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equals(columnName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Column not found: " + columnName);
    }

    /** The row id (a Long), or null for a row not stored yet. */
    public Object getKey() {
        for (int i = 0; i < columnNames.length; i++) {
            if (Table.KEY_COLUMN.equals(columnNames[i])) {
                return getLongFieldOrNullIfUndefined(i);
            }
        }
        return null;
    }

    public boolean isUndefined(int idx) {
        return values[idx] == null;
    }

    /** The value as a long; 0 when undefined. */
    public long getLongField(int idx) {
        Long value = getLongFieldOrNullIfUndefined(idx);
        // An undefined value and a stored 0 look the same here; use the OrNull variant to tell
        // them apart.
        return value == null ? 0 : value.longValue();
    }

    public Long getLongFieldOrNullIfUndefined(int idx) {
        Object value = values[idx];
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Fractions are cut off, e.g. 3.9 gives 3.
            return Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return Long.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
        }
        // Text is trimmed and parsed, e.g. " 42 " gives 42; other text throws
        // NumberFormatException.
        return Long.valueOf(Long.parseLong(value.toString().trim()));
    }

    /** The value as text; null when undefined. */
    public String getStringField(int idx) {
        return getStringFieldOrNullIfUndefined(idx);
    }

    public String getStringFieldOrNullIfUndefined(int idx) {
        Object value = values[idx];
        return value == null ? null : value.toString();
    }

    /** Sets a value (Long, Integer, Double, String or null for undefined). */
    public void setField(int idx, Object value) {
        values[idx] = value;
    }

    /**
     * Package-private so Table can turn a tuple into column values.
     */
    String[] getColumnNames() {
        return columnNames;
    }

    Object getField(int idx) {
        return values[idx];
    }
}
