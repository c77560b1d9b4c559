package com.gallavio.test;

import android.app.Application;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * The app for a test that turns on a flow behind a setting that is off by default: the resource
 * values put in OVERRIDES are what the app reads through its application context instead of the
 * defaults. Used with {@code @Config(application = SettingsApp.class)}.
 */
public class SettingsApp extends Application {

    public static final Map<Integer, Object> OVERRIDES = new HashMap<Integer, Object>();

    private Resources resources;

    @Override
    public Resources getResources() {
        final Resources base = super.getResources();
        if (resources == null) {
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    Object v = OVERRIDES.get(id);
                    return v != null ? v.toString() : super.getString(id);
                }

                @Override
                public int getInteger(int id) {
                    Object v = OVERRIDES.get(id);
                    return v instanceof Integer ? (Integer) v : super.getInteger(id);
                }

                @Override
                public boolean getBoolean(int id) {
                    Object v = OVERRIDES.get(id);
                    return v instanceof Boolean ? (Boolean) v : super.getBoolean(id);
                }
            };
        }
        return resources;
    }
}
