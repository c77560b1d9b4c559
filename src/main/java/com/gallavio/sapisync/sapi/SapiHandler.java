/*
 * Runs every SAPI request through one path: query, upload and download each call execute, which
 * builds the URL, sets the headers and authorization, streams any body and reads the status.
 * Execute returns the open connection only for a status below 400, and the caller reads the answer
 * and disconnects in a finally block. For 400 and above, execute reads the error body, disconnects
 * and throws the exception that toException picks, so callers never see an error response. The
 * handler keeps no state between calls beyond the trimmed base URL and the credentials provider,
 * which it asks afresh for each request.
 */
package com.gallavio.sapisync.sapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.OAuth2Credentials;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;

/**
 * Calls the SAPI: {@code <syncUrl>/<name>?action=<action>&<params>}, JSON in and out,
 * authenticated with HTTP Basic or an OAuth2 Bearer token from the CredentialsProvider.
 * An answer with an HTTP error status becomes an exception: 402 a PaymentRequiredException,
 * 401/403 a SapiException "HTTP-401"/"HTTP-403", otherwise the code of its "error" object
 * (or "HTTP-&lt;status&gt;"); 404/501 without an "error" object a NotSupportedCallException.
 */
public class SapiHandler {

    private static final String TAG_LOG = SapiHandler.class.getSimpleName();
    /**
     * Timeouts are in milliseconds: 15 seconds to connect and 60 seconds between reads of the
     * answer.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Has no trailing slash, so the '/' that buildUrl appends gives exactly one separator.
     */
    private final String baseUrl;
    private final CredentialsProvider credentialsProvider;

    public SapiHandler(Configuration configuration, CredentialsProvider credentialsProvider) {
        this(configuration.getSyncUrl(), credentialsProvider);
    }

