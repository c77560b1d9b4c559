package com.gallavio.util;

import com.gallavio.platform.HttpConnectionAdapter;

import java.io.IOException;

/** Opens HTTP connections. */
public class ConnectionManager {

    private static ConnectionManager instance;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /** A connection to the full URL, ready for its request method and headers. */
    public HttpConnectionAdapter openHttpConnection(String url) throws IOException {
        // Each call returns a new connection; nothing is pooled or reused.
        return new HttpConnectionAdapter(url);
    }
}
