/*
 * Moves the sync settings between the stored Configuration and the SyncSettingsScreen.
 * initialize() copies stored values into the tab, and hasChanges() compares the tab with the
 * store. saveSettings() writes the tab back, applies the log level to the running Log at once and
 * announces a roaming change on the BusService. sendLog() uploads the current log content through
 * PropertiesHandler.query on a worker thread, shows the outcome through the DisplayManager and
 * re-enables the send command on the main thread.
 */
package com.gallavio.client.controller;

import android.os.Handler;
import android.os.Looper;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.client.ui.SyncSettingsScreen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

/**
 * Drives the sync settings tab: bandwidth saver, automatic upload, log level, roaming and
 * analytics, between the tab and the configuration; and sending the log to the server.
 */
public class SyncSettingsScreenController {

    private static final String TAG_LOG = SyncSettingsScreenController.class.getSimpleName();

    /** ConfigurationChangeMessage type telling that the roaming setting changed. */
    static final int ROAMING_CHANGED = 5;

    private final Controller controller;
    private final SyncSettingsScreen screen;
    private final Configuration configuration;
    private final Customization customization;
    /**
     * Null when the customization offers only PIM sync; every use is guarded by a null check.
     */
    private final SettingsUIItem bandwidthSaverSetting;

    public SyncSettingsScreenController(Controller controller, SyncSettingsScreen screen, boolean firstStart) {
        this.controller = controller;
        this.screen = screen;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        bandwidthSaverSetting = customization.isPIMOnlyAvailable() ? null : screen.createBandwidthSaverSetting(firstStart);
    }

    /** Fills the tab from the configuration and hides what this build does not offer. */
    public void initialize() {
        screen.setViewLogLevel(configuration.getLogLevel());
        screen.setAutoUploadMode(configuration.isAutomaticImportItemsIntoDigitalLife());
        screen.setRoamingMode(configuration.getRoamingSaverStatus());
        screen.setMonitorStatus(configuration.getMonitorStatus());
        // Three exclusive cases: no logs section at all, logs without the send command, or logs
        // with the send command enabled.
        if (!customization.isLogEnabledInSettingsScreen()) {
            screen.hideLogsSection();
        } else if (!customization.sendLogEnabled()) {
            screen.hideSendLogCommand();
        } else {
            screen.enableSendLogCommand(true);
        }
        if (!customization.isMonitorFrameworkEnabled()) {
            screen.hideAnalyticsSettings();
        }
    }

    public void saveSettings() {
        if (bandwidthSaverSetting != null) {
            bandwidthSaverSetting.saveSettings(configuration);
        }
        configuration.setLogLevel(screen.getViewLogLevel());
        // Applied to Log as well, so the new level takes effect in the running app and not only in
        // the stored configuration.
        Log.setLogLevel(screen.getViewLogLevel());
        configuration.setAutomaticImportItemsIntoDigitalLife(screen.getAutoUploadMode());
        configuration.setMonitorStatus(screen.getMonitorStatus());
        // Must be computed before setRoamingSaverStatus overwrites the stored value, or a change
        // would never be detected.
        boolean roamingChanged = screen.getRoamingStatus() != storedRoamingStatus();
        configuration.setRoamingSaverStatus(screen.getRoamingStatus());
        configuration.save();
        // The message goes out only after save(), so receivers that read the configuration see the
        // new roaming status.
        if (roamingChanged) {
            Configuration.ConfigurationChangeMessage message = new Configuration.ConfigurationChangeMessage();
            message.setType(ROAMING_CHANGED);
            BusService.sendMessage(message);
        }
    }

    public boolean hasChanges() {
        // Stored values are mapped to the screen's choices before comparing. A log level above
        // Log.INFO counts as Log.TRACE and any other level as Log.INFO. A monitor status of 1
        // stays 1, and any other value counts as 0.
        return screen.getViewLogLevel() != (configuration.getLogLevel() > Log.INFO ? Log.TRACE : Log.INFO)
                || screen.getAutoUploadMode() != configuration.isAutomaticImportItemsIntoDigitalLife()
                || screen.getRoamingStatus() != storedRoamingStatus()
                || screen.getMonitorStatus() != (configuration.getMonitorStatus() == 1 ? 1 : 0);
    }

    private int storedRoamingStatus() {
        // Stored status 1 stays 1 and every other value maps to 2, e.g. 0 becomes 2, so the result
        // can be compared with screen.getRoamingStatus().
        return configuration.getRoamingSaverStatus() == 1 ? 1 : 2;
    }

    public SyncSettingsScreen getSyncSettingsScreen() {
        return screen;
    }

    /** Sends the app's log to the server in the background. */
    public void sendLog() {
        // Disabled first so the log cannot be sent twice while a request runs; both outcomes
        // re-enable it below.
        screen.enableSendLogCommand(false);
        new Thread() {
            public void run() {
                Localization localization = controller.getLocalization();
                String message;
                try {
                    JSONObject log = new JSONObject();
                    log.put("device", configuration.getDeviceInfo().getDeviceModel());
                    log.put("content", Log.getLogContent());
                    JSONObject body = new JSONObject();
                    body.put("data", log);
                    // Reusing query() means an error in the server's reply throws and leads to the
                    // failure message.
                    PropertiesHandler.query(configuration, "system/log", "save", null, body, "POST");
                    message = localization.getLanguage("settings_send_log_sent");
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot send the log", e);
                    message = localization.getLanguage("settings_send_log_failed");
                }
                controller.getDisplayManager().showMessage(screen, message);
                // Posted to the main looper because the command is a UI element and this code runs
                // on the worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        screen.enableSendLogCommand(true);
                    }
                });
            }
        }.start();
    }
}
