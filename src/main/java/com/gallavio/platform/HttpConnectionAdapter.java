package com.gallavio.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** An HTTP request and its response, over HttpURLConnection. */
public class HttpConnectionAdapter {

    private final HttpURLConnection conn;

    public HttpConnectionAdapter(String url) throws IOException {
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setUseCaches(false);
    }

    public void setRequestMethod(String method) throws IOException {
        conn.setRequestMethod(method);
    }

    /** Sets a request header; Content-Length is set by execute from the body's length. */
    public void setRequestHeader(String name, String value) throws IOException {
        // The streaming mode chosen in execute fixes the length, so a caller's Content-Length
        // could contradict the body actually sent.
        if (!"Content-Length".equalsIgnoreCase(name)) {
            conn.setRequestProperty(name, value);
        }
    }

    /**
     * Sends the request with the given body (none when body is null) and waits for the response
     * status.
     */
    public void execute(InputStream body, long length) throws IOException {
        if (body != null) {
            conn.setDoOutput(true);
            // A negative length means unknown, so the body goes chunked, and 0 asks for the
            // default chunk size.
            if (length >= 0) {
                conn.setFixedLengthStreamingMode((int) length);
            } else {
                conn.setChunkedStreamingMode(0);
            }
            OutputStream out = conn.getOutputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = body.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        }
        // Without a body nothing has been sent yet, so reading the status sends the request and
        // waits for the answer.
        conn.getResponseCode();
    }

    public int getResponseCode() throws IOException {
        return conn.getResponseCode();
    }

    /** The response body; for an error status, the error body (empty when there is none). */
    public InputStream openInputStream() throws IOException {
        // getInputStream throws for an error status, so the error stream is read instead; it is
        // null when the server sent no body.
        if (conn.getResponseCode() >= 400) {
            InputStream err = conn.getErrorStream();
            return err != null ? err : new java.io.ByteArrayInputStream(new byte[0]);
        }
        return conn.getInputStream();
    }

    /** The response's content length, or -1 when unknown (for example chunked). */
    public long getResponseLength() throws IOException {
        return conn.getContentLength();
    }
}
