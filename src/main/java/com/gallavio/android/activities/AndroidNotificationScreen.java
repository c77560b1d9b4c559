package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.NotificationStorage;

/** The notification history: how many sync problems were recorded. */
public class AndroidNotificationScreen extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localization localization = AppInitializer.i(this).getLocalization();
        setTitle(localization.getLanguage("notification_screen_title"));
        long errors = NotificationStorage.getInstance().getHistoryErrorCounter(0);
        TextView text = new TextView(this);
        // Sixteen density-independent pixels in screen pixels; at a density of 2.0 the padding is
        // 32 pixels on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        // The stored count is a long; it is narrowed to int for the localized text that takes a
        // number.
        text.setText(localization.getLanguageWithNumber("notification_screen_errors", (int) errors));
        setContentView(text);
    }
}
