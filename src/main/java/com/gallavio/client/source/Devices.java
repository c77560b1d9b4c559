/*
 * Keeps the account's device list, which refreshDevices replaces as a whole and getDevices reads.
 * Each refresh parses into a new list and publishes it as an unmodifiable view under the object
 * lock, so readers see either the old list or the new one, never a partial one. Until the first
 * successful refresh the list is empty.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The desktop devices of the account, read from the server (SAPI "device", action "get":
 * data.devices[] with id, name and type).
 */
public class Devices {

    private static final String TAG_LOG = Devices.class.getSimpleName();

    private final Configuration configuration;
    /**
     * Never null: it starts empty and is only swapped for a complete list.
     */
    private List<Device> devices = Collections.emptyList();

    public Devices(Configuration configuration) {
        this.configuration = configuration;
    }

    /** Fetches the device list; on failure the last list is kept. */
    public void refreshDevices() {
        try {
            SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
            JSONObject response = sapiHandler.query("device", "get", null, null, null, "GET");
            List<Device> result = new ArrayList<Device>();
            // A reply without data or without devices counts as an empty list and replaces the old
            // one.
            if (response != null && response.has("data")) {
                JSONObject data = response.getJSONObject("data");
                if (data.has("devices")) {
                    JSONArray array = data.getJSONArray("devices");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject d = array.getJSONObject(i);
                        // A missing id throws and aborts the whole refresh, leaving the old list
                        // in place; name and type are optional.
                        result.add(new Device(d.getString("id"), d.optString("name"),
                                Device.parseType(d.optString("type"))));
                    }
                }
            }
            synchronized (this) {
                devices = Collections.unmodifiableList(result);
            }
        } catch (NotSupportedCallException e) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "The server keeps no device list");
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot refresh devices", e);
        }
    }

    public synchronized List<Device> getDevices() {
        return devices;
    }
}
