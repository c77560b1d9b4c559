/*
 * Exercises the steps around sign-in against a freshly seeded SyncServer and an app whose
 * permissions are already granted: post-login tasks, the server caps check, the language report
 * and a refused sign-in. setUp gets a new server from AppHost before it gets the controller, so
 * each test starts with a reset bus and reset global properties. Each test drives the real
 * controllers. It then reads the outcome back from the Configuration, from the server through
 * property(), or from the next activity the app starts.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidWelcomeScreen;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.Screen;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.test.AppHost;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The public calls around sign-in: post-login tasks, server caps, language report, refusals. */
@RunWith(RobolectricTestRunner.class)
public class LoginTasksTest {

    private SyncServer server;
    private Controller controller;
    private Configuration configuration;

    @Before
    public void setUp() throws Exception {
        // This runs before grantedApp so that the bus and global properties are already reset when
        // the controller is obtained. On a non-default port, SYNC_URL is also already appended to
        // the settings file by then.
        server = AppHost.freshServer();
        controller = AppHost.grantedApp();
        configuration = controller.getConfiguration();
    }

    /** Post-login tasks refresh devices, run the queued tasks and open the next screen. */
    @Test
    public void postLoginTasksRefreshAndMoveOn() throws Exception {
        // Only the stored credentials and flags are set here and no login request is made, so
        // performPostLoginTasks is exercised on its own.
        AppHost.signedIn("demo", "demo1234");
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        AuthenticationController auth = new AuthenticationController((Screen) login, controller);
        AtomicInteger ran = new AtomicInteger();
        // A queued task that counts its runs. The test expects it to run exactly once and the
        // queue to be empty afterwards.
        auth.getPostLoginTaskQueue().add(ran::incrementAndGet);
        auth.performPostLoginTasks("demo");
        assertEquals(1, ran.get());
        assertTrue(auth.getPostLoginTaskQueue().isEmpty());
        // The device description comes from the server's seeded data files, so this shows the
        // device list was fetched from the server.
        assertEquals("Home desktop", controller.getDevices().getDevices().get(0).getDeviceDescription());
        assertTrue(login.isFinishing());
        // startNext waits up to 10 seconds for the activity the login screen starts. Only the
        // simple class name is compared.
        assertEquals("AndroidMainScreen", AppHost.startNext(10000).getClass().getSimpleName());
    }

    /** The caps check stores the SAPI version without its build and turns subscriptions on. */
    @Test
    public void serverCapsCheckStoresVersionAndSubscriptions() {
        // With true as the first argument, subscriptions stay off; the call below with false turns
        // them on. The stored SAPI version drops the "-1" build part, which the saved system
        // information JSON still carries.
        new ServerCapsHandler(controller).startServerCapsCheck(true, false);
        assertEquals("1.8.0", configuration.getSapiVersion());
        assertTrue(configuration.loadStringKey("SYSTEM_INFORMATION_JSON").contains("1.8.0-1"));
        assertFalse(configuration.getSubscriptionsEnabled());

        new ServerCapsHandler(controller).startServerCapsCheck(false, false);
        assertTrue(configuration.getSubscriptionsEnabled());
    }

    /** With the server gone the check keeps what the configuration held. */
    @Test
    public void serverCapsCheckWithoutServerKeepsConfiguration() {
        configuration.setSapiVersion("1.7.0");
        // With the server stopped the caps request cannot succeed. The earlier version must stay,
        // and no system information may be saved.
        server.stop();
        new ServerCapsHandler(controller).startServerCapsCheck(false, false);
        assertEquals("1.7.0", configuration.getSapiVersion());
        assertNull(configuration.loadStringKey("SYSTEM_INFORMATION_JSON"));
    }

    /** The first sign-in reports the device language; a language already reported stays. */
    @Test
    public void signInReportsLanguageOnce() throws Exception {
        // A user added just now has no portal.language yet, so the first sign-in through the login
        // screen reports the device language, "en" in this run.
        server.addUser("lena", "lena1234", "lena@example.com");
        AppHost.signInToMain("lena", "lena1234");
        assertEquals("en", property("lena", "portal.language"));

        // The demo user already has "fr" saved on the server. saveUserLanguageStatus must leave it
        // alone, yet the configuration still ends up marking the language as reported.
        server.call("demo", "property", "save", null, "{\"data\":{\"properties\":{\"portal.language\":\"fr\"}}}");
        AppHost.signedIn("demo", "demo1234");
        new UserLanguageHandler(controller).saveUserLanguageStatus(false);
        assertEquals("fr", property("demo", "portal.language"));
        assertTrue(configuration.isLanguageReported());
    }

    /**
     * A disabled user's sign-in is refused with 403, which goes out on the bus; the welcome
     * screen then tells the user once.
     */
    @Test
    public void disabledUserSignInIsRefusedWith403() throws Exception {
        // Holds the code from the InvalidCredentialsMessage. 0 means no message yet, which is what
        // idleUntil polls on.
        AtomicInteger code = new AtomicInteger();
        BusMessageHandler handler = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                code.set(((InvalidCredentialsMessage) message).getCode());
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        };
        Bus.getInstance().registerMessageHandler(InvalidCredentialsMessage.class, handler);
        try {
            // The "gone" user, from the server's seeded data, is the one whose sign-in the test
            // expects refused with 403.
            configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("gone", "gone1234"));
            Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
            new AuthenticationController((Screen) login, controller).login();
            AppHost.idleUntil(() -> code.get() != 0, 10000);
            assertEquals(403, code.get());
            assertTrue(configuration.getCredentialsCheckPending());
            // A refused sign-in leaves the login screen open and the credentials check still
            // pending.
            assertFalse(login.isFinishing());
            // The user-disabled dialog appears on the welcome screen, not the login screen.
            // Clicking OK clears getUserDisabledDialog, so it is not shown again.
            Robolectric.buildActivity(AndroidWelcomeScreen.class).setup();
            AppHost.idle();
            assertEquals(controller.getLocalization().getLanguage("message_user_disabled"), AppHost.dialogMessage());
            AppHost.latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            assertFalse(configuration.getUserDisabledDialog());
        } finally {
            // The handler is removed in finally so it does not stay on the bus after a failed
            // assertion.
            Bus.getInstance().unregisterMessageHandler(InvalidCredentialsMessage.class, handler);
        }
    }

    @SuppressWarnings("unchecked")
    private String property(String user, String name) {
        // Calls the server's property get for one name and reads answer.data.properties[name]. A
        // missing level throws NullPointerException, and a non-string value throws
        // ClassCastException.
        Map<String, Object> answer = (Map<String, Object>) server.call(user, "property", "get",
                Collections.singletonMap("names", name), null);
        Map<String, Object> data = (Map<String, Object>) answer.get("data");
        return (String) ((Map<String, Object>) data.get("properties")).get(name);
    }
}
