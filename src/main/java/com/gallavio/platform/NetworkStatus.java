/*
 * Answers connectivity questions from the active network that ConnectivityManager reports, using
 * the application context held by PlatformEnvironment. Each query fetches the active network
 * again, so nothing is cached. A missing service or no active network reads as disconnected.
 * Construction requires the environment to be a PlatformEnvironmentImpl; otherwise getInstance or
 * the cast throws.
 */
package com.gallavio.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

/** The device's data connection, from ConnectivityManager. */
public class NetworkStatus {

    private final Context context;

    public NetworkStatus() {
        context = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
    }

    public boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isDisconnected() {
        return !isConnected();
    }

    public boolean isWiFiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the active connection is mobile data over a roaming network. */
    public boolean isDataConnectionOverNetworkRoaming() {
        // Wi-Fi never counts here: only a connected TYPE_MOBILE network that reports roaming gives
        // true.
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE
                && info.isRoaming();
    }

    /** The user's "data roaming" setting of the device. */
    @SuppressWarnings("deprecation")
    public boolean isDataRoamingEnable() {
        // From API 17 the setting is read from Settings.Global, and older devices read
        // Settings.Secure. A missing value defaults to 0, which means off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, 0) == 1;
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING, 0) == 1;
    }

    @SuppressWarnings("deprecation")
    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
