package com.gallavio.sapisync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;

/**
 * The SAPI calls of sign-in and item sync: login, list changes, upload, download, delete.
 */
public class SapiSyncHandler {

    private static final String TAG_LOG = SapiSyncHandler.class.getSimpleName();

    public static final String SAPI_LOGIN = "login";
    public static final String SAPI_MEDIA = "media";

    private final SapiHandler sapiHandler;
    private final Configuration configuration;

    public SapiSyncHandler(Configuration configuration) {
        // The sync URL is read once here and kept by the SapiHandler.
        this(configuration.getSyncUrl(), configuration.getCredentialsProvider(), configuration);
    }

    public SapiSyncHandler(String baseUrl, CredentialsProvider credentialsProvider, Configuration configuration) {
        this.sapiHandler = new SapiHandler(baseUrl, credentialsProvider);
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Checks the credentials with the server and keeps its answer (the user) in the SapiStore.
     *
     * @throws SapiException "HTTP-403" when the credentials are refused, "HTTP-402" when the
     *         account needs payment
     */
    public JSONObject login() throws SapiException, NotSupportedCallException, IOException, JSONException {
        JSONObject answer = sapiHandler.query(SAPI_LOGIN, "login", null, null, null, "POST");
        // An answer with no body or no "data" gives Unknown. A "data" without "user" throws
        // JSONException.
        if (answer == null || !answer.has("data")) {
            throw new SapiException.Unknown();
        }
        JSONObject user = answer.getJSONObject("data").getJSONObject("user");
        // Replaces any earlier login answer in the store.
        SapiStore.getInstance().put(SapiStore.KEY_LOGIN, user);
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Logged in as " + user.optString("userid"));
        }
        return user;
    }

    /**
     * The items of a data type changed since a server time (0 for all). The answer holds
     * "responsetime" and data.items[] (item objects) and data.deleted[] (ids).
     */
    public JSONObject getChanges(String dataType, long from) throws SapiException,
            NotSupportedCallException, IOException, JSONException {
        Vector<String> params = new Vector<String>();
        // Values are URL-encoded in SapiHandler.buildUrl, so raw types and names are passed here.
        params.addElement("type=" + dataType);
        params.addElement("from=" + from);
        return sapiHandler.query(SAPI_MEDIA, "changes", params, null, null, "GET");
    }

    /**
     * Sends an item's bytes and metadata; remoteId is null for a new item. Returns the
     * stored item object (with its "id").
     */
    public JSONObject uploadItem(String dataType, String remoteId, String name, String mimeType,
            long modificationDate, InputStream content, long size) throws SapiException,
            NotSupportedCallException, IOException, JSONException {
        Vector<String> params = new Vector<String>();
        params.addElement("type=" + dataType);
        if (remoteId != null) {
            params.addElement("id=" + remoteId);
        }
        params.addElement("name=" + name);
        params.addElement("modificationdate=" + modificationDate);
        // The bytes are sent as the POST body. A negative size sends them without a fixed length.
        JSONObject answer = sapiHandler.upload(SAPI_MEDIA, "upload", params, content, size, mimeType);
        if (answer == null || !answer.has("data")) {
            throw new SapiException.Unknown();
        }
        return answer.getJSONObject("data").getJSONObject("item");
    }

    /** Copies an item's bytes to out and returns their count. */
    public long downloadItem(String remoteId, OutputStream out) throws SapiException,
            NotSupportedCallException, IOException, JSONException {
        Vector<String> params = new Vector<String>();
        params.addElement("id=" + remoteId);
        return sapiHandler.download(SAPI_MEDIA, "download", params, out);
    }

    /** Moves items to the server's trash; returns the ids the server deleted. */
    public Vector<String> deleteItems(String dataType, Vector<String> remoteIds) throws SapiException,
            NotSupportedCallException, IOException, JSONException {
        // Ids are joined with commas: ["a", "b"] gives "a,b", sent as a%2Cb. An empty vector sends
        // an empty id.
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < remoteIds.size(); i++) {
            ids.append(i == 0 ? "" : ",").append(remoteIds.elementAt(i));
        }
        Vector<String> params = new Vector<String>();
        params.addElement("type=" + dataType);
        params.addElement("id=" + ids);
        JSONObject answer = sapiHandler.query(SAPI_MEDIA, "delete", params, null, null, "POST");
        Vector<String> deleted = new Vector<String>();
        // An answer without "data" gives an empty vector, not an error.
        if (answer != null && answer.has("data")) {
            JSONArray done = answer.getJSONObject("data").getJSONArray("deleted");
            for (int i = 0; i < done.length(); i++) {
                deleted.addElement(done.getJSONObject(i).getString("id"));
            }
        }
        return deleted;
    }
}
