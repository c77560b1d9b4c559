package com.gallavio.test;

import android.app.Application;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * The application as a test may run it with some string resources switched (cast_framework,
 * monitor_framework): the app reads them through getResources() as always; the defaults stay.
 * Use with {@code @Config(application = SwitchableApp.class)} and {@link #setString}.
 */
public class SwitchableApp extends Application {

    private static final Map<Integer, String> STRINGS = new HashMap<Integer, String>();
    private Resources resources;

    /** Switches a string resource for the current test; cleared when the next app is created. */
    public static void setString(int id, String value) {
        STRINGS.put(id, value);
    }

    @Override
    public void onCreate() {
        STRINGS.clear();
        super.onCreate();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Resources getResources() {
        if (resources == null) {
            final Resources base = super.getResources();
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) throws NotFoundException {
                    return STRINGS.containsKey(id) ? STRINGS.get(id) : super.getString(id);
                }
            };
        }
        return resources;
    }
}
