/*
 * Links the generic main screen controller to the Android activity, which serves as the context,
 * the main activity and the source of the current tab's widget. The two show methods open screens
 * through the display manager by screen number, and one of them also passes the layout to show as
 * a parameter.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.ui.Widget;

import java.util.HashMap;

/** The main screen's controller: the screen's context and the settings shortcuts of its bars. */
public class AndroidMainScreenController extends MainScreenController {

    /**
     * The key under which the layout id is passed, so the screen that is opened must read this
     * same key.
     */
    public static final String PARAM_LAYOUT_ID = "layout_id";

    protected Context context;
    private final AndroidMainScreen mainScreen;

    public AndroidMainScreenController(AndroidMainScreen mainScreen, Controller controller) {
        super(controller, mainScreen);
        this.mainScreen = mainScreen;
        // The activity also serves as the controller's context.
        this.context = mainScreen;
    }

    public Controller getController() {
        return controller;
    }

    public Activity getMainActivity() {
        return mainScreen;
    }

    @Override
    public Widget getCurrentTab() {
        return mainScreen.getCurrentWidget();
    }

    public void showAccountSettingsScreen() {
        controller.getDisplayManager().showScreen(17);
    }

    /** Opens the sync settings with the given layout brought into view. */
    public void showSpecificSettingLayout(int layoutId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The layout id is stored as a boxed Integer.
        params.put(PARAM_LAYOUT_ID, layoutId);
        controller.getDisplayManager().showScreen(5, params);
    }
}
