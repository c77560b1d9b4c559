package com.gallavio.platform;

import android.app.Activity;
import android.content.Context;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.BaseMonitor;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.util.MediaUtils;

/** Creates the Android implementations of the platform services. */
public class PlatformFactory {

    private static TimerHandler timerHandler;

    public static NetworkStatus createNetworkStatus() {
        return new NetworkStatus();
    }

    public static MediaUtils createMediaUtils() {
        return new AndroidMediaUtils(getAppContext());
    }

    /**
     * Created on first use and then shared. Synchronized so that two threads cannot create two
     * timers.
     */
    public static synchronized TimerHandler getTimerHandler() {
        if (timerHandler == null) {
            timerHandler = new TimerHandler();
        }
        return timerHandler;
    }

    /** The analytics monitor the customization selects. */
    public static BaseMonitor getMonitor() {
        // Each call builds a new helper and monitor. The wrapper only forwards sendAppInfo.
        final Monitor monitor = new MonitorHelper(new AndroidCustomization(getAppContext())).getMonitor();
        return new BaseMonitor() {
            public void sendAppInfo(String key, long value) {
                monitor.sendAppInfo(key, value);
            }
        };
    }

    public static AuthenticationController createAuthenticationController(Screen screen, Controller controller) {
        return new AuthenticationController(screen, controller);
    }

    /**
     * Keeps the signed-in user as the app's one Android account. The account manager blocks, so
     * this runs off the UI thread.
     */
    public static void addAccount(Screen screen, String username) {
        // Does nothing unless the screen's UI object is an Activity and the username is non-empty.
        Object activity = screen != null ? screen.getUiScreen() : null;
        if (activity instanceof Activity && username != null && username.length() > 0) {
            AndroidAccountManager.addNewGallavioAccount(getAppContext(), username, (Activity) activity);
        }
    }

    /** Removes the app's Android account, on a thread of its own since the account manager blocks. */
    public static void removeAccount() {
        // Read on the caller's thread, so an unset environment fails here rather than inside the
        // new thread.
        final Context context = getAppContext();
        new Thread() {
            public void run() {
                AndroidAccountManager.removeExistingAccount(context);
            }
        }.start();
    }

    public static FileSystemInfo createFileSystemInfo() {
        return new FileSystemInfo();
    }

    private static Context getAppContext() {
        // Throws when no environment has been set (see PlatformEnvironment.getInstance) or when it
        // is not a PlatformEnvironmentImpl.
        return ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
    }
}
