/*
 * Declares a sync settings screen as getter and setter pairs over bandwidth saver, log level, auto
 * upload, roaming and monitor state. It also has calls that hide whole sections, clear all items,
 * create the bandwidth item or cancel.
 */
package com.gallavio.client.ui;

public interface SyncSettingsScreen extends Screen {

    SettingsUIItem createBandwidthSaverSetting(boolean firstStart);

    void removeAllItems();

    void cancelSettings();

    int getBandwidthSaverStatus();

    boolean getBandwidthSaverLargeItemCheckBoxStatus();

    void setViewLogLevel(int level);

    int getViewLogLevel();

    boolean getAutoUploadMode();

    void setAutoUploadMode(boolean enabled);

    void setRoamingMode(int status);

    int getRoamingStatus();

    int getMonitorStatus();

    void setMonitorStatus(int status);

    void enableSendLogCommand(boolean enabled);

    void hideLogsSection();

    void hideRoamingSection();

    void hideAnalyticsSettings();

    void hideSendLogCommand();
}
