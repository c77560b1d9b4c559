package com.gallavio.sync;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

/**
 * The expiration date is epoch milliseconds.
 */
public class OAuth2Credentials {
    
    private static final String JSON_FIELD_OAUTH2_PLATFORM = "platform";
    private static final String JSON_FIELD_OAUTH2_ACCESS_TOKEN = "accesstoken";
    private static final String JSON_FIELD_OAUTH2_REFRESH_TOKEN = "refreshtoken";
    private static final String JSON_FIELD_OAUTH2_VALID = "valid";
    private static final String JSON_FIELD_OAUTH2_EXPIRES = "expiresin";
    private static final String JSON_FIELD_DATA = "data";

    public static final long EXPIRY_MARGIN = 60000;

    private String accessToken;
    private String refreshToken;
    private long expirationDate;
    private String clientType;

    public OAuth2Credentials(String accessToken, String refreshToken, String clientType, long expirationDate) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.clientType = clientType;
        this.expirationDate = expirationDate;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * It's not so precise, but it's a fast check to see if an access token
     * seems to be valid: the token must not expire within EXPIRY_MARGIN
     * milliseconds. Of course, it's not guaranteed that the token will
     * be really valid at the end.
     */
    public boolean isValid() {
        // With EXPIRY_MARGIN of 60000, a token expiring in 30 seconds already reports false.
        return (expirationDate > System.currentTimeMillis() + EXPIRY_MARGIN);
    }
    
    /**
     * Reads the credentials from the "data" object of the given json.
     * Empty tokens keep the current values; "expiresin" is the number of
     * seconds from now until the access token expires.
     */
    public void setJSON(String json) throws JSONException {

        JSONObject obj = new JSONObject(json);

        JSONObject data = obj.optJSONObject(JSON_FIELD_DATA);
        // Without a "data" object the credentials stay unchanged.
        if (data != null) {

            String expires = data.optString(JSON_FIELD_OAUTH2_EXPIRES);
            // "expiresin" may be fractional and is rounded, e.g. "3599.6" gives 3600 s, so the
            // expiration becomes now + 3,600,000 ms. It is read first: a missing or non-numeric
            // value throws JSONException and leaves the credentials unchanged.
            Long expiresL;
            try {
                expiresL = Math.round(Double.parseDouble(expires));
            } catch (NumberFormatException e) {
                throw new JSONException(e);
            }

            accessToken = newUnlessEmpty(accessToken, data.optString(JSON_FIELD_OAUTH2_ACCESS_TOKEN));
            refreshToken = newUnlessEmpty(refreshToken, data.optString(JSON_FIELD_OAUTH2_REFRESH_TOKEN));
            expirationDate = System.currentTimeMillis() + expiresL.longValue()*1000;

        }
    }

    /**
     * Only the empty string counts as absent. optString returns "" for a missing key, so a missing
     * token keeps the old value.
     */
    private String newUnlessEmpty(String oldValue, String newValue) {

        if (! "".equals(newValue)) {
            return newValue;
        } else {
            return oldValue;
        }
    }

    /**
     * The expiration date is not written, only "valid" as evaluated at the moment of this call.
     */
    public String getJSON() throws JSONException {

        JSONObject obj = new JSONObject();


        JSONObject data = new JSONObject();
        data.put(JSON_FIELD_OAUTH2_ACCESS_TOKEN, accessToken);
        data.put(JSON_FIELD_OAUTH2_REFRESH_TOKEN, refreshToken);
        data.put(JSON_FIELD_OAUTH2_PLATFORM, clientType);
        data.put(JSON_FIELD_OAUTH2_VALID, isValid());

        obj.put(JSON_FIELD_DATA, data);

        return obj.toString();
    }
}
