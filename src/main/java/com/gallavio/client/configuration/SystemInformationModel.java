package com.gallavio.client.configuration;

import com.gallavio.org.json.me.JSONObject;

/**
 * The parts of the server's system information the client uses: data.sapiversion, which may end
 * in "-&lt;build&gt;".
 */
public class SystemInformationModel {

    private final String sapiVersion;

    private SystemInformationModel(String sapiVersion) {
        this.sapiVersion = sapiVersion;
    }

    public static SystemInformationModel fromJSON(JSONObject systemInformation) {
        // systemInformation must not be null; a missing "data" object is allowed.
        JSONObject data = systemInformation.optJSONObject("data");
        // A missing data object gives "" just as a missing sapiversion does, so callers test for
        // "" only.
        return new SystemInformationModel(data != null ? data.optString("sapiversion") : "");
    }

    /** The SAPI version, "" when the server did not tell it. */
    public String getSapiVersion() {
        return sapiVersion;
    }
}
