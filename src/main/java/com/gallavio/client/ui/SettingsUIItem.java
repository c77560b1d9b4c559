package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;

/**
 * A settings item that loads from and saves to the configuration.
 */
public interface SettingsUIItem {

    /**
     * Tells whether saveSettings has anything to write.
     */
    boolean hasChanges();

    void loadSettings(Configuration configuration, boolean firstStart);

    void saveSettings(Configuration configuration);
}
