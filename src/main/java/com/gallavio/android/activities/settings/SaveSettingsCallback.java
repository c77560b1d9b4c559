package com.gallavio.android.activities.settings;

/** Told whether a settings tab could save its changes. */
public interface SaveSettingsCallback {

    /**
     * False when the tab could not save its changes.
     */
    void saveSettingsResult(boolean success);
}
