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
import com.gallavio.stubserver.SyncServer;
import com.telus.cloudapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: the sync-server stand-in where the app's settings point, the main
 * looper idled while the app's own threads work, and the activities the app starts brought up as
 * Android would.
 */
public final class AppHost {

    /** The server stand-in's port: the one the app's settings name, or -Dapp.port for SwitchableApp runs. */
    public static final int PORT = Integer.getInteger("app.port", SyncServer.DEFAULT_PORT);

    private static SyncServer server;

    private AppHost() {
    }

    /** A fresh server stand-in on the port the app's settings name, seeded from its data files. */
    public static synchronized SyncServer freshServer() throws Exception {
        if (System.getProperty("app.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            com.gallavio.util.Log.setLogLevel(Integer.parseInt(System.getProperty("app.log")));
        }
        if (server != null) {
            server.stop();
        }
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                server = new SyncServer(PORT, new File("stubs/server/data"));
                break;
            } catch (java.net.BindException e) {
                // another run on this machine holds the port for a while
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.start();
        return server;
    }

    /** Idles the main looper until the condition holds, letting background threads run. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the app's permission disclaimer with OK and grants what the app then asks for. */
    public static void grantPermissions(Activity activity) {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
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
        shadowOf(app).grantPermissions(PermissionUtil.getPermissionsNotGranted(app).toArray(new String[0]));
        Configuration configuration = AppInitializer.i(app).getController().getConfiguration();
        configuration.setIntroAlreadyShown(true);
        configuration.save();
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btnsignin).performClick();
        Activity next = startNext(10000);
        if (next instanceof AndroidTermsOfServiceScreen) {
            next.findViewById(R.id.terms_btnaccept).performClick();
            next = startNext(10000);
        }
        return next;
    }

    /** Waits for the next activity the app starts and brings it up. */
    @SuppressWarnings("unchecked")
    public static Activity startNext(long timeoutMs) throws Exception {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = app.getNextStartedActivity()) != null && next[0].getComponent() != null, timeoutMs);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next[0]).setup();
        idle();
        return c.get();
    }
}
