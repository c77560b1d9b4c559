/*
 * Decides how certificate errors are handled from a flag that is set in the constructor or later.
 * With the flag on, the error is logged at debug level and the handler is told to proceed; with it
 * off, the default WebViewClient handling applies.
 */
package com.gallavio.android.activities.view;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.util.Log;

/** A WebViewClient that can be told to accept pages with SSL certificate errors. */
public class TweakedWebViewClient extends WebViewClient {

    private static final String TAG_LOG = TweakedWebViewClient.class.getSimpleName();

    /**
     * Read on each reported error, so a change applies from the next error on; the no-argument
     * constructor starts it as false.
     */
    private boolean ignoreSslErrors;

    public TweakedWebViewClient() {
        this(false);
    }

    public TweakedWebViewClient(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (ignoreSslErrors) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring SSL error " + error);
            }
            handler.proceed();
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }
}
