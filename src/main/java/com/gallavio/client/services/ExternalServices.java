package com.gallavio.client.services;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * The external services of the user's account, read from the server (SAPI "service", action
 * "get") after login and kept until the next refresh or reset.
 */
public class ExternalServices {

    private static final String TAG_LOG = ExternalServices.class.getSimpleName();

    private final Configuration configuration;
    /**
     * Guarded by synchronizing on the vector itself; every read and write below takes that lock.
     */
    private final Vector<Service> services = new Vector<Service>();

    public ExternalServices(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Reads the services from the server on the calling thread; the list is kept when the server
     * cannot be reached.
     *
     * @param onRefreshed run after the refresh, whatever its outcome; may be null
     */
    public void refreshAllServices(Runnable onRefreshed) {
        // Any failure (no response, SAPI error or bad JSON) leaves the previous list in place.
        try {
            SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
            JSONObject response = sapiHandler.query("service", "get", null, null, null, "GET");
            if (response == null || SapiResultError.hasError(response)) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Cannot refresh services: " + SapiResultError.extractFromSapiResponse(response).code);
                }
            } else {
                JSONObject data = response.optJSONObject("data");
                JSONArray list = data == null ? null : data.optJSONArray("services");
                // Parsed into a separate list first, so an error midway leaves the old list
                // intact.
                Vector<Service> refreshed = new Vector<Service>();
                for (int i = 0; list != null && i < list.length(); i++) {
                    refreshed.add(fromJSON(list.getJSONObject(i)));
                }
                // Clear and addAll run under one lock, so readers never see a half-filled list.
                synchronized (services) {
                    services.clear();
                    services.addAll(refreshed);
                }
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Services refreshed: " + refreshed);
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot refresh services", e);
        }
        // Runs after success or failure, on the calling thread and outside the lock.
        if (onRefreshed != null) {
            onRefreshed.run();
        }
    }

    /** A copy of the known services. */
    public Vector<Service> getServices() {
        synchronized (services) {
            // A copy, so callers can iterate without the lock and are unaffected by a later
            // refresh.
            return new Vector<Service>(services);
        }
    }

    /** The service with the given name, or null. */
    public Service getService(String serviceName) {
        synchronized (services) {
            for (Service service : services) {
                // Exact, case-sensitive match on the service name.
                if (service.getServiceName().equals(serviceName)) {
                    return service;
                }
            }
        }
        return null;
    }

    public void reset() {
        synchronized (services) {
            services.clear();
        }
    }

    private static Service fromJSON(JSONObject json) throws JSONException {
        // "name" is required, and "displayname" defaults to it.
        String name = json.getString("name");
        return new Service(name, json.optString("displayname", name), strings(json.optJSONArray("importedsources")),
                strings(json.optJSONArray("albumprivacy")), strings(json.optJSONArray("albumattributes")));
    }

    /**
     * A missing array gives an empty vector, so Service never gets a null list.
     */
    private static Vector<String> strings(JSONArray array) throws JSONException {
        Vector<String> result = new Vector<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }
}
