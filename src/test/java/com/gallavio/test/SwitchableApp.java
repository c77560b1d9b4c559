package com.gallavio.test;

import android.app.Application;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * The application as a test may run it with some string or bool resources switched
 * (cast_framework, monitor_framework, first_run_and_login_web_view_url, ...): the app reads them
 * through getResources() as always; the defaults stay.
 * Use with {@code @Config(application = SwitchableApp.class)}, {@link #setString} and
 * {@link #setBoolean}.
 */
public class SwitchableApp extends Application {

    private static final Map<Integer, String> STRINGS = new HashMap<Integer, String>();
    private static final Map<Integer, Boolean> BOOLS = new HashMap<Integer, Boolean>();
    private Resources resources;

    /** Switches a string resource for the current test; cleared when the next app is created. */
    public static void setString(int id, String value) {
        STRINGS.put(id, value);
    }

    /** Switches a bool resource for the current test; cleared when the next app is created. */
    public static void setBoolean(int id, boolean value) {
        BOOLS.put(id, value);
    }

    @Override
    public void onCreate() {
        // Cleared on each new app, so switches must be set after the app is created; any set
        // before are lost.
        STRINGS.clear();
        BOOLS.clear();
        super.onCreate();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Resources getResources() {
        // Built once; the maps are read on every call, so a switch made later still takes effect.
        if (resources == null) {
            final Resources base = super.getResources();
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) throws NotFoundException {
                    // containsKey rather than a null check, so a string switched to null is
                    // returned as null.
                    return STRINGS.containsKey(id) ? STRINGS.get(id) : super.getString(id);
                }

                @Override
                public boolean getBoolean(int id) throws NotFoundException {
                    return BOOLS.containsKey(id) ? BOOLS.get(id) : super.getBoolean(id);
                }
            };
        }
        return resources;
    }
}
