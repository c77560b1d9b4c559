package com.gallavio.platform;

import android.content.Context;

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

    public static synchronized TimerHandler getTimerHandler() {
        if (timerHandler == null) {
            timerHandler = new TimerHandler();
        }
        return timerHandler;
    }

    /** The analytics monitor the customization selects. */
    public static BaseMonitor getMonitor() {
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

    public static FileSystemInfo createFileSystemInfo() {
        return new FileSystemInfo();
    }

    private static Context getAppContext() {
        return ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
    }
}
