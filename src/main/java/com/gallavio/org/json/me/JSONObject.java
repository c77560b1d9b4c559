/*
 * Wraps the platform org.json.JSONObject and maps each org.json.JSONException from parsing, the
 * typed getters and put to this package's JSONException. A nested object or array comes back as a
 * fresh wrapper around the same org.json instance, so a put through it changes this object too.
 * The opt methods declare no exception and fall back to a default or null. put passes values
 * through JSONArray.unwrap first.
 */
package com.gallavio.org.json.me;

import java.util.Enumeration;
import java.util.Iterator;

/** A JSON object, backed by the platform's org.json.JSONObject. */
public class JSONObject {

    /**
     * Package-private so that JSONArray.unwrap can reach the wrapped instance.
     */
    final org.json.JSONObject obj;

    public JSONObject() {
        obj = new org.json.JSONObject();
    }

    public JSONObject(String json) throws JSONException {
        try {
            obj = new org.json.JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        } catch (NullPointerException e) {
            throw new JSONException("null JSON text");
        }
    }

    /**
     * Wraps an existing instance without copying; used by the getters here and by
     * JSONArray.getJSONObject.
     */
    JSONObject(org.json.JSONObject obj) {
        this.obj = obj;
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(obj.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(obj.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The value as text; numbers and booleans are converted. */
    public String getString(String key) throws JSONException {
        try {
            return obj.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean getBoolean(String key) throws JSONException {
        try {
            return obj.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int getInt(String key) throws JSONException {
        // org.json reads numbers and numeric strings here, and a double is truncated, so 3.9 gives
        // 3.
        try {
            return obj.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public long getLong(String key) throws JSONException {
        try {
            return obj.getLong(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * True even when the value is JSON null, because only the key's presence is checked.
     */
    public boolean has(String key) {
        return obj.has(key);
    }

    /** The value as text, or "" when the key is missing. */
    public String optString(String key) {
        return obj.optString(key);
    }

    public String optString(String key, String defaultValue) {
        // defaultValue is used only when the key is absent; a present value is converted to text.
        return obj.optString(key, defaultValue);
    }

    public long optLong(String key, long defaultValue) {
        // defaultValue is used when the key is missing or its value cannot be read as a number; a
        // double is truncated.
        return obj.optLong(key, defaultValue);
    }

    public boolean optBoolean(String key) {
        return obj.optBoolean(key);
    }

    /** The object value, or null when the key is missing or its value is not an object. */
    public JSONObject optJSONObject(String key) {
        org.json.JSONObject o = obj.optJSONObject(key);
        return o == null ? null : new JSONObject(o);
    }

    public JSONArray optJSONArray(String key) {
        // Null when the key is missing or its value is not an array.
        org.json.JSONArray a = obj.optJSONArray(key);
        return a == null ? null : new JSONArray(a);
    }

    /** Puts a String, Number, Boolean, JSONObject or JSONArray; a null value removes the key. */
    public JSONObject put(String key, Object value) throws JSONException {
        try {
            // Unwrapping first means later reads and toString see an org.json instance rather than
            // this wrapper. org.json rejects a null key and a NaN or infinite number.
            obj.put(key, JSONArray.unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    public JSONObject put(String key, boolean value) throws JSONException {
        try {
            obj.put(key, value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    public Enumeration keys() {
        // Enumeration view over the library's key iterator; each element is a key String.
        final Iterator<String> it = obj.keys();
        return new Enumeration() {
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            public Object nextElement() {
                return it.next();
            }
        };
    }

    /** Compact JSON text. */
    @Override
    public String toString() {
        return obj.toString();
    }
}
