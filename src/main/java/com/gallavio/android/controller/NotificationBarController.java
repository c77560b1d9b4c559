/*
 * Base of the main-screen bars that redraw on bus messages; the constructor takes the activity and
 * localization from the main screen controller, so that controller must already hold its activity.
 * Subclasses implement refresh.
 */
package com.gallavio.android.controller;

import android.app.Activity;

import com.gallavio.client.localization.Localization;
import com.gallavio.util.bus.BusMessageHandler;

/** A bar of the main screen (cast, connectivity) that refreshes on bus messages. */
public abstract class NotificationBarController implements BusMessageHandler {

    protected AndroidMainScreenController mainScreenController;
    protected Activity mainScreen;
    protected Localization localization;

    public NotificationBarController(AndroidMainScreenController mainScreenController) {
        this.mainScreenController = mainScreenController;
        this.mainScreen = mainScreenController.getMainActivity();
        this.localization = mainScreenController.getController().getLocalization();
    }

    public abstract void refresh();

    /**
     * False: the bus is not asked to deliver messages to this handler on a separate thread.
     */
    public boolean runOnSeparateThread() {
        return false;
    }
}
