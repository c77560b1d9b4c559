/*
 * Drives the splash screen with a first-run URL configured through the switchable application.
 * Each test starts the launcher activity and waits for the splash's web view to load the page. It
 * then fakes the web client's finished and error callbacks and the page script's call into the
 * JavaScript bridge. A fresh test server and the URL override are set in setUp, before any test
 * builds the splash. Outcomes are read from the app's configuration and from the activity that
 * starts next.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.gallavio.test.SwitchableApp;
import com.telus.cloudapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The first-run-and-login web page takes over the splash when its URL is set. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SwitchableApp.class)
public class FirstRunJobsTest {

    private SyncServer server;
    private Configuration configuration;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = AppHost.freshServer();
        base = "http://127.0.0.1:" + server.getPort();
        // Set before each test builds the splash. The assertions below show the splash loads this
        // URL when it starts.
        SwitchableApp.setString(R.string.first_run_and_login_web_view_url, base + "/firstrun");
        configuration = AppHost.grantedApp().getConfiguration();
    }

    /** The user signs in inside the page; the app signs in with the page's credentials. */
    @Test
    public void signInInsideFirstRunPage() throws Exception {
        Activity splash = startSplash();
        WebView view = splash.findViewById(R.id.splashscreen_webview);
        // The splash adds firstrun=true to the configured URL on its first load. Later callbacks
        // must report that exact URL to match.
        assertEquals(base + "/firstrun?firstrun=true", shadowOf(view).getLastLoadedUrl());
        SignInJobsTest.playPageFinished(splash, R.id.splashscreen_webview, base + "/firstrun?firstrun=true", "Welcome");
        // The web view only turns visible once the page reports it finished. The wait covers work
        // the splash posts asynchronously, and the logo is hidden by then.
        AppHost.idleUntil(() -> view.getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, splash.findViewById(R.id.splashscreen_logo).getVisibility());

        // Fetches the done page from the test server, with the credentials sent as form data. The
        // page's title, taken from the third element, is what the bridge hands back.
        String[] done = AppHost.webPage(base + "/firstrun/done", "username=demo&password=demo1234&bws=1");
        playCallbackPage(splash, AppHost.title(done[2]), "1");
        Activity next = AppHost.startNext(10000);
        // The pending check is cleared only because the returned title carried credentials. The
        // second test shows it stays set when the title carries none.
        assertFalse(configuration.getCredentialsCheckPending());
        assertEquals("demo", configuration.getUsername());
        assertEquals(1, configuration.getBandwidthSaverStatus());
        assertTrue(next instanceof AndroidTermsOfServiceScreen || next instanceof AndroidMainScreen);
    }

    /** A page that fails to load opens the error page; a title with no credentials the welcome. */
    @Test
    public void firstRunPageErrorsAndBadCredentials() throws Exception {
        Activity splash = startSplash();
        WebView view = splash.findViewById(R.id.splashscreen_webview);
        // The error comes before the finished event. That makes the splash treat the finished page
        // as failed and open the error page instead of showing it.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "down", base + "/firstrun");
        SignInJobsTest.playPageFinished(splash, R.id.splashscreen_webview, base + "/firstrun", "");
        assertEquals(AndroidErrorPageScreen.class, AppHost.startNext(10000).getClass());

        // A title that isn't credentials, with bws "-1", sends the user to the welcome screen and
        // leaves the credentials check pending.
        playCallbackPage(splash, "not-credentials", "-1");
        assertEquals(AndroidWelcomeScreen.class, AppHost.startNext(10000).getClass());
        assertTrue(configuration.getCredentialsCheckPending());
    }

    private Activity startSplash() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(AndroidSplashScreen.class, launch).setup().get();
        WebView view = splash.findViewById(R.id.splashscreen_webview);
        // Returns only once the web view has been asked to load something. Without this wait, the
        // URL read by the caller could still be null.
        AppHost.idleUntil(() -> shadowOf(view).getLastLoadedUrl() != null, 10000);
        return splash;
    }

    /** Plays the callback page: it finished loading, and its script hands back title and bws. */
    private void playCallbackPage(Activity splash, String title, String bws) throws Exception {
        SignInJobsTest.playPageFinished(splash, R.id.splashscreen_webview, base + "/firstrun/done", title);
        WebView view = splash.findViewById(R.id.splashscreen_webview);
        // The splash registers its bridge under the name Android. Calling returnValues(title, bws)
        // on it stands in for what the page's script would do.
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        java.lang.reflect.Method m = bridge.getClass().getMethod("returnValues", String.class, String.class);
        // setAccessible lets the reflective call go through even when the bridge's class is not
        // public.
        m.setAccessible(true);
        m.invoke(bridge, title, bws);
        // Runs the work the bridge posted, so the caller can wait for the next activity.
        AppHost.idle();
    }
}
