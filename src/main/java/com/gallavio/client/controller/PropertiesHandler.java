/*
 * Wraps the SAPI "property" calls. setProperties posts the pairs as
 * {"data":{"properties":{name:value}}} with action save. getProperties requests a comma-joined
 * list of names with action get and picks the named values back out of data.properties. Both go
 * through the package-level query(), which SyncSettingsScreenController also uses, so server
 * errors surface as exceptions rather than return values.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Reads and writes the user's properties (name/value pairs) kept on the server.
 */
public class PropertiesHandler {

    private final Configuration configuration;

    public PropertiesHandler(Controller controller) {
        this.configuration = controller.getConfiguration();
    }

    /** Stores the given properties on the server, replacing the values of the same names. */
    public void setProperties(HashMap<String, String> properties) throws Exception {
        JSONObject values = new JSONObject();
        // An empty map still sends a save, with an empty properties object.
        for (Map.Entry<String, String> e : properties.entrySet()) {
            values.put(e.getKey(), e.getValue());
        }
        JSONObject data = new JSONObject();
        data.put("properties", values);
        JSONObject body = new JSONObject();
        body.put("data", data);
        query(configuration, "property", "save", null, body, "POST");
    }

    /**
     * @return the stored values of the named properties (names the server does not hold are
     * missing), or null when the server gave no response
     */
    public Map<String, String> getProperties(Vector names) throws Exception {
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                list.append(',');
            }
            list.append(names.elementAt(i));
        }
        Vector<String> params = new Vector<String>();
        // Names are joined in order, e.g. [a, b] gives names=a,b, and an empty vector gives names=
        // with nothing after it.
        params.add("names=" + list);
        JSONObject response = query(configuration, "property", "get", params, null, "GET");
        if (response == null) {
            return null;
        }
        HashMap<String, String> result = new HashMap<String, String>();
        JSONObject data = response.optJSONObject("data");
        JSONObject values = data != null ? data.optJSONObject("properties") : null;
        // Missing data or properties objects leave the map empty rather than null. Only the
        // requested names are copied, so extra keys in the reply are ignored.
        for (int i = 0; values != null && i < names.size(); i++) {
            // Every element must be a String, or this cast throws.
            String name = (String) names.elementAt(i);
            if (values.has(name)) {
                result.put(name, values.getString(name));
            }
        }
        return result;
    }

    /**
     * Runs one SAPI call for the handlers of this package.
     *
     * @return the response, or null if none was received
     * @throws SapiException when the response carries an error
     */
    static JSONObject query(Configuration configuration, String name, String action, Vector params,
                            JSONObject body, String method) throws Exception {
        // A new SapiHandler is built on every call, using the configuration's current credentials
        // provider.
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        JSONObject response = sapiHandler.query(name, action, params, null, body, method);
        // Checked before returning, so callers never receive an error response as a normal result.
        SapiResultError.throwIfError(response);
        return response;
    }
}
