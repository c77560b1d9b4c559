package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads and uploads the user's profile picture (SAPI "profile/picture", actions "get" and
 * "save"); the picture travels as Base64 in data.picture.
 */
public class AccountInformationHandler {

    private final Configuration configuration;

    public AccountInformationHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    /** @return the server's picture; its bytes are empty when the user has none */
    public AccountInformation getAccountProfilePicture() throws Exception {
        JSONObject data = query("get", null, "GET");
        return new AccountInformation(false, decode(data.optString("picture")));
    }

    /**
     * Sends the file as the new profile picture and stores it in the configuration once the
     * server has taken it.
     */
    public AccountInformation uploadAccountProfilePicture(File file) throws Exception {
        byte[] picture = readFile(file);
        JSONObject pictureObject = new JSONObject();
        pictureObject.put("picture", new String(android.util.Base64.encode(picture, android.util.Base64.NO_WRAP), "US-ASCII"));
        JSONObject body = new JSONObject();
        body.put("data", pictureObject);
        query("save", body, "POST");
        configuration.setUserPicture(picture);
        configuration.save();
        return new AccountInformation(true, picture);
    }

    private JSONObject query(String action, JSONObject body, String method) throws Exception {
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        JSONObject response = sapiHandler.query("profile/picture", action, null, null, body, method);
        if (response == null) {
            throw new IOException("No response to profile/picture " + action);
        }
        SapiResultError.throwIfError(response);
        JSONObject data = response.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    private static byte[] decode(String base64) {
        if (base64 == null || base64.length() == 0) {
            return new byte[0];
        }
        return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
