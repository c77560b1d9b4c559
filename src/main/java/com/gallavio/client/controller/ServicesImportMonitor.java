package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.services.Service;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;

/**
 * Knows which imports from external services into the user's account the server is running.
 * The server's answer is kept for a short while.
 */
public class ServicesImportMonitor {

    private static final String TAG_LOG = ServicesImportMonitor.class.getSimpleName();

    /**
     * 30 seconds.
     */
    static final long CACHE_DURATION = 30 * 1000;

    private final Configuration configuration;
    private JSONObject imports;
    private long importsTime;

    public ServicesImportMonitor(Configuration configuration) {
        this.configuration = configuration;
    }

    /** @return whether an import into the data type of remoteUri is running for any service */
    public boolean isRemoteImportInProgress(String remoteUri) {
        return getServicesImporting(remoteUri).length() > 0;
    }

    public boolean isImportInProgress(Service service, String remoteUri) {
        // Wrapping both sides in commas matches whole names only: ",mail,photos," contains
        // ",mail," but not ",photo,".
        String services = "," + getServicesImporting(remoteUri) + ",";
        return services.contains("," + service.getServiceName() + ",");
    }

    /** @return the comma separated names of the services importing into remoteUri */
    private synchronized String getServicesImporting(String remoteUri) {
        // A null URI returns "" without querying the server.
        if (remoteUri == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        // The server is queried when nothing is cached or the answer is over 30 seconds old. A
        // failure also caches an empty answer, so no import shows as running until it expires.
        if (imports == null || now - importsTime > CACHE_DURATION) {
            try {
                JSONObject response = PropertiesHandler.query(configuration, "service/import", "get", null, null, "GET");
                JSONObject data = response != null ? response.optJSONObject("data") : null;
                imports = data != null && data.optJSONObject("imports") != null
                        ? data.optJSONObject("imports") : new JSONObject();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot read the running imports", e);
                imports = new JSONObject();
            }
            importsTime = now;
        }
        // A type with no entry gives "", which means no import is running.
        return imports.optString(remoteUri);
    }
}
