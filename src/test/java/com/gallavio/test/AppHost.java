/*
 * Test helpers that play the Android system's and the user's part around the app. They start a
 * SyncServer on the configured port, idle the main looper while the app's background threads work,
 * and bring up the activities the app asks to start. freshServer must run first in each test
 * because it resets process-wide state: the Bus singleton, the controller's global properties, the
 * previous server and the started map. startNext and recreate record each activity's
 * ActivityController in started, which closeStarted, backTo and recreate rely on later. The
 * remaining helpers act for the user: granting permissions, filling the login form, answering
 * dialogs and sending web forms.
 */
package com.gallavio.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidTermsOfServiceScreen;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.sync.BasicCredentials;
import com.telus.cloudapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: the sync-server stand-in where the app's settings point, the main
 * looper idled while the app's own threads work, and the activities the app starts brought up as
 * Android would.
 */
public final class AppHost {

    /**
     * The current test's server, replaced on every freshServer call.
     */
    private static SyncServer server;
    /**
     * Maps each activity to the ActivityController that built it. Only startNext and recreate fill
     * it; freshServer and closeStarted empty it.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> started =
            new WeakHashMap<Activity, ActivityController<? extends Activity>>();

    private AppHost() {
    }

    /** A fresh server stand-in on the port the app's settings name, seeded from its data files. */
    public static synchronized SyncServer freshServer() throws Exception {
        // Setting the app.log system property to a number sends Robolectric's log to standard
        // output and sets the app's log level. A non-numeric value throws NumberFormatException.
        if (System.getProperty("app.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            com.gallavio.util.Log.setLogLevel(Integer.parseInt(System.getProperty("app.log")));
        }
        // a new test is a new app process: the last test's bus handlers and global properties go
        java.lang.reflect.Field bus = com.gallavio.util.bus.Bus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
        Controller.getGlobalProperties().clear();
        // test classes may run in different Robolectric sandboxes (class loaders): the last
        // server is stopped through a JDK type that all of them share
        Object stopLast = System.getProperties().get("stubserver.stop");
        // The stop action is kept as a Runnable because a SyncServer from another sandbox's class
        // loader could not be cast here. On the first run the property is absent and nothing is
        // stopped.
        if (stopLast instanceof Runnable) {
            ((Runnable) stopLast).run();
        }
        started.clear();
        // The port comes from the stubserver.port system property and defaults to
        // SyncServer.DEFAULT_PORT.
        int port = Integer.getInteger("stubserver.port", SyncServer.DEFAULT_PORT);
        // Binding is retried every 200 ms for up to 600000 ms (ten minutes). After that the last
        // BindException is rethrown.
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                // The data directory is resolved against the working directory.
                server = new SyncServer(port, new File("stubs/server/data"));
                break;
            } catch (java.net.BindException e) {
                // another process on this machine holds the port: wait for it
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.start();
        // The stop action is published only once the server has started, so the next freshServer,
        // in any sandbox, stops this one.
        System.getProperties().put("stubserver.stop", (Runnable) server::stop);
        if (port != SyncServer.DEFAULT_PORT) {
            // the app's server setting, as the configuration keeps it, pointed at this port
            File settings = new File(RuntimeEnvironment.getApplication().getFilesDir(), "configuration.properties");
            try (java.io.FileWriter out = new java.io.FileWriter(settings, true)) {
                // Colons are escaped as the properties format requires, so a:b is written as a\:b.
                // The leading newline keeps the appended entry on its own line even if the file
                // lacks a final newline.
                out.write("\nSYNC_URL=" + server.getSapiUrl().replace(":", "\\:") + "\n");
            }
        }
        return server;
    }

    /** Idles the main looper until the condition holds, letting background threads run. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        // Each round first runs the looper's queued work and then checks the condition, so even a
        // condition that already holds gets one idle pass. Rounds are about 20 ms apart.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // A timeout fails the test with an AssertionError instead of returning.
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the method returns with the condition
                // possibly unmet, so callers cannot assume it holds.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * One pass over the main looper's queued tasks, with no waiting for background threads.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the app's permission disclaimer with OK and grants what the app then asks for. */
    public static void grantPermissions(Activity activity) {
        // Waits up to 5 seconds for the disclaimer. Its positive button is what makes the activity
        // request permissions.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The request is read back from the activity's shadow. The grant then covers exactly what
        // was asked, and the same request code goes back to onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // Every permission is reported granted, with one result per requested permission, as the
        // callback expects.
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /**
     * Signs a user in through the app's own login screen, the intro already seen and the
     * permissions already granted, accepting the terms if the app asks, and returns the main screen.
     */
    public static Activity signInToMain(String user, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted directly and the intro flag is saved, so neither the permission
        // disclaimer nor the intro stands between setup and the login form.
        shadowOf(app).grantPermissions(PermissionUtil.getPermissionsNotGranted(app).toArray(new String[0]));
        Configuration configuration = AppInitializer.i(app).getController().getConfiguration();
        configuration.setIntroAlreadyShown(true);
        configuration.save();
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The click starts the app's own login, and startNext then waits up to 10 seconds for the
        // activity it opens.
        login.findViewById(R.id.login_btnsignin).performClick();
        Activity next = startNext(10000);
        // Terms are accepted only if the app shows them; otherwise next is already the screen to
        // return.
        if (next instanceof AndroidTermsOfServiceScreen) {
            next.findViewById(R.id.terms_btnaccept).performClick();
            next = startNext(10000);
        }
        return next;
    }

    /**
     * Waits until no refresh of the app runs and the screens' own reloads are done, so that none of
     * the app's threads outlives the test.
     */
    public static void idleUntilSynced() throws InterruptedException {
        com.gallavio.client.controller.Controller controller = com.gallavio.client.controller.Controller.getInstance();
        // A null controller counts as idle. Otherwise this waits up to 20 seconds until the
        // refresh trigger reports no refresh in progress.
        idleUntil(() -> controller == null || !controller.getRefreshTrigger().isRefreshInProgress(), 20000);
        // The fixed 300 ms pause lets work started at the end of the refresh post to the looper
        // before the final idle runs it.
        Thread.sleep(300);
        idle();
    }

    /** Waits for the next activity the app starts and brings it up. */
    @SuppressWarnings("unchecked")
    public static Activity startNext(long timeoutMs) throws Exception {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent[] next = new Intent[1];
        // next is a one-element array so the lambda can store the intent it takes. An intent
        // without a component is used up and skipped, and polling continues.
        idleUntil(() -> (next[0] = app.getNextStartedActivity()) != null && next[0].getComponent() != null, timeoutMs);
        // The activity class is loaded by name from the intent's component. The intent itself is
        // passed on so the activity receives its extras.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next[0]).setup();
        // Recorded so that closeStarted, backTo and recreate can later drive this activity's
        // lifecycle.
        started.put(c.get(), c);
        idle();
        return c.get();
    }

    /**
     * Plays a web page's part: sends the page's form (or a GET when form is null) to the server
     * stand-in without following redirects, and returns {status, Location header, body}.
     */
    public static String[] webPage(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed so the caller can see the status and the Location header
        // itself.
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // For status 400 and above the body comes from the error stream, which can be null; a null
        // stream leaves the body empty.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        if (in != null) {
            in.transferTo(body);
            in.close();
        }
        // Location is null when the response carries none. The body is decoded as UTF-8.
        return new String[] {String.valueOf(status), c.getHeaderField("Location"), body.toString("UTF-8")};
    }

    /** The text of a page's title element. */
    public static String title(String html) {
        // Adding 7, the length of "<title>", skips the opening tag, and the search for "</title>"
        // starts after it.
        int start = html.indexOf("<title>") + 7;
        return html.substring(start, html.indexOf("</title>", start));
    }

    /** The app's latest dialog (the display manager's support AlertDialog), null if none. */
    public static android.support.v7.app.AlertDialog latestDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A dialog of any other type counts as no dialog.
        return d instanceof android.support.v7.app.AlertDialog ? (android.support.v7.app.AlertDialog) d : null;
    }

