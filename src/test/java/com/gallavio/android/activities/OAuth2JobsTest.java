/*
 * Drives the OAuth2 sign-in screen under Robolectric against a local sync server. Each test builds
 * the screen and plays the authorization page over HTTP with consent(). It feeds the returned
 * redirect to the web view's client with followRedirect(), then checks which activity starts next
 * and what the shared Configuration holds. setUp gives every test a fresh server and an app whose
 * configuration has the intro marked shown and auth type 1. sapiStatus probes the server directly
 * with a bearer token, so a test can tell whether a token still works there after the device
 * dropped it.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** OAuth2 sign-in (screen 23) against the stand-in's /oauth2 endpoints: login, logout, refusals. */
@RunWith(RobolectricTestRunner.class)
public class OAuth2JobsTest {

    private SyncServer server;
    private Configuration configuration;
    /**
     * configuration is the controller's own Configuration object, so assertions read the same
     * settings the screens change.
     */
    private Controller controller;

    @Before
    public void setUp() throws Exception {
        server = AppHost.freshServer();
        controller = AppHost.grantedApp();
        configuration = controller.getConfiguration();
        // The flags are saved here, before any test builds a screen, so they are in place from the
        // screen's first start.
        configuration.setIntroAlreadyShown(true);
        configuration.setAuthType(1);
        configuration.save();
    }

    /** The authorization page, the user's consent, then tokens and a signed-in app. */
    @Test
    public void oauth2SignInStoresTokensAndGoesOn() throws Exception {
        Activity screen = Robolectric.buildActivity(AndroidOAuth2Screen.class).setup().get();
        // The redirect carries the code and state the server issued; nothing is exchanged until
        // the screen's client is shown it.
        String redirect = consent(screen, "demo", "demo1234");
        followRedirect(screen, redirect);
        Activity next = AppHost.startNext(10000);
        // Either screen counts as a finished sign-in, so the test holds whether or not the terms
        // step comes first.
        assertTrue(next instanceof AndroidTermsOfServiceScreen || next instanceof AndroidMainScreen);
        // A cleared pending flag together with a stored access token is what marks the sign-in as
        // complete.
        assertFalse(configuration.getCredentialsCheckPending());
        assertNotNull(configuration.getOAuth2AccessToken());
        assertTrue(screen.isFinishing());
    }

    /**
     * The logged-out page ends the session on the server and on the device; the intro's
     * Next then asks for the OAuth2 sign-in again.
     */
    @Test
    public void oauth2LogoutRevokesTokenAndShowsIntro() throws Exception {
        Activity screen = Robolectric.buildActivity(AndroidOAuth2Screen.class).setup().get();
        followRedirect(screen, consent(screen, "demo", "demo1234"));
        AppHost.startNext(10000);
        // The token is copied before logout because the configuration loses it, and the copy is
        // needed to probe the server afterwards.
        String token = configuration.getOAuth2AccessToken();
        WebView view = screen.findViewById(R.id.oauth2_webview);
        // Calling onPageStarted with the logged-out URL plays the web view arriving on that page;
        // the favicon argument is unused and passed as null.
        shadowOf(view).getWebViewClient().onPageStarted(view, base() + "/oauth2/loggedout", null);
        Activity intro = AppHost.startNext(10000);
        assertEquals(AndroidIntroScreen.class, intro.getClass());
        // The token is cleared after the intro has started, so the test polls for it rather than
        // checking once.
        AppHost.idleUntil(() -> configuration.getOAuth2AccessToken() == null, 10000);
        // A 403 from the profile call with the old token shows the server has revoked it, not just
        // the device.
        assertEquals(403, sapiStatus(token));
        intro.findViewById(R.id.intro_btnnext).performClick();
        assertEquals(AndroidOAuth2Screen.class, AppHost.startNext(10000).getClass());
    }