    public SapiHandler(String baseUrl, CredentialsProvider credentialsProvider) {
        String url = baseUrl == null ? "" : baseUrl;
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.baseUrl = url;
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * Runs a SAPI call and returns its JSON answer, or null when the answer has no body.
     *
     * @param params "key=value" strings; values are URL-encoded here
     * @param headers extra request headers, may be null
     * @param body the JSON body sent with POST, may be null
     */
    public JSONObject query(String name, String action, Vector params, Hashtable headers,
            JSONObject body, String method) throws NotSupportedCallException, IOException,
            JSONException, SapiException {
        // The body is serialized to bytes once, so its exact length is known for fixed-length
        // streaming.
        byte[] content = body == null ? null : body.toString().getBytes("UTF-8");
        HttpURLConnection conn = execute(name, action, params, headers, method,
                "application/json;charset=UTF-8", content == null ? null : new ByteArrayInputStream(content),
                content == null ? 0 : content.length);
        try {
            // Only answers with status below 400 get here. An empty body gives null, and the
            // finally block releases the connection even when parsing throws.
            return parse(readAll(conn.getInputStream()));
        } finally {
            conn.disconnect();
        }
    }

    /** Sends raw bytes with POST and returns the JSON answer. */
    public JSONObject upload(String name, String action, Vector params, InputStream content,
            long length, String contentType) throws NotSupportedCallException, IOException,
            JSONException, SapiException {
        HttpURLConnection conn = execute(name, action, params, null, "POST",
                contentType == null ? "application/octet-stream" : contentType, content, length);
        try {
            return parse(readAll(conn.getInputStream()));
        } finally {
            conn.disconnect();
        }
    }

    /** Runs a GET call whose answer is raw bytes and copies them to out; returns the byte count. */
    public long download(String name, String action, Vector params, OutputStream out)
            throws NotSupportedCallException, IOException, JSONException, SapiException {
        // No content is passed, so no body is sent; copy closes the response stream but leaves out
        // open for the caller.
        HttpURLConnection conn = execute(name, action, params, null, "GET", null, null, 0);
        try {
            return copy(conn.getInputStream(), out);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Each parameter is split at its first '=', and its key and value are encoded separately. For
     * example, "name=a b=c" becomes "name=a+b%3Dc"; an element without '=' is encoded whole.
     * Elements go through String.valueOf, so non-String values use toString.
     */
    public String buildUrl(String name, String action, Vector params) throws IOException {
        StringBuffer url = new StringBuffer(baseUrl);
        url.append('/').append(name);
        url.append("?action=").append(URLEncoder.encode(action, "UTF-8"));
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                String param = String.valueOf(params.elementAt(i));
                int eq = param.indexOf('=');
                url.append('&');
                if (eq < 0) {
                    url.append(URLEncoder.encode(param, "UTF-8"));
                } else {
                    url.append(URLEncoder.encode(param.substring(0, eq), "UTF-8")).append('=')
                       .append(URLEncoder.encode(param.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return url.toString();
    }

    private HttpURLConnection execute(String name, String action, Vector params, Hashtable headers,
            String method, String contentType, InputStream content, long length)
            throws NotSupportedCallException, IOException, JSONException, SapiException {
        String url = buildUrl(name, action, params);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, method + " " + url);
        }
        // All request properties must be set before getOutputStream or getResponseCode, because
        // those calls open the connection.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestMethod(method == null ? "GET" : method);
        conn.setRequestProperty("Accept", "application/json");
        String auth = getAuthorizationHeader();
        if (auth != null) {
            conn.setRequestProperty("Authorization", auth);
        }
        if (headers != null) {
            for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                conn.setRequestProperty(key.toString(), String.valueOf(headers.get(key)));
            }
        }
        if (content != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // With fixed-length mode, the bytes that content yields must match length exactly, or
            // the write fails with an IOException. A negative length leaves the connection's
            // default mode.
            if (length >= 0) {
                conn.setFixedLengthStreamingMode(length);
            }
            OutputStream out = conn.getOutputStream();
            try {
                copy(content, out);
            } finally {
                out.close();
            }
        }
        // For a call without a body, this is what sends the request.
        int status = conn.getResponseCode();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "HTTP " + status + " for " + name + "/" + action);
        }
        if (status >= 400) {
            // The connection never reaches the caller on this path, so it is read and disconnected
            // here before the exception is thrown.
            String text = readAll(conn.getErrorStream());
            conn.disconnect();
            Exception e = toException(name + "/" + action, status, text);
            // toException returns only a SapiException (including its PaymentRequiredException
            // subclass) or a NotSupportedCallException, so one of these two throws always applies.
            if (e instanceof SapiException) {
                throw (SapiException) e;
            }
            throw (NotSupportedCallException) e;
        }
        return conn;
    }

    /**
     * The order of checks matters. Status 402 wins even when the body carries a code, 401 and 403
     * come next, and then any code from the body. A 404 with {"error":{"code":"SUB-1002"}}
     * therefore throws SapiException "SUB-1002", while a 404 with an empty body throws
     * NotSupportedCallException.
     */
    private static Exception toException(String call, int status, String text) {
        JSONObject answer = null;
        try {
            // parse gives null for a missing or blank body, and extractFromSapiResponse then
            // leaves both code and cause as "".
            answer = parse(text);
        } catch (JSONException e) {
            // not a JSON body: the HTTP status alone tells the error
        }
        SapiResultError error = SapiResultError.extractFromSapiResponse(answer);
        // When the body gives no message, the "name/action" string serves as the cause so the
        // exception still names the call.
        String cause = error.cause.length() > 0 ? error.cause : call;
        if (status == 402) {
            return new PaymentRequiredException(cause);
        }
        if (status == 401 || status == 403) {
            return new SapiException("HTTP-" + status, cause);
        }
        if (error.code.length() > 0) {
            // This uses the body's own message, which may be "", so the exception text can be just
            // the code.
            return new SapiException(error.code, error.cause);
        }
        if (status == 404 || status == 501) {
            return new NotSupportedCallException(call + " answered " + status);
        }
        return new SapiException("HTTP-" + status, cause);
    }

    /**
     * A provider that reports OAuth2 gets a Bearer header and never falls back to Basic. A missing
     * provider, missing credentials or missing username sends no Authorization header at all.
     */
    private String getAuthorizationHeader() {
        if (credentialsProvider == null) {
            return null;
        }
        if (credentialsProvider.isOAuth2Credentials()) {
            OAuth2Credentials oauth2 = credentialsProvider.getOAuth2Credentials();
            return oauth2 == null ? null : "Bearer " + oauth2.getAccessToken();
        }
        BasicCredentials basic = credentialsProvider.getBasicCredentials();
        if (basic == null || basic.getUsername() == null) {
            return null;
        }
        // A null password is sent as empty, so user "u" encodes the pair "u:".
        String pair = basic.getUsername() + ":" + (basic.getPassword() == null ? "" : basic.getPassword());
        try {
            return "Basic " + new String(Base64.encode(pair.getBytes("UTF-8")), "US-ASCII");
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 and US-ASCII are charsets that every Java platform must support, so this is
            // not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parse(String text) throws JSONException {
        // A body of only whitespace counts as no answer.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        return new JSONObject(text);
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // The answer is decoded as UTF-8 whatever charset the response declares.
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Closes in but never out, so each caller closes its own output. The total is a long, so
     * counts above 2 GB do not overflow.
     */
    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
            }
        } finally {
            in.close();
        }
        return total;
    }
}
