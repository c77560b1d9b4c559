/*
 * Base of the settings tabs: a LinearLayout that, once initialize is called, holds the app's
 * controller, localization, customization and configuration for its subclasses. Subclasses supply
 * saving, change checks, cancelling and the tab's indicator icon and label.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;

/** A tab of the settings screen. */
public abstract class AndroidSettingsTab extends LinearLayout {

    protected Controller controller;
    protected Localization localization;
    protected Customization customization;
    protected Configuration configuration;

    public AndroidSettingsTab(Context context, AttributeSet attrs) {
        // The shared services are not fetched here; they stay null until initialize runs.
        super(context, attrs);
    }

    protected void initialize(Context context) {
        AppInitializer appInitializer = AppInitializer.i(context);
        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();
        customization = appInitializer.getCustomization();
        configuration = appInitializer.getConfiguration();
    }

    /**
     * Reports the outcome through the callback instead of a return value, so a save can finish
     * later.
     */
    public abstract void saveSettings(SaveSettingsCallback callback);

    public abstract boolean hasChanges();

    public abstract void cancelSettings();

    public abstract Drawable getIndicatorIcon();

    public abstract String getIndicatorLabel();
}
