/*
 * Drives the app end to end under Robolectric with native graphics. It takes a fresh server from
 * AppHost and builds the splash activity from a launcher intent. It then reaches the intro,
 * welcome, login and terms screens by tapping each screen's button and waiting for the next
 * started activity. signIn walks that path and returns the last screen reached, while show idles,
 * prints the activity name and renders its decor view to a numbered PNG. One test expects the main
 * screen after the right password; the other expects the login screen to stay open with an error
 * toast.
 */
package com.gallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see the README): the sync-server stand-in on loopback, then the app from its
 * launcher activity, as Android would start it. The host grants, types, taps and idles; the app's
 * own screens and DisplayManager do the rest. Each screen reached is printed and drawn to
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final File SCREENS = new File("target/screens");
    /**
     * Numbers the screenshots within one test instance so the files sort in the order the screens
     * were reached; the first becomes 01-AndroidSplashScreen.png.
     */
    private int shot;

    @Test
    public void launcherToMainScreen() throws Exception {
        Activity main = signIn("demo", "demo1234");
        show(main);
        assertEquals("AndroidMainScreen", main.getClass().getSimpleName());
    }

    @Test
    public void wrongPasswordStaysOnLogin() throws Exception {
        Activity login = signIn("demo", "wrong");
        show(login);
        assertEquals(AndroidLoginScreen.class, login.getClass());
        assertFalse(login.isFinishing());
        assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast());
    }

    /** Launcher to the login screen, the given credentials, and the screen the app shows then. */
    private Activity signIn(String user, String password) throws Exception {
        AppHost.freshServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = show(Robolectric.buildActivity(AndroidSplashScreen.class, launch).setup().get());
        AppHost.grantPermissions(splash);
        Activity intro = show(AppHost.startNext(10000));
        intro.findViewById(R.id.intro_btnnext).performClick();
        Activity welcome = show(AppHost.startNext(10000));
        welcome.findViewById(R.id.welcomescreen_btnlogin).performClick();
        Activity login = show(AppHost.startNext(10000));
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btnsignin).performClick();
        // Only demo1234 is treated as accepted here. Any other password waits for the toast
        // instead of a next activity, and returns the login screen, which is still open.
        if (!"demo1234".equals(password)) {
            AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
            return login;
        }
        Activity terms = show(AppHost.startNext(10000));
        terms.findViewById(R.id.terms_btnaccept).performClick();
        return AppHost.startNext(10000);
    }

    /** Prints the screen and draws it to target/screens. */
    private Activity show(Activity activity) throws Exception {
        // Idling first lets pending layout and posted work finish, so the drawn screen and the
        // printed name match what is on display.
        AppHost.idle();
        String name = activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        SCREENS.mkdirs();
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shot, name));
        // A window not yet laid out has zero size, which Bitmap.createBitmap rejects, so no file
        // is written then; the line is still printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("Screen: " + name + " -> " + file);
        return activity;
    }
}
