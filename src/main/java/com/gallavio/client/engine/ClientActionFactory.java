/*
 * Parses a deep-link URI into a ClientAction that holds a lower-cased name and a map of decoded
 * query parameters. createAction returns null when the URI has neither a non-empty path segment
 * nor a host.
 */
package com.gallavio.client.engine;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a deep-link URI into an action: its name is the last path segment (or the host when the
 * path is empty), its parameters the query's key=value pairs.
 */
public class ClientActionFactory {

    /**
     * Holds the name and parameters as createAction built them. getParam gives null for an absent
     * key and "" for a key given without '='.
     */
    public static class ClientAction {

        private final String name;
        private final Map<String, String> params;

        public ClientAction(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        public String getName() {
            return name;
        }

        public String getParam(String key) {
            return params.get(key);
        }

        public String toString() {
            return name + params;
        }
    }

    /** The action of the URI, or null when it names none. */
    public ClientAction createAction(URI uri) {
        String path = uri.getPath();
        String name = null;
        if (path != null) {
            // Scanning from the end skips trailing slashes: "/a/Join/" splits to ["", "a", "Join"]
            // and gives "Join". A path of "" or "/" yields no name, so the host is used instead.
            String[] segments = path.split("/");
            for (int i = segments.length - 1; i >= 0 && name == null; i--) {
                if (segments[i].length() > 0) {
                    name = segments[i];
                }
            }
        }
        if (name == null) {
            name = uri.getHost();
        }
        if (name == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        // The raw query keeps its %-escapes, so a %26 inside a value is not taken as a separator;
        // each key and value is decoded only after splitting.
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 requires a non-empty key, so "a&b=2" gives {a="", b="2"}. A repeated key
                // keeps its last value.
                if (eq > 0) {
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                } else if (pair.length() > 0) {
                    params.put(decode(pair), "");
                }
            }
        }
        return new ClientAction(name.toLowerCase(), params);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
