/*
 * Hosts the OAuth2 authorization page in a web view driven by OAuth2ScreenController. The
 * controller is created in onCreate and is told whether this is a fresh start, then calls
 * startOAuth2WebView. The web client reports every page start to the controller, and it intercepts
 * any URL that begins with the customized redirect URI, handing its encoded query to
 * parseParameters instead of loading it. A single progress dialog is tracked by its id, and back
 * moves through the web history before restarting from the intro.
 */
package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

/**
 * OAuth2 sign-in (screen 23): the authorization page in a web view; the redirect's query is handed
 * to the OAuth2ScreenController.
 */
public class AndroidOAuth2Screen extends BasicActivity implements OAuth2Screen {

    private static final String TAG_LOG = AndroidOAuth2Screen.class.getSimpleName();

    private WebView webView;
    private OAuth2ScreenController oauth2Controller;
    private Controller controller;
    private int progressDialogId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actoauth2);
        controller = AppInitializer.i(this).getController();
        webView = (WebView) findViewById(R.id.oauth2_webview);
        // JavaScript is turned on for the authorization page.
        webView.getSettings().setJavaScriptEnabled(true);
        oauth2Controller = new OAuth2ScreenController(this, controller);
        // Passes true only on a fresh creation, not when the activity is recreated from saved
        // state.
        oauth2Controller.initScreen(savedInstanceState == null);
    }

    public void startOAuth2WebView(final String url, final boolean skipSslCertificateCheck) {
        // Posted to the UI thread because the controller may call this from another thread; the
        // web view must be used on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                webView.setWebViewClient(new OAuth2WebClient(skipSslCertificateCheck));
                webView.loadUrl(url);
            }
        });
    }

    public void tryAgainDialog(String message) {
        // Try again invalidates and restarts the login, while cancel restarts from the intro; the
        // dialog cannot be dismissed without choosing.
        controller.getDisplayManager().askGeneralTwoAnswersQuestion(this, message, new Runnable() {
            public void run() {
                oauth2Controller.invalidateAndStartLogin();
            }
        }, controller.getLocalization().getLanguage("webview_error_button_try_again"), new Runnable() {
            public void run() {
                oauth2Controller.destroyWebViewAndRestartFromIntro();
            }
        }, controller.getLocalization().getLanguage("webview_error_button_cancel"), 0);
    }

    public void showProgressDialog() {
        // -1 means no dialog is shown, which prevents stacking a second one; hideProgressDialog
        // resets it.
        if (progressDialogId == -1) {
            progressDialogId = controller.getDisplayManager().showProgressDialog(this,
                    controller.getLocalization().getLanguage("logging_in_message"));
        }
    }

    public void hideProgressDialog() {
        if (progressDialogId != -1) {
            controller.getDisplayManager().dismissProgressDialog(this, progressDialogId);
            progressDialogId = -1;
        }
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return AppFlowNavigator.OAUTH2_SCREEN_ID;
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            oauth2Controller.destroyWebViewAndRestartFromIntro();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog and destroys the web view before the activity is torn down.
        hideProgressDialog();
        webView.destroy();
        super.onDestroy();
    }

    /** Hands the redirect's query to the controller, which finishes the sign-in. */
    private class OAuth2WebClient extends TweakedWebViewClient {

        OAuth2WebClient(boolean ignoreSslErrors) {
            super(ignoreSslErrors);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the web view from loading the redirect URL itself.
            return handle(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every started page is also reported to the controller, whether or not it is the
            // redirect.
            oauth2Controller.checkUrlRedirect(url);
        }

        private boolean handle(String url) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Loading " + url);
            }
            String redirect = controller.getCustomization().getOAuth2RedirectUri();
            // Matching is a prefix test. A URL made of the redirect URI followed by ?code=abc is
            // handled, and code=abc is passed as the encoded query with its percent-escapes kept.
            if (redirect == null || !url.startsWith(redirect)) {
                return false;
            }
            oauth2Controller.parseParameters(Uri.parse(url).getEncodedQuery());
            return true;
        }
    }
}
