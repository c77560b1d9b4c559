package com.gallavio.client.services;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Album and label operations on an external service (SAPI "service/album").
 */
public class ExternalServiceHandler {

    private static final String TAG_LOG = ExternalServiceHandler.class.getSimpleName();

    /** Sent when a label share through a service ends. */
    public static class LabelChangeMessage extends BusMessage {
        private final boolean success;

        public LabelChangeMessage(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    private final Configuration configuration;

    public ExternalServiceHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    /** The user's albums on the service. */
    public Vector<Album> getAlbums(Service service) throws Exception {
        Vector<String> params = new Vector<String>();
        params.add("service=" + service.getServiceName());
        JSONObject data = query("get", params, null, "GET");
        JSONArray albums = data.optJSONArray("albums");
        Vector<Album> result = new Vector<Album>();
        for (int i = 0; albums != null && i < albums.length(); i++) {
            result.add(albumFromJSON(albums.getJSONObject(i)));
        }
        return result;
    }

    /** Creates an album on the service with the given privacy and attributes. */
    public Album createAlbum(Service service, String name, String privacy, Map<String, String> attributes)
            throws Exception {
        JSONObject album = new JSONObject();
        album.put("name", name);
        if (privacy != null) {
            album.put("privacy", privacy);
        }
        if (attributes != null) {
            for (Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> attribute = it.next();
                album.put(attribute.getKey(), attribute.getValue());
            }
        }
        JSONObject request = new JSONObject();
        request.put("service", service.getServiceName());
        request.put("album", album);
        JSONObject body = new JSONObject();
        body.put("data", request);
        return albumFromJSON(query("save", null, body, "POST").getJSONObject("album"));
    }

    /**
     * Shares the label with the given id to the service as an album and sends a
     * {@link LabelChangeMessage} with the outcome.
     */
    public boolean shareLabel(Service service, long labelId, String privacy) {
        boolean success = false;
        try {
            JSONObject request = new JSONObject();
            request.put("service", service.getServiceName());
            request.put("labelid", String.valueOf(labelId));
            if (privacy != null) {
                request.put("privacy", privacy);
            }
            JSONObject body = new JSONObject();
            body.put("data", request);
            query("share", null, body, "POST");
            success = true;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot share label " + labelId + " to " + service, e);
        }
        BusService.sendMessage(new LabelChangeMessage(success));
        return success;
    }

    private JSONObject query(String action, Vector<String> params, JSONObject body, String method) throws Exception {
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        JSONObject response = sapiHandler.query("service/album", action, params, null, body, method);
        if (response == null) {
            throw new IOException("No response to service/album " + action);
        }
        SapiResultError.throwIfError(response);
        JSONObject data = response.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    private static Album albumFromJSON(JSONObject json) throws Exception {
        String privacy = json.has("privacy") ? json.getString("privacy") : null;
        return new Album(json.getString("id"), json.getString("name"), privacy);
    }
}
