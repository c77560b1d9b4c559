/*
 * Shows a web page inside an activity that is configured from intent extras: a title, a URL to
 * load, and a callback string whose appearance in a finished page's URL closes the screen and
 * returns that page's title as the result. An inner web view client handles load errors by asking
 * the user, through the display manager, whether to retry or cancel. An inner chrome client drives
 * the progress bar. Every load goes through loadUrl, which reloads instead of navigating when the
 * same URL is already shown. The web view is cleared and destroyed in onDestroy, and the field is
 * null afterwards.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.WebViewScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

/**
 * Android implementation for the WebViewScreen UI interface.
 */
public class AndroidWebViewScreen extends BasicActivity implements WebViewScreen {

    private static final String TAG_LOG = AndroidWebViewScreen.class.getSimpleName();

    private WebView webView;
    private ProgressBar loadingProgressBar;

    private AndroidDisplayManager displayManager;
    private Localization localization;

    /**
     * Extras are read in this order so that the callback string and SSL flag are set on the client
     * before the URL load is queued. PARAM_URL is the only extra that starts a load, so without it
     * the screen stays blank.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        AppInitializer init = AppInitializer.i(this);
        Controller controller = init.getController();
        this.displayManager = (AndroidDisplayManager) controller.getDisplayManager();
        this.localization = controller.getLocalization();


        setContentView(R.layout.actwebview);

        loadingProgressBar = (ProgressBar) findViewById(R.id.actwebview_progressbar);
        CustomWebChromeClient customWebChromeClient = new CustomWebChromeClient();

        webView = (WebView) findViewById(R.id.actwebview_webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // Clear cookies
        CookieSyncManager.createInstance(getApplicationContext());
        // Cookies from earlier sessions are removed each time the screen is created, so every
        // visit starts with no stored cookies.
        CookieManager.getInstance().removeAllCookie();

        CustomWebViewClient customWebViewClient = new CustomWebViewClient();

        webView.setWebViewClient(customWebViewClient);
        webView.setWebChromeClient(customWebChromeClient);

        // The password-saving setting is applied only up to the API level checked here,
        // JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setSavePassword(false);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("PARAM_TITLE")) {
                getSupportActionBar().setTitle(extras.getString("PARAM_TITLE"));
            }

            if (extras.containsKey("PARAM_CALLBACK")) {
                customWebViewClient.setNavigationCompletedString(extras.getString("PARAM_CALLBACK"));
            }

            if (extras.containsKey("PARAM_IGNORE_SSL")) {
                customWebViewClient.setIgnoreSslErrors(extras.getBoolean("PARAM_IGNORE_SSL"));
            }

            if (extras.containsKey("PARAM_URL")) {
                loadUrl(extras.getString("PARAM_URL"));
            }
        }
    }

    /**
     * Posting to the web view's queue runs the load on the UI thread after pending view work. If
     * the view already shows exactly this URL, it reloads instead of pushing a new history entry.
     * When the web view has already been destroyed (null), nothing happens.
     */
    private void loadUrl(final String url) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "loadUrl: " + url);
        }

        if (webView != null) {
            webView.post(new Runnable() {
                public void run() {
                    if (webView.getUrl() != null && webView.getUrl().equals(url)) {
                        webView.reload();
                    } else {
                        webView.loadUrl(url);
                    }
                }
            });
        }
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    private void close() {
        close(null);
    }

    /**
     * The result is always RESULT_OK, with RESULT_TITLE added only for a non-null title. The
     * screen is dismissed through the display manager rather than by calling finish here.
     */
    private void close(String result) {
        Intent data = new Intent();
        if (result != null) {
            data.putExtra("RESULT_TITLE", result);
        }

        setResult(Activity.RESULT_OK, data);
        displayManager.hideScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The action bar Up button closes the screen without a result title.
            case android.R.id.home: {
                close();
                ret = true;
            }
            break;
            default: {
                ret = super.onOptionsItemSelected(item);
            }
        }

        return ret;
    }

    @Override
    public void onDestroy() {
        destroyWebView();
        super.onDestroy();
    }

    /**
     * History and cache, including disk files because of the true argument, are cleared before
     * destroy. Nulling the field makes loadUrl and onBackPressed skip the view afterwards.
     */
    private void destroyWebView() {
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onSaveInstanceState");
        }

        // The web view's state is stored in the activity's own bundle so that
        // onRestoreInstanceState can rebuild the page and its back/forward list from it.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onRestoreInstanceState");
        }

        webView.restoreState(savedInstanceState);
    }

    /**
     * Web view client to manage loading errors and loading completions.
     */
    private class CustomWebViewClient extends TweakedWebViewClient {
        private final String TAG_LOG = CustomWebViewClient.class.getSimpleName();

        /**
         * This is the substring looked for in finished page URLs; null or empty disables
         * auto-close.
         */
        private String callback;

        public void setNavigationCompletedString(String callback) {
            this.callback = callback;
        }

        /**
         * The retry dialog is shown, then the failed page is replaced by an empty HTML document.
         * failingUrl is kept as both the base URL and the history URL.
         */
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onReceivedError: " + errorCode + " " + description);
            }

            AndroidWebViewScreen.this.tryAgainDialog(failingUrl, errorCode);

            String customErrorPageHtml = "<html></html>";
            view.loadDataWithBaseURL(failingUrl, customErrorPageHtml, "text/html", null, failingUrl);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onPageFinished: " + url);
            }

            // The match is a substring test: a callback of "done" closes the screen on a finished
            // URL ending in "/done?code=1", and the page title becomes the result.
            if (StringUtil.isNotNullNorEmpty(callback) && url.contains(callback)) {
                AndroidWebViewScreen.this.close(view.getTitle());
            }
        }

        /**
         * Form resubmission is always resent without asking the user.
         */
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            resend.sendToTarget();
        }
    }

    /**
     * Web view client to manage loading progress.
     */
    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Progress runs from 0 to 100. The bar is hidden only at exactly 100 and is shown
            // again for any lower value, such as the first progress callback of the next load.
            AndroidWebViewScreen.this.loadingProgressBar.setProgress(newProgress);

            if (newProgress == 100) {
                AndroidWebViewScreen.this.loadingProgressBar.setVisibility(View.GONE);
            } else {
                AndroidWebViewScreen.this.loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /***
     * Opens a dialog to give the user the chance to try again
     * @param url the url to load again
     * @param errorCode the loading error code
     */
    private void tryAgainDialog(final String url, int errorCode) {
        // Codes that isNetworkError accepts pick the network message; all other codes get the
        // generic one. Retry passes the failing URL back into loadUrl. Cancel calls finish without
        // setResult, so the caller gets no RESULT_OK.
        final String popupText;
        if (isNetworkError(errorCode)) {
            popupText = localization.getLanguage("webview_error_message_network");
        } else {
            popupText = localization.getLanguage("webview_error_message_generic");
        }
        String tryAgainText = localization.getLanguage("webview_error_button_try_again");
        String cancelText = localization.getLanguage("webview_error_button_cancel");

        Runnable action1 = new Runnable() {
            @Override public void run() {
                loadUrl(url);
            }
        };

        Runnable action2 = new Runnable() {
            @Override public void run() {
                finish();
            }
        };

        displayManager.askGeneralTwoAnswersQuestion(this, popupText, action1, tryAgainText,
                action2, cancelText, 0);
    }

    /**
     * An SSL handshake failure counts as a network error together with timeout, connect, host
     * lookup and IO errors. Any other code, for example ERROR_FILE_NOT_FOUND, is treated as
     * generic.
     */
    private boolean isNetworkError(int errorCode) {
        return errorCode == WebViewClient.ERROR_TIMEOUT
                || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                || errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                || errorCode == WebViewClient.ERROR_IO;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the web view's history and leaves the screen only when there is
        // nothing to go back to, as on the first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public int getScreenId() {
        return 28;
    }
}