    /** Signing out from the account screen ends the OAuth2 session on the server too. */
    @Test
    public void accountScreenSignOutRevokesToken() throws Exception {
        Activity screen = Robolectric.buildActivity(AndroidOAuth2Screen.class).setup().get();
        followRedirect(screen, consent(screen, "demo", "demo1234"));
        AppHost.startNext(10000);
        String token = configuration.getOAuth2AccessToken();
        Activity account = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        // The logout item is selected directly by id, so no options menu has to be inflated.
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account_profile_logout));
        AppHost.idle();
        // Logout waits for the confirm dialog; only its positive button carries it through.
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AndroidOAuth2Screen.class, AppHost.startNext(10000).getClass());
        // Revocation is polled because it can finish after the sign-in screen has already started.
        AppHost.idleUntil(() -> sapiStatus(token) == 403, 10000);
    }

    /**
     * A redirect whose state is not the one sent is dropped; a refusal asks to try again;
     * refusing the terms goes back to the intro.
     */
    @Test
    public void oauth2WrongStateAndRefusals() throws Exception {
        Activity screen = Robolectric.buildActivity(AndroidOAuth2Screen.class).setup().get();
        String redirect = consent(screen, "demo", "demo1234");
        // The state is read as an integer and incremented, so 41 becomes 42: a well-formed value
        // that differs from the one sent. A non-numeric state would throw here.
        String state = Uri.parse(redirect).getQueryParameter("state");
        followRedirect(screen, redirect.replace("state=" + state, "state=" + (Integer.parseInt(state) + 1)));
        // The dropped redirect changes nothing: the check stays pending and no dialog is shown.
        assertTrue(configuration.getCredentialsCheckPending());
        assertEquals(null, AppHost.dialogMessage());

        // Error redirects are built on the same callback URI the screen watches, so its client
        // treats them as answers.
        String callback = controller.getCustomization().getOAuth2RedirectUri();
        followRedirect(screen, callback + "?error=access_denied");
        assertEquals("access_denied", AppHost.dialogMessage());
        // After access_denied the screen stays open so the user can try again.
        assertFalse(screen.isFinishing());
        followRedirect(screen, callback + "?error=ts_cs_disagreed");
        assertEquals(AndroidIntroScreen.class, AppHost.startNext(10000).getClass());
        assertTrue(screen.isFinishing());
    }

    /** The server disabled the user: a dialog tells so and the user must sign in again. */
    @Test
    public void disabledUserIsToldAndMustSignInAgain() throws Exception {
        // The flag is cleared first so that the assertion at the end proves checkUserDisabled set
        // it.
        configuration.setCredentialsCheckPending(false);
        configuration.save();
        Activity screen = Robolectric.buildActivity(AndroidOAuth2Screen.class).setup().get();
        // A controller is built over the screen so that the check can be called outside the normal
        // flow.
        new OAuth2ScreenController((OAuth2Screen) screen,
                controller).checkUserDisabled();
        AppHost.idle();
        assertEquals(controller.getLocalization().getLanguage("message_user_disabled"), AppHost.dialogMessage());
        assertTrue(configuration.getCredentialsCheckPending());
    }

    /**
     * Credentials changed elsewhere force a logout: a notification tells so and the next
     * start goes to the sign-in screen with the warning.
     */
    @Test
    public void forcedLogoutNotifiesAndSignsInAgain() throws Exception {
        // Only this test uses auth type 0; every other test keeps the 1 set in setUp.
        configuration.setAuthType(0);
        configuration.setCredentialsCheckPending(false);
        configuration.save();
        Activity screen = Robolectric.buildActivity(AndroidOAuth2Screen.class).setup().get();
        new OAuth2ScreenController((OAuth2Screen) screen,
                controller).checkForceLogout();
        // The first notification posted is taken as the credentials-changed one.
        Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(controller.getLocalization().getLanguage("notification_changed_credentials_title"),
                shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(configuration.getCredentialsCheckPending());
        assertTrue(configuration.getForceLogoutWarning());
        assertEquals(1, controller.getAppFlowNavigator().getNextScreenInFlow(0));
    }

    /** Plays the authorization page: the user signs in there; returns the redirect it answers. */
    private String consent(Activity screen, String user, String password) throws Exception {
        // Idling lets the screen load its authorization URL before the shadow is asked for the
        // last loaded URL.
        AppHost.idle();
        WebView view = screen.findViewById(R.id.oauth2_webview);
        Uri auth = Uri.parse(shadowOf(view).getLastLoadedUrl());
        assertEquals("code", auth.getQueryParameter("response_type"));
        // client_id, redirect_uri and state are copied from the screen's URL so that the server
        // accepts the form. redirect_uri is encoded because it is itself a URL; user and password
        // are not, so values containing & or = would split the form.
        String form = "username=" + user + "&password=" + password + "&response_type=code"
                + "&client_id=" + auth.getQueryParameter("client_id")
                + "&redirect_uri=" + Uri.encode(auth.getQueryParameter("redirect_uri"))
                + "&state=" + auth.getQueryParameter("state");
        String[] answer = AppHost.webPage(base() + "/oauth2/authorize", form);
        // answer[0] must be the 303 status and answer[1] is returned as the redirect target.
        assertEquals("303", answer[0]);
        return answer[1];
    }

    /** The web view is sent to the redirect: the screen's client sees the URL. */
    private void followRedirect(Activity screen, String url) {
        WebView view = screen.findViewById(R.id.oauth2_webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Calling shouldOverrideUrlLoading directly hands the URL to the screen's client, and the
        // idle that follows runs whatever work it posts.
        client.shouldOverrideUrlLoading(view, url);
        AppHost.idle();
    }

    private String base() {
        // The server listens on loopback on its own port, which changes with each fresh server.
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The status the SAPI answers a call made with the access token. */
    private int sapiStatus(String token) {
        // Any failure returns -1, which never equals 403, so a poll on this value keeps waiting
        // until it times out.
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getSapiUrl()
                    + "/profile?action=get").openConnection();
            c.setRequestProperty("Authorization", "Bearer " + token);
            return c.getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }
}
