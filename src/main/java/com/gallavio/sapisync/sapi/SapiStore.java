package com.gallavio.sapisync.sapi;

import java.util.Hashtable;

/**
 * The process-wide cache of what the server told about itself and the signed-in user
 * (e.g. the login answer); emptied before each login.
 */
public class SapiStore {

    public static final String KEY_LOGIN = "login";

    private static final SapiStore INSTANCE = new SapiStore();

    /**
     * Hashtable is synchronized, so threads can share the store without an extra lock.
     */
    private final Hashtable<String, Object> values = new Hashtable<String, Object>();

    private SapiStore() {
    }

    public static SapiStore getInstance() {
        return INSTANCE;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        // Hashtable refuses null values, so a null put removes the key instead.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void reset() {
        values.clear();
    }
}
