package com.gallavio.client.configuration;

import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;

/**
 * Reads the server's system information (SAPI "system/information", action "get").
 */
public class SystemInformationHandler {

    private final Configuration configuration;

    public SystemInformationHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    /** @return the server's answer, or null when there was none */
    public JSONObject retrieveSystemInformation() throws Exception {
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        JSONObject response = sapiHandler.query("system/information", "get", null, null, null, "GET");
        SapiResultError.throwIfError(response);
        return response;
    }
}
