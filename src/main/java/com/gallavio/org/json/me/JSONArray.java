/*
 * Wraps the platform org.json.JSONArray and turns each org.json.JSONException into this package's
 * checked JSONException, so callers catch one type. The package-private field and constructor let
 * JSONObject share the wrapped array. unwrap converts wrapper values back to org.json ones before
 * they are stored.
 */
package com.gallavio.org.json.me;

/** A JSON array, backed by the platform's org.json.JSONArray. */
public class JSONArray {

    final org.json.JSONArray arr;

    public JSONArray() {
        arr = new org.json.JSONArray();
    }

    public JSONArray(String json) throws JSONException {
        try {
            arr = new org.json.JSONArray(json);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        } catch (NullPointerException e) {
            throw new JSONException("null JSON text");
        }
    }

    JSONArray(org.json.JSONArray arr) {
        this.arr = arr;
    }

    public int length() {
        return arr.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(arr.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The value as text; numbers and booleans are converted. */
    public String getString(int index) throws JSONException {
        try {
            return arr.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public long getLong(int index) throws JSONException {
        // Numeric strings are accepted too, and a double is truncated, so 2.7 gives 2.
        try {
            return arr.getLong(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** Appends a String, Number, Boolean, JSONObject or JSONArray. */
    public JSONArray put(Object value) {
        arr.put(unwrap(value));
        return this;
    }

    /** Compact JSON text. */
    @Override
    public String toString() {
        return arr.toString();
    }

    /**
     * Stored values must be org.json types, so a wrapper is replaced by what it wraps: put(new
     * JSONObject()) stores its obj field. Any other value passes through unchanged.
     */
    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).obj;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).arr;
        }
        return value;
    }
}
