/*
 * Sends notifications through one static Presenter that the platform installs and all instances
 * share. Each kind of notification has a fixed id. Without a presenter, notifications are only
 * written to the debug log.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.util.Log;

import java.util.Map;

/**
 * Tells the user, through the platform's notification area, about events that happen while the
 * app may be in the background.
 */
public class NotificationController {

    private static final String TAG_LOG = NotificationController.class.getSimpleName();

    /**
     * Each event type has its own id, so a new notification of the same type takes the place of
     * the earlier one, for platforms that key notifications by id.
     */
    public static final int NOTIFICATION_ID_CREDENTIALS = 1;
    public static final int NOTIFICATION_ID_UPLOAD = 2;
    public static final int NOTIFICATION_ID_NATIVE = 3;

    /** Shows a notification on the platform (set by the platform at start-up). */
    public interface Presenter {
        void showNotification(int id, String title, String text);
    }

    private static Presenter presenter;

    private final Localization localization;

    public NotificationController(Controller controller) {
        this.localization = controller.getLocalization();
    }

    public static void setPresenter(Presenter p) {
        presenter = p;
    }

    public void showNotificationChangedCredentials() {
        show(NOTIFICATION_ID_CREDENTIALS, localization.getLanguage("notification_changed_credentials_title"),
                localization.getLanguage("notification_changed_credentials_message"));
    }

    /** One notification summing the items uploaded per source; nothing when none was uploaded. */
    public void showNotificationUploadEnded(Map<RefreshablePlugin, Integer> uploadedCounts) {
        StringBuffer text = new StringBuffer();
        for (Map.Entry<RefreshablePlugin, Integer> e : uploadedCounts.entrySet()) {
            // A null count counts as zero. For example, {photos: 3, videos: 0, music: 2} gives two
            // localized parts joined by ", ", in the map's iteration order.
            int count = e.getValue() == null ? 0 : e.getValue().intValue();
            if (count > 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(localization.getLanguageWithNumber("notification_upload_ended_items",
                        e.getKey().getTag(), count));
            }
        }
        if (text.length() > 0) {
            show(NOTIFICATION_ID_UPLOAD, localization.getLanguage("notification_upload_ended_title"), text.toString());
        }
    }

    void show(int id, String title, String text) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Notification " + id + ": " + title + " - " + text);
        }
        // The static field is read once into a local variable, so a concurrent setPresenter cannot
        // change it between the null check and the call.
        Presenter p = presenter;
        if (p != null) {
            p.showNotification(id, title, text);
        }
    }
}
