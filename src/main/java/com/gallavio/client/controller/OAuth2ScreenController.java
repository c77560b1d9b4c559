/*
 * Drives the OAuth2 authorization-code login inside a web view screen. It builds the authorization
 * URL with a random state, loads it, and parses the redirect parameters the screen passes back. On
 * a valid code it exchanges the code for tokens over an HTTP POST on a background thread, stores
 * them in the shared Configuration, and then lets an AuthenticationController log in; failures
 * reload the login page or return to the intro screen. The static state links
 * createAuthorizationCodeRequestUrl to parseParameters, and authOngoing stops a second redirect
 * from starting another exchange while one runs. Logged-out redirects trigger token revocation and
 * invalidation.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class OAuth2ScreenController {

    private static final String TAG_LOG = OAuth2ScreenController.class.getSimpleName();
    
    protected OAuth2Screen oauth2Screen;
    protected Controller controller;
    protected Configuration configuration;
    protected AuthenticationController authController;
    protected Customization customization;
    protected DisplayManager displayManager;
    protected Localization localization;
    /**
     * Task run by initScreen when tokens already exist; its listener is attached just before it
     * starts.
     */
    private OAuth2LogoutTask logoutTask;
    protected ConnectionManager connectionManager;
    /**
     * Listener given to the logout task; the default set in the constructor reacts to completion
     * and to failure in the same way.
     */
    private TaskListener taskListener;
    
    /**
     * Random value from the latest createAuthorizationCodeRequestUrl call, from 0 to 99999. It is
     * static, so all instances share it, and each new URL replaces the only value parseParameters
     * will accept.
     */
    private static int state;
    /**
     * Set true by userAuthenticated while a code exchange runs, so parseParameters ignores later
     * redirects. Cleared by startOAuth2Authentication and at the end of a successful exchange.
     */
    private boolean authOngoing = false;
    
    private static final String OAUTH2_PARAM_CODE = "code=";
    private static final String OAUTH2_PARAM_ERROR = "error=";
    private static final String OAUTH2_PARAM_STATE = "state=";
    /**
     * Used with String.matches, so the whole URL must match: any prefix, then ending exactly in
     * this path. A trailing query string makes the match fail.
     */
    private static final String OAUTH2_TERMS_AND_CONDITIONS_LANDING_PAGE_REGEXP = ".*?oauth2/OAuth/TermsAndConditions";
    private static final String OAUTH2_TERMS_AND_CONDITIONS_REFUSED = "ts_cs_disagreed";
    
    /**
     * Collaborators are read from the given controller once, so later changes on the controller
     * are not seen here. The logout task is built with Controller.getInstance() rather than the
     * passed controller. Its default listener invalidates tokens and restarts login whether the
     * task completes or fails, so a first start with saved tokens always ends on a fresh login
     * page.
     */
    public OAuth2ScreenController(OAuth2Screen screen, Controller controller) {
        this.oauth2Screen = screen;
        this.controller = controller;
        configuration = controller.getConfiguration();
        customization = controller.getCustomization();
        displayManager = controller.getDisplayManager();
        localization = controller.getLocalization();
        setConnectionManager(ConnectionManager.getInstance());
        setLogoutTask(new OAuth2LogoutTask(Controller.getInstance()));
        setTaskListener(new TaskListener() {

            public void onTaskCompleted(Result result) {
                invalidateAndStartLogin();
            }

            public void onTaskFailed() {
                invalidateAndStartLogin();
            }

            public void onTaskStarted() {
            }
            
        });
    }
    
    /**
     * Set the logout task
     * @param logoutTask 
     */
    public void setLogoutTask(OAuth2LogoutTask logoutTask) {
        this.logoutTask = logoutTask;
    }
    
    /**
     * Set the task listener
     * @param taskListener 
     */
    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * Set the ConnectionManager
     * @param connManager
     */
    public void setConnectionManager(ConnectionManager connManager) {
        this.connectionManager = connManager;
    }

    /**
     * Clears the stored tokens and persists that before a new authorization page loads, so
     * isAccessTokenSaved is false afterwards.
     */
    public void invalidateAndStartLogin() {
        invalidateTokens();
        configuration.setForceLogoutWarning(false);
        startOAuth2Authentication();
    }

    /**
     * @param firstStartOfScreen boolean <code>true</code> if the screen is starting for the first time.
     */
    public void initScreen(boolean firstStartOfScreen) {
        // A non-first start does nothing and leaves the current web view as it is. With saved
        // tokens the session is first logged out through the task, whose listener then starts
        // login; otherwise login starts at once.
        if (firstStartOfScreen) {
            if (isAccessTokenSaved()) {
                logoutTask.setTaskListener(taskListener);
                logoutTask.start();
            } else {
                startOAuth2Authentication();
            }
        }
    }

    public void startOAuth2Authentication() {
        // Resets the in-progress flag so that redirects from the newly loaded page are parsed
        // again. This is also the recovery path after a failed exchange.
        authOngoing = false;
        configuration.setForceLogoutWarning(false);
        String url = createAuthorizationCodeRequestUrl();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "url to load: " + url);    
        }    
        // An empty URL cannot be loaded, so the screen is dropped and the intro is shown instead.
        if (StringUtil.isNotNullNorEmpty(url)) {
            oauth2Screen.startOAuth2WebView(url, customization.isSslCertificateSkipped());
        } else {
            destroyWebViewAndRestartFromIntro();
        }
    }

    /**
     * Creates the OAuth2 authorization retrieval url
     * <p>
     * Generate a state random number that will be used by the backend and will be returned with with this value.
     * 
     * If device is a tablet ui=reduced parameter will be present.
     *
     * @return OAuth2 authorization retrieval url
     */
    public String createAuthorizationCodeRequestUrl() {
        String tail;
        // SecureRandom.nextInt(100000) yields 0 to 99999. Overwriting the static field means a
        // redirect from an earlier page no longer matches.
        state = new SecureRandom().nextInt(100000);
        StringBuffer url = new StringBuffer();
        // Values are appended as given, without URL encoding, so the customization must supply
        // them already encoded.
        url.append(customization.getOAuth2AuthTokenUri());
        url.append("?response_type=code");
        url.append("&client_id=").append(customization.getOAuth2ClientId());
        url.append("&redirect_uri=").append(customization.getOAuth2RedirectUri());
        url.append("&access_type=offline");
        url.append("&scope=").append(customization.getOAuth2Scope());
        url.append("&state=").append(state);
        if (configuration.getDeviceInfo().isTablet()) {
            url.append("&ui=reduced");
        }
        // A separator is added only when it is missing: "foo=1" becomes "&foo=1", while "&foo=1"
        // is appended unchanged. Null adds nothing.
        tail = customization.getOAuth2ExtraParameters();
        if (tail != null) {
            if (!tail.startsWith("&")) {
                url.append('&');
            }
            url.append(customization.getOAuth2ExtraParameters());
        }
        return url.toString();
    }

    /**
     * This method handles the parsing of the authentication parameters, returned as fragments with the
     * callback redirection url after the authentication on the server.
     *
     * @param params String used to parse the parameters from (i.e. code=example_payload_code&state=123456789)
     *
     * @return boolean true if the returned error or code is handled, otherwise false
     */
    public boolean parseParameters(String params) {
        boolean result = false;
        // While an exchange is running, every callback is ignored and false is returned.
        if (authOngoing) {
            return result;
        }
        if (params == null) {
            Log.debug(TAG_LOG, "Empty string");
            return result;
        }
        boolean stateIsValid = false;
        int valueEnd;
        int valueStart;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "The string to parse is: " + params);
        }
        //Searching the state parameter and check if it matches with the original.
        String[] tokenizedParam = StringUtil.split(params, "&");
        // Each &-separated token containing "state=" is read from after its last "state=" to its
        // end and parsed as an int, so a non-numeric value throws NumberFormatException out of
        // this method. The first mismatching token ends the scan, but a match seen before it keeps
        // stateIsValid true.
        for (int i = 0; i < tokenizedParam.length; i++) {
            if (tokenizedParam[i].contains(OAUTH2_PARAM_STATE)) {
                valueStart = tokenizedParam[i].lastIndexOf(OAUTH2_PARAM_STATE) + OAUTH2_PARAM_STATE.length();
                valueEnd = tokenizedParam[i].length();
                int state_returned = Integer.parseInt(tokenizedParam[i].substring(valueStart, valueEnd));
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "State param returned is: " + state_returned);
                }
                if (state_returned != state) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "State param didn't match, exit from authentication");
                    }
                    break;
                } else {
                    stateIsValid = true;
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "State param match, go on with authentication");
                    }
                }
            }
        }
        //Drop the request if a state is present but doesn't match, if a code comes without the
        //state, or if there are no parameters
        if (!stateIsValid) {
            // Without a valid state, only a string holding neither state nor code, such as
            // "error=access_denied", reaches the error handling below.
            if (params.contains(OAUTH2_PARAM_STATE) || params.contains(OAUTH2_PARAM_CODE)
                    || tokenizedParam.length <= 0) {
                return result;
            }
        }
        // The first token holding an error or a code decides the outcome, and within a token the
        // error is checked first. Example with 123 stored: "code=abc&state=123" splits into
        // "code=abc" and "state=123", the state matches, and userAuthenticated receives "abc".
        for (int i = 0; i < tokenizedParam.length; i++) {
            if (tokenizedParam[i].contains(OAUTH2_PARAM_ERROR)) {
                valueStart = tokenizedParam[i].lastIndexOf(OAUTH2_PARAM_ERROR) + OAUTH2_PARAM_ERROR.length();
                // Skips the length of "error=" from the start of the token, so
                // "error=ts_cs_disagreed" yields "ts_cs_disagreed".
                String error_returned = tokenizedParam[i].substring(OAUTH2_PARAM_ERROR.length());
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "error onOAuthCallback: " + error_returned);
                }
                userRefused(error_returned);
                return true;
            } else if (tokenizedParam[i].contains(OAUTH2_PARAM_CODE)) {
                valueStart = tokenizedParam[i].lastIndexOf(OAUTH2_PARAM_CODE) + OAUTH2_PARAM_CODE.length();
                String code_returned = tokenizedParam[i].substring(valueStart);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "auth onOAuthCallback: " + code_returned);
                }
                userAuthenticated(code_returned);
                return true;
            }
        }
        // False when no token carried an error or a code.
        return result;
    }

    /**
     * The user has been authenticated.
     * <p>
     * This occurs when the OAuth2 Backend has replied with successfully authorized response.
     * The authorization code is exchanged for the tokens on a separate thread.
     *
     */
    public void userAuthenticated(final String authCode) {
        // Set before the thread starts, so any redirect that arrives in the meantime is ignored by
        // parseParameters.
        authOngoing = true;
        Log.trace(TAG_LOG, "userAuthenticated");
        // The token exchange does network I/O, so it runs off the calling thread. No reference to
        // the thread is kept and nothing joins it.
        final Thread t = new Thread() {
             public void run() {
                 requestTokenAndHandleReturnedValue(authCode);
             }
        };

        t.start();
    }

    /**
     * Runs on the background thread from userAuthenticated. A null result (I/O or JSON failure)
     * and a response with an error field both show the network error message and reload the
     * authorization page, which also clears authOngoing. On success the forced-logout flag is
     * cleared and the tokens are saved before login; only after that is authOngoing reset.
     */
    protected void requestTokenAndHandleReturnedValue(String authCode) {
        JSONObject token = requestAccessToken(authCode);
        if (token == null) {// Connection error
            displayManager.showMessage(oauth2Screen, localization.getLanguage("status_network_error"));
            startOAuth2Authentication();
            return;
        }
        if (requestFailedOrIsInvalid(token)) {// invalid access token
            displayManager.showMessage(oauth2Screen, localization.getLanguage("status_network_error"));
            startOAuth2Authentication();
            return;
        }
        configuration.setOauth2ForcedToLogout(false);
        saveAccessToken(token);
        // A new AuthenticationController is created for each successful exchange, and subclasses
        // can supply another one through createAuthenticationController.
        authController = createAuthenticationController();
        authController.login();
        authOngoing = false;
    }

    /**
     * User has refused accepting the Terms and Condition, or another error was returned.
     * <p>
     * The Terms and Condition refusal occurs when the OAuth2 Backend has an error:
     * error=ts_cs_disagreed
     *
     */

    public void userRefused(String refusedCode) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "userRefused");
        }
        // Only the exact terms-refusal code returns to the intro. Any other error, such as
        // access_denied, offers a retry dialog with that code.
        if (refusedCode.equals(OAUTH2_TERMS_AND_CONDITIONS_REFUSED)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "User deny the terms and conditions agreement");
            }
            destroyWebViewAndRestartFromIntro();
        } else {
            oauth2Screen.tryAgainDialog(refusedCode);
        }
    }
    
    /**
     * Check if the current page loaded into the webview is the Terms and Condition landing page
     *
     */
    public boolean userIsIntoTermsAndConditionLandingPage(String url) {
        // A null url throws NullPointerException.
        return url.matches(OAUTH2_TERMS_AND_CONDITIONS_LANDING_PAGE_REGEXP);
    }
    
    /**
     * Create the authentication controller.
     * @return an instance of AuthenticationController
     */
    protected AuthenticationController createAuthenticationController() {
        return new AuthenticationController(oauth2Screen, controller);
    }

    /**
     * Once the code is received from OAuth2 backend, the application must then exchange this code for an
     * access token and optional refresh token. The application does this by sending an HTTP POST request
     * to the authorization server's token endpoint.
     *
     * The response is a JSONObject containing all the fields returned from server, in particular the expires_in
     *
     * @param authCode code returned by OAuth2 backend
     * @return {@link JSONObject} containing access token, refresh token, expires in, and more,
     *         or null if the request or the parsing failed
     */
    protected JSONObject requestAccessToken(String authCode) {
        JSONObject object;
        Log.trace(TAG_LOG, "requestAccessToken");
        oauth2Screen.showProgressDialog();
        try {
            String tokenUrl = customization.getOAuth2AccessTokenUri();
            HttpConnectionAdapter conn = connectionManager.openHttpConnection(tokenUrl);

            // Sends the POST body before the response code is read. An IOException anywhere in
            // this block ends in a null result.
            prepareAndExecuteConnection(authCode, conn);
            ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream(4 * 1024);

            int responseCode = conn.getResponseCode();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Response code is: " + responseCode);
            }
            // Read the response
            InputStream inputStream = conn.openInputStream();
            long responseLength = conn.getResponseLength();
            // If the responseLength is known (> 0)
            // we use this length to read the response.
            if (responseLength > 0) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "response length is known "+ responseLength);
                }
                int bytesRead = 0;
                byte[] data = new byte[1024];
                do {
                    bytesRead = inputStream.read(data);
                    responseLength = responseLength - bytesRead;
                    if (bytesRead != -1) {
                        responseOutputStream.write(data, 0, bytesRead);
                    }
                    // Stop at the end of the stream or once the expected number of bytes has been read.
                } while ((bytesRead != -1) && ( responseLength > 0));
                if (responseLength > 0) {
                    Log.error(TAG_LOG, "Content length mismatch");
                }
            } else if (responseLength < 0) {// Chunked encoding
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "response length is unknown (probably chunked encoding)");
                }
                try {
                    int bytesRead = 0;
                    byte[] data = new byte[1024];
                    do {
                        bytesRead = inputStream.read(data);
                        if (bytesRead != -1) {
                            responseOutputStream.write(data, 0, bytesRead);
                        }
                        // We read all till the chunks are terminated.
                    } while (bytesRead != -1);
                } catch (IOException ex) {
                     Log.error(TAG_LOG, "The end of the stream was reached with an exception ", ex);
                }
            }
            oauth2Screen.hideProgressDialog();
            String response;

            try {
                // Falls back to the platform default charset if UTF-8 is rejected.
                response = new String(responseOutputStream.toByteArray(), "UTF-8");
            } catch (Exception e) {
                // We have encoding problems!!!
                Log.error(TAG_LOG, "Cannot convert SAPI response into UTF-8 encoding");
                response = new String(responseOutputStream.toByteArray());
            }
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Response is:" + response);
            }
            try {
                // Any body that is not a JSON object, including an empty one, yields null, which
                // the caller treats like a connection error.
                object = new JSONObject(response);
            } catch (JSONException e) {
                Log.error(TAG_LOG, "Cannot read access token from response: " + response);
                object = null;
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to request access token", e);
            oauth2Screen.hideProgressDialog();
            object = null;
        }
        return object;
    }
    /**
     * Prepares the token request on the given connection and executes it.
     * @param authCode The authorization code.
     * @param conn the connection to be used.
     */
    protected final void prepareAndExecuteConnection(String authCode, HttpConnectionAdapter conn) throws IOException {
        // With authInBody the client id and secret go into the form body; otherwise they go only
        // into a Basic Authorization header holding Base64 of "clientId:clientSecret". The Basic
        // value is computed in both cases but set only in the second. Content-Length is the UTF-8
        // byte length of the body, which is also the length passed to execute.
        boolean authInBody = isAuthInBody();
        byte[] request = composeParameters(authCode, authInBody).getBytes("UTF-8");
        ByteArrayInputStream requestInputStream = new ByteArrayInputStream(request);
        String encodedCredentials;
        StringBuilder clientCredentials = new StringBuilder();
        clientCredentials.append(customization.getOAuth2ClientId());
        clientCredentials.append(":");
        clientCredentials.append(customization.getOAuth2ClientSecret());
        StringBuilder authHeader = new StringBuilder();
        encodedCredentials = new String(Base64.encode(clientCredentials.toString().getBytes()));
        authHeader.append("Basic ").append(encodedCredentials);
        conn.setRequestMethod("POST");
        conn.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        conn.setRequestHeader("Content-Length",String.valueOf(request.length));
        if (!authInBody) {
            // use Basic auth
            conn.setRequestHeader("Authorization", authHeader.toString());
        }
        conn.execute(requestInputStream, request.length);
        // Logs a masked header so the credentials never reach the log.
        Log.debug(TAG_LOG,"authHeader is: Basic ***");
    }
    /**
     * Compose the parameters to send to the server
     * @param authCode The authorization code.
     * @param withAuth true if authentication parameters should be added
     * @return the url encoded request body
     */
    protected String composeParameters(String authCode,boolean withAuth) {
        // The body begins with '&', for example
        // "&grant_type=authorization_code&code=abc&redirect_uri=...". The code has any "code="
        // prefix stripped but is not URL-encoded, while the redirect URI and client credentials
        // are encoded.
        StringBuilder body = new StringBuilder();
        body.append("&grant_type=authorization_code");
        body.append("&code=").append(parseAuthCode(authCode));
        body.append("&redirect_uri=").append(StringUtil.encodeURLString(customization.getOAuth2RedirectUri()));
        if (withAuth) {
            body.append("&client_id=").append(StringUtil.encodeURLString(customization.getOAuth2ClientId()));
            body.append("&client_secret=").append(StringUtil.encodeURLString(customization.getOAuth2ClientSecret()));
        }
        return body.toString();
    }
    
    /**
     * For our purpose redirection is "code=mytempcode"
     * We need mytempcode to be saved as authentication code
     * @param authCode
     * @return equals to the code without "code=" keyword
     */
    public String parseAuthCode(String authCode) {
        // Uses the first "code=" occurrence: "code=abc" gives "abc", and "xcode=abc" also gives
        // "abc". A string without it is returned unchanged, and null throws.
        return authCode.contains(OAUTH2_PARAM_CODE) ? authCode.substring(authCode.indexOf(OAUTH2_PARAM_CODE) + OAUTH2_PARAM_CODE.length(), authCode.length()) : authCode;
    }


    /**
     * Invoked on a separate thread once the user is logged out.
     * Requests to invalidate the access token and the refresh token.
     */
    private void revokeAccessToken() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Revoking access token");
        }
        //Compose URL
        StringBuffer urlWithParam = new StringBuffer();
        // The stored access token is appended to the query unencoded. The same URL string, as
        // UTF-8 bytes, is also sent as the POST body, with its length as Content-Length.
        urlWithParam.append(customization.getOAuth2RevokeTokenUrl());
        urlWithParam.append("?access_token=");
        urlWithParam.append(configuration.getOAuth2AccessToken());
        String url = urlWithParam.toString();
        try {
            byte[] request = url.getBytes("UTF-8");
            ByteArrayInputStream requestInputStream = new ByteArrayInputStream(request);
            HttpConnectionAdapter conn = connectionManager.openHttpConnection(url);
            String authorizationHeader = composeAuthHeader();
            conn.setRequestMethod("POST");
            conn.setRequestHeader("Content-Length", String.valueOf(request.length));
            // Uses the same Basic client-credential header as the token request, built by
            // composeAuthHeader.
            conn.setRequestHeader("Authorization", authorizationHeader);
            conn.execute(requestInputStream, request.length);
            //Check response code:
            int responseCode = conn.getResponseCode();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Response code is: " + responseCode);
            }
            // The response code is only logged: 200 counts as revoked, 404 and 501 as a bad
            // response, and anything else as unknown. Neither the outcome nor an IOException
            // reaches the caller, so the invalidation that follows in checkUrlRedirect always
            // runs.
            if (responseCode == 200) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens revoked succesfully.");
                }
            } else if (responseCode == 404 || responseCode == 501) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens not revoked because HTTP bad response.");
                }
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens not revoked unknown error.");
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to revoke tokens", e);
        }
    }

    /**
     * Checks if the request of the access token is failed or is invalid. 
     * 1) If the access token is requested successfully, the returned {@link JSONObject}
     *    should contain an access token.
     * 2) If the access token is requested by an invalid credential, the returned {@link JSONObject}
     *    should contain an error field with a message describing the error.
     *
     * @param token {@link JSONObject} return by OAuth2 backend
     *
     * @return <code>true</code> if the response contains an error. <code>false</code>otherwise.
     */
    private boolean requestFailedOrIsInvalid(JSONObject token) {
        // optString gives an empty string when the key is absent, so only a non-empty error field
        // marks failure. A response that lacks access_token but has no error still counts as
        // valid.
        String errorToken = token.optString("error");
        if ("".equals(errorToken)) {
            return false;
        }
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Error is: " + errorToken);
        }
        return true;
    }

    /**
     * Stores the access token, along with the refresh token and expiration date.
     *
     * @param token the access token, refresh token and expiration date (expires_in)
     */
    public void saveAccessToken(JSONObject token) {
        //Get the tokens and expiration date
        String accessToken = token.optString("access_token");
        String refreshToken = token.optString("refresh_token");
        String expiresIn = token.optString("expires_in");
        // expires_in may be fractional; it is rounded to whole seconds and then converted to
        // milliseconds, so "3599.6" becomes 3600 and adds 3,600,000 ms to the current time. A
        // missing or non-numeric value makes Double.valueOf throw NumberFormatException, and
        // nothing is stored.
        long expirationDate = System.currentTimeMillis() + (Long.parseLong(String.valueOf(Math.round(Double.valueOf(expiresIn)))) * 1000);

        //Store tokens and expiration date 
        configuration.setOAuth2AccessToken(accessToken);
        configuration.setOAuth2RefreshToken(refreshToken);
        configuration.setOAuth2ExpirationDate(expirationDate);
        // Persists all three values together; absent tokens are stored as the empty strings that
        // optString returns.
        configuration.save();
    }

    public void invalidateTokens() {
        //Delete the stored tokens.
        configuration.setOAuth2AccessToken(null);
        configuration.setOAuth2RefreshToken(null);
        // Null tokens and an expiration of 0 make isAccessTokenSaved false after the save.
        configuration.setOAuth2ExpirationDate(0L);
        configuration.save();
    }
    
    /**
     * Builds "Basic " followed by Base64 of "clientId:clientSecret", using the platform default
     * charset for the bytes.
     */
    private String composeAuthHeader() {
        String encodedCredentials;
        StringBuffer clientCredentials = new StringBuffer();
        clientCredentials.append(customization.getOAuth2ClientId());
        clientCredentials.append(":");
        clientCredentials.append(customization.getOAuth2ClientSecret());
        encodedCredentials = new String(Base64.encode(clientCredentials.toString().getBytes()));
        StringBuffer authHeader = new StringBuffer();
        authHeader.append("Basic ").append(encodedCredentials);
        return authHeader.toString();
    }

    /**
     * Check if the url followed is the one given as redirect once user is
     * logged out from server. If so, revokes the tokens (when a revoke url is
     * configured) and restarts from the intro.
     *
     * @param url target url
     */
    public void checkUrlRedirect(String url) {
        // Exact string comparison with the configured logged-out URL; a null url throws.
        if (url.equals(customization.getOAuth2LoggedOutUrl())) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Logged Out");
            }
            // Marking the credentials check as pending also steers
            // destroyWebViewAndRestartFromIntro to the splash screen when a first-run login URL is
            // configured.
            configuration.setCredentialsCheckPending(true);
            PlatformFactory.removeAccount();
            if (StringUtil.isNotNullNorEmpty(customization.getOAuth2RevokeTokenUrl())) {
                // Revocation needs the stored access token, so invalidation runs after it on the
                // same thread. Without a revoke URL, the tokens stay in storage here. The screen
                // switch below does not wait for this thread.
                Thread t = new Thread() {
                    public void run() {
                        revokeAccessToken();
                        invalidateTokens();
                    }
                };
                t.start();
            }
            destroyWebViewAndRestartFromIntro();
        }
    }

    /**
     * Hide the OAuth2 screen and show again the intro screen
     */
    public void destroyWebViewAndRestartFromIntro() {
        // With no screen nothing happens, not even the reset of the intro flag.
        if (oauth2Screen != null) {
            // Destroy webview
            displayManager.hideScreen(oauth2Screen);
            //explicitly put IntroAlreadyShown to false to be sure that intro will be displayed
            configuration.setIntroAlreadyShown(false);
            configuration.save();
            int nextScreen = AppFlowNavigator.INTRO_SCREEN_ID;
            String firstRunAndLoginUrl = controller.getCustomization().getFirstRunAndLoginUrl();
            Map<String, Object> params = new HashMap<String, Object>();
            // Example: after a server logout has set credentialsCheckPending, and with a first-run
            // login URL configured, the splash screen opens with hideSplashScreen true instead of
            // the intro.
            if (StringUtil.isNotNullNorEmpty(firstRunAndLoginUrl) && controller.getConfiguration().getCredentialsCheckPending()) {
                // The user has been logged out in the previous session.
                // Check here if he is logged out also using this session.
                nextScreen = AppFlowNavigator.SPLASH_SCREEN_ID;
                params.put("hideSplashScreen", true);
            }
            displayManager.showScreen(nextScreen,params);
        }
    }

    /*
     *   Takes the action to perform a logout
     *
     *   Use:
     *   - when a logout happen in the user account from server or other clients
     *   - when information are changed from an other client
     */
    public void checkForceLogout() {
        // Delegates the handling of invalid credentials, then shows a changed-credentials
        // notification through a fresh NotificationController.
        AutologoutWarningDisplayer.invalidCredentials(controller);
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showNotificationChangedCredentials();
    }

    /*
     *   Takes the action to perform a logout when user is disabled
     */
    public void checkUserDisabled() {
        // Delegates the handling of a disabled user, passing this screen.
        AutologoutWarningDisplayer.userDisabled(controller, oauth2Screen);
    }

    /**
     * Checks if the tokens have been previously saved
     *
     * @return <code>true</code> if tokens have been saved. <code>false</code> otherwise
     */
    public boolean isAccessTokenSaved() {
        // Both tokens must be non-null and non-empty; an access token alone is not enough.
        return (configuration.getOAuth2AccessToken() != null) &&
                !configuration.getOAuth2AccessToken().isEmpty() &&
                (configuration.getOAuth2RefreshToken() != null) &&
                !configuration.getOAuth2RefreshToken().isEmpty();
    }
    
    /**
     * @return <code>true</code> if the client credentials are sent in the request body
     *         instead of the Basic authorization header
     */
    public boolean isAuthInBody() {
        // Read from the Controller singleton rather than from the stored customization field.
        return Controller.getInstance().getCustomization().isOauthWithAuthInBody();
    }
}
