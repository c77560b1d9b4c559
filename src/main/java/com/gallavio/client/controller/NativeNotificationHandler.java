/*
 * Shows a system notification, at most once per REMINDER_PERIOD, when this device has items that
 * are not backed up. The last alert time is kept in the saved configuration so the limit holds
 * across restarts.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;

/**
 * After a refresh, reminds the user that this device holds items not backed up, at most once per
 * reminder period.
 */
public class NativeNotificationHandler {

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    static final long REMINDER_PERIOD = 7L * 24 * 60 * 60 * 1000;

    private final Controller controller;
    private final Configuration configuration;

    public NativeNotificationHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    public void checkAndNotifyIfNeeded() {
        long now = System.currentTimeMillis();
        // Stays silent while a credentials check is pending, when every item is backed up, or
        // within seven days of the last alert; for example, an alert three days ago means no
        // notification now.
        if (configuration.getCredentialsCheckPending() || !configuration.thisDeviceHaveUnprotectedItem()
                || now - configuration.getLastNativeNotificationUserAlertTimestamp() < REMINDER_PERIOD) {
            return;
        }
        Localization localization = controller.getLocalization();
        new NotificationController(controller).show(NotificationController.NOTIFICATION_ID_NATIVE,
                localization.getLanguage("notification_unprotected_items_title"),
                localization.getLanguage("notification_unprotected_items_message"));
        // The time is recorded only after a notification was shown, so skipped checks do not
        // restart the period.
        configuration.setLastNativeNotificationUserAlertTimestamp(now);
        configuration.save();
    }
}
