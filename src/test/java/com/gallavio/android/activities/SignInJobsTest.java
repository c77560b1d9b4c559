/*
 * Drives the sign-in screens under Robolectric against a fresh sync server. Each test builds an
 * activity from an intent, lets AppHost run the looper until the next activity opens, and then
 * checks the controller's global properties, the configuration or the class of the started
 * activity. setUp gives every test a new server, the application and a controller with permissions
 * granted. The static global property map is the one piece of state that outlives a test, so the
 * deep-link test clears it itself. The web-view tests report page loads through playPageFinished,
 * so the test, not the web view, decides when a page has finished and what its title is.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Sign-in jobs past the default start: deep links, web signup, payment required, web pages. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Replaced before every test; only webPageClosesAtItsCallback reads it, to build URLs from its
     * port.
     */
    private SyncServer server;
    private Application app;
    private Controller controller;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from a new server and a controller returned
        // by AppHost.grantedApp.
        server = AppHost.freshServer();
        app = RuntimeEnvironment.getApplication();
        controller = AppHost.grantedApp();
    }

    /** A join-family link given to the launcher keeps its token once the start is done. */
    @Test
    public void deepLinkAtLaunchRunsItsAction() throws Exception {
        // The test reads this map again after each launch to see what the splash stored, so it
        // must be the map the app writes into.
        Map<Controller.GlobalProperty, Object> props = Controller.getGlobalProperties();
        // The map is static, so clearing it first makes the following assertNull depend only on
        // this test's launch and not on a token left by an earlier test.
        props.remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
        // This link uses the path open/app/joinfamily; once the start has run, the token "old" is
        // not in the map.
        Intent legacy = new Intent(Intent.ACTION_VIEW, Uri.parse("cloudapp://open/app/joinfamily?token=old"));
        Robolectric.buildActivity(AndroidSplashScreen.class, legacy).setup();
        // Lets the splash finish its start and open the next screen before the map is checked.
        AppHost.startNext(10000);
        assertNull(props.get(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN));

        // The link with path open/joinfamily is kept: after the start the map holds "t-42" and the
        // next screen is the intro.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cloudapp://open/joinfamily?token=t-42"));
        Robolectric.buildActivity(AndroidSplashScreen.class, link).setup();
        Activity next = AppHost.startNext(10000);
        assertEquals("t-42", props.get(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN));
        assertEquals(AndroidIntroScreen.class, next.getClass());
    }

    /**
     * Items shared from another app reach the splash; when the app is already open behind it
     * the splash steps aside, otherwise the start goes on.
     */
    @Test
    public void shareIntentKeepsOneTaskRoot() throws Exception {
        // A single-image share, as another app would send it, with one content URI in
        // EXTRA_STREAM.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        org.robolectric.android.controller.ActivityController<AndroidSplashScreen> behind =
                Robolectric.buildActivity(AndroidSplashScreen.class, share);
        // Marking the splash as not the task root models the app already being open behind it;
        // setup then finishes the splash at once.
        shadowOf(behind.get()).setIsTaskRoot(false);
        assertTrue(behind.setup().get().isFinishing());
        AppHost.idle();
        // No activity was started, so the splash stepped aside instead of running the start.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same intent, this time with the task-root default left as it is, so the normal start
        // goes on to the intro screen.
        Robolectric.buildActivity(AndroidSplashScreen.class, share).setup();
        assertEquals(AndroidIntroScreen.class, AppHost.startNext(10000).getClass());
    }

    /**
     * Sign up in the web page, the terms accepted before it; the app signs the new user in on
     * its own, without asking for the terms again.
     */
    @Test
    public void signupInWebPageSignsInTheNewUser() throws Exception {
        // Marking the intro as shown, and saving it, makes the welcome screen the starting point
        // for this test.
        Configuration configuration = controller.getConfiguration();
        configuration.setIntroAlreadyShown(true);
        configuration.save();
        // The first signup tap opens the terms screen, because the terms have not been accepted
        // yet.
        Robolectric.buildActivity(AndroidWelcomeScreen.class).setup().get()
                .findViewById(R.id.welcomescreen_btnsignup).performClick();
        // Accepting the terms returns to a new welcome screen, and the next signup tap must be
        // made on that screen because it is the one that waits for the web view's result.
        AppHost.startNext(10000).findViewById(R.id.terms_btnaccept).performClick();
        Activity welcome = AppHost.startNext(10000);
        welcome.findViewById(R.id.welcomescreen_btnsignup).performClick();
        Activity web = AppHost.startNext(10000);
        assertEquals(AndroidWebViewScreen.class, web.getClass());
        // PARAM_URL and PARAM_CALLBACK are read from the intent that the welcome screen built, so
        // the test follows the URLs the app chose.
        String url = web.getIntent().getStringExtra("PARAM_URL");
        // Posts the signup form to the page under url + "/done". The third element of the answer
        // is passed to AppHost.title to get the title that the finished page reports.
        String[] done = AppHost.webPage(url + "/done", "username=newbie&password=newpass1&email=n%40example.com");
        String callback = web.getIntent().getStringExtra("PARAM_CALLBACK");
        // Finishing at the callback URL is what makes the web view close and return the title.
        playPageFinished(web, R.id.actwebview_webview, callback, AppHost.title(done[2]));
        assertTrue(web.isFinishing());
        Intent result = shadowOf(web).getResultIntent();
        // Robolectric does not deliver activity results by itself, so the web view's result code
        // and intent are handed to the welcome screen's pending startActivityForResult request.
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivityForResult().intent,
                shadowOf(web).getResultCode(), result);
        Activity next = AppHost.startNext(10000);
        // No credentials check is pending, the username is "newbie" and the main screen follows,
        // without the terms screen opening a second time.
        assertFalse(configuration.getCredentialsCheckPending());
        assertEquals("newbie", configuration.getUsername());
        assertEquals(AndroidMainScreen.class, next.getClass());
    }

    /** A web page in the app; reaching its callback closes it with the page title. */
    @Test
    public void webPageClosesAtItsCallback() throws Exception {
        // The page URL and the callback share this base, and the callback is the page URL plus
        // "/done".
        String base = "http://127.0.0.1:" + server.getPort();
        Intent intent = new Intent(app, AndroidWebViewScreen.class)
                .putExtra("PARAM_URL", base + "/help").putExtra("PARAM_TITLE", "Help")
                .putExtra("PARAM_CALLBACK", base + "/help/done");
        Activity web = Robolectric.buildActivity(AndroidWebViewScreen.class, intent).setup().get();
        // Lets the activity's start-up work run before the loaded URL and the toolbar title are
        // checked.
        AppHost.idle();
        WebView view = web.findViewById(R.id.actwebview_webview);
        // The shadow records the URL the activity asked the web view to load.
        assertEquals(base + "/help", shadowOf(view).getLastLoadedUrl());
        assertEquals("Help", ((android.support.v7.app.AppCompatActivity) web).getSupportActionBar().getTitle());
        // A page that is not the callback leaves the activity open.
        playPageFinished(web, R.id.actwebview_webview, base + "/help", "help");
        assertFalse(web.isFinishing());
        playPageFinished(web, R.id.actwebview_webview, base + "/help/done", "Done");
        assertTrue(web.isFinishing());
        // RESULT_TITLE carries the title that playPageFinished gave the page.
        assertEquals("Done", shadowOf(web).getResultIntent().getStringExtra("RESULT_TITLE"));
    }

    /** A page that cannot load offers to try again; Cancel closes the page. */
    @Test
    public void webPageLoadErrorOffersTryAgain() throws Exception {
        // Port 1 on the local host, with no title or callback extras; the failure is then raised
        // by hand instead of waiting for a load.
        Intent intent = new Intent(app, AndroidWebViewScreen.class).putExtra("PARAM_URL", "http://127.0.0.1:1/none");
        Activity web = Robolectric.buildActivity(AndroidWebViewScreen.class, intent).setup().get();
        WebView view = web.findViewById(R.id.actwebview_webview);
        // Calls the client's four-argument onReceivedError with ERROR_CONNECT, as the web view
        // would on a refused connection.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused",
                "http://127.0.0.1:1/none");
        AppHost.idle();
        // The dialog shows the localized "webview_error_message_network" text.
        assertEquals(controller.getLocalization().getLanguage("webview_error_message_network"), AppHost.dialogMessage());
        // The negative button is the Cancel of the try-again dialog, and clicking it finishes the
        // activity.
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(web.isFinishing());
    }

    /** Plays the page's part: the web view finished loading url, whose title is title. */
    static void playPageFinished(Activity activity, int webViewId, String url, final String title) {
        // The client set by the activity is fetched from the shadow so that it can be called
        // directly.
        WebView view = activity.findViewById(webViewId);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A new WebView whose getTitle returns the given title is passed to the client instead of
        // the activity's view. The client therefore has to read the title from the view argument
        // for the title to reach it.
        WebView page = new WebView(activity) {
            @Override
            public String getTitle() {
                return title;
            }
        };
        client.onPageFinished(page, url);
        // Runs work posted by the client, such as finishing or showing a dialog, before the caller
        // asserts.
        AppHost.idle();
    }
}
