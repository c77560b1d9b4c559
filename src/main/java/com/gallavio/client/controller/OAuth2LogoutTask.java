/*
 * Revokes the current OAuth2 access token on a worker thread and reports the outcome through an
 * optional TaskListener. start() reads the token on the caller's thread. The worker then calls
 * onTaskStarted, runs revoke(), and calls either onTaskCompleted with Boolean.TRUE or
 * onTaskFailed. revoke() POSTs to the customization's revoke URL with the token in the query
 * string and the client id and secret as HTTP Basic credentials.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;

/**
 * Ends the saved OAuth2 session in the background by revoking its access token on the OAuth2
 * server, then reports to a listener.
 */
public class OAuth2LogoutTask {

    private static final String TAG_LOG = OAuth2LogoutTask.class.getSimpleName();

    private final Configuration configuration;
    private final Customization customization;
    /**
     * Optional and read by the worker thread both before and after revoking, so set it before
     * start() to receive both callbacks.
     */
    private TaskListener listener;

    public OAuth2LogoutTask(Controller controller) {
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
    }

    public void setTaskListener(TaskListener listener) {
        this.listener = listener;
    }

    /** Revokes the access token saved now: the caller may delete it from the device at once. */
    public void start() {
        // Read here rather than in run(), so the token revoked is the one saved when start() was
        // called, even if the configuration is cleared right after.
        final String accessToken = configuration.getOAuth2AccessToken();
        new Thread() {
            public void run() {
                if (listener != null) {
                    listener.onTaskStarted();
                }
                boolean done = revoke(accessToken);
                if (listener != null) {
                    if (done) {
                        listener.onTaskCompleted(new TaskListener.Result(Boolean.TRUE));
                    } else {
                        listener.onTaskFailed();
                    }
                }
            }
        }.start();
    }

    private boolean revoke(String accessToken) {
        String revokeUrl = customization.getOAuth2RevokeTokenUrl();
        // With no revoke URL configured there is nothing to call, and the logout counts as done.
        if (StringUtil.isNullOrEmpty(revokeUrl)) {
            return true;
        }
        String url = revokeUrl + "?access_token=" + StringUtil.encodeURLString(accessToken);
        try {
            // The request body is the UTF-8 bytes of the full URL, and its length feeds both
            // Content-Length and execute().
            byte[] request = url.getBytes("UTF-8");
            String credentials = customization.getOAuth2ClientId() + ":" + customization.getOAuth2ClientSecret();
            HttpConnectionAdapter conn = ConnectionManager.getInstance().openHttpConnection(url);
            conn.setRequestMethod("POST");
            conn.setRequestHeader("Content-Length", String.valueOf(request.length));
            // The Basic credentials are the Base64 of clientId:clientSecret.
            conn.setRequestHeader("Authorization", "Basic " + new String(Base64.encode(credentials.getBytes())));
            conn.execute(new ByteArrayInputStream(request), request.length);
            int code = conn.getResponseCode();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Token revoke response code: " + code);
            }
            // Only 200 counts as revoked; any other code, or any exception in this block, makes
            // the task fail.
            return code == 200;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot revoke the tokens", e);
            return false;
        }
    }
}
