/*
 * Android PlatformEnvironment holding one Context; other platform classes cast the singleton to
 * reach it.
 */
package com.gallavio.platform;

import android.content.Context;

/** The Android environment: holds the application context. */
public class PlatformEnvironmentImpl extends PlatformEnvironment {

    private final Context appContext;

    public PlatformEnvironmentImpl(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getAppContext() {
        return appContext;
    }

}