    /** The message of the app's latest dialog, null if none is showing. */
    public static String dialogMessage() {
        android.support.v7.app.AlertDialog d = latestDialog();
        // A dialog that has been dismissed gives null, so after OK is clicked its message is no
        // longer returned.
        if (d == null || !d.isShowing()) {
            return null;
        }
        android.widget.TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** Closes the screens the app started in this test, as Android does when the user leaves the app. */
    public static void closeStarted() {
        // Loops over a copy of the values, then clears the map. A RuntimeException from an
        // activity that is already closed is ignored.
        for (ActivityController<? extends Activity> c : new java.util.ArrayList<ActivityController<? extends Activity>>(started.values())) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // closed already
            }
        }
        started.clear();
        idle();
    }

    /** Brings an activity the app started back to the front, as when the one over it closes. */
    public static void backTo(Activity activity) {
        // Pausing and then resuming runs the activity's onResume again. started.get is null for an
        // activity not brought up by startNext or recreate, and this then throws
        // NullPointerException.
        started.get(activity).pause().resume();
        idle();
    }

    /** Turns the device with an activity the app started on top: Android recreates it. */
    public static Activity recreate(Activity activity) {
        // Recreating yields a new activity instance, so the old key is removed and the controller
        // is stored under the new one. Callers must use the returned activity from then on.
        ActivityController<? extends Activity> c = started.remove(activity);
        c.recreate();
        started.put(c.get(), c);
        idle();
        return c.get();
    }

    /** The app with the permissions it asks for granted, as after its first start: its controller. */
    public static Controller grantedApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Missing permissions are granted directly on the application's shadow, so no disclaimer
        // dialog is involved.
        shadowOf(app).grantPermissions(PermissionUtil.getPermissionsNotGranted(app).toArray(new String[0]));
        return AppInitializer.i(app).getController();
    }

    /** The app as after the user signed in (credentials checked, intro and terms done). */
    public static Controller signedIn(String user, String password) {
        // Writes the state a finished sign-in leaves without contacting the server: credentials
        // stored and not pending a check, intro shown, terms accepted. save persists it.
        Controller controller = grantedApp();
        Configuration configuration = controller.getConfiguration();
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials(user, password));
        configuration.setIntroAlreadyShown(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.setCredentialsCheckPending(false);
        configuration.save();
        return controller;
    }

    /**
     * Holds the end of the plugin's next sync (its SOURCE_FINISHED message, before the handlers a
     * page registers later) until the test counts the latch down, at most 10 seconds.
     */
    public static java.util.concurrent.CountDownLatch holdSyncEnd(int pluginId) {
        // The test counts this latch down. Until then the matching handler blocks the thread
        // delivering the message, for at most 10 seconds.
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        com.gallavio.util.bus.Bus.getInstance().registerMessageHandler(com.gallavio.client.engine.RefreshMessage.class,
                new com.gallavio.util.bus.BusMessageHandler() {
                    public void receiveMessage(com.gallavio.util.bus.BusMessage message) {
                        com.gallavio.client.engine.RefreshMessage rm = (com.gallavio.client.engine.RefreshMessage) message;
                        if (rm.getCode() == com.gallavio.client.engine.RefreshMessage.SOURCE_FINISHED
                                && rm.getRefreshablePlugin().getId() == pluginId) {
                            // The handler removes itself at the first matching message, so only
                            // this plugin's next sync end is held.
                            com.gallavio.util.bus.Bus.getInstance().unregisterMessageHandler(
                                    com.gallavio.client.engine.RefreshMessage.class, this);
                            try {
                                release.await(10, java.util.concurrent.TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }

                    // Returning false asks the bus not to use a separate thread for this handler.
                    public boolean runOnSeparateThread() {
                        return false;
                    }
                });
        return release;
    }
}
