/*
 * Runs a screen's controller through the activity lifecycle and keeps the display manager's
 * visible-activity stack current. It registers on create and again on resume, so the last crouton
 * shows over the screen now in front. The controller is resumed after super.onResume and paused or
 * destroyed before the matching super call, so it acts while the activity is still fully alive.
 * The controller field may stay null, and each hook checks it. Monitoring reports go out only when
 * a controller exists and permits sending.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ScreenController;
import com.gallavio.client.ui.Screen;

/**
 * Base of the fragment-hosting screens. It runs the lifecycle of its screenController and
 * reports the session to the monitor.
 */
public abstract class BasicFragmentActivity extends AppCompatActivity implements Screen {

    protected ScreenController screenController;

    public Object getUiScreen() {
        return this;
    }

    public abstract int getScreenId();

    protected void reportSessionToMonitor(Activity activity) {
        Controller controller = AppInitializer.i(this).getController();
        // Reports nothing when the app has no controller yet, or when the monitor framework is off
        // or not allowed by the user.
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            new MonitorHelper(AppInitializer.i(this).getCustomization()).getMonitor().onActivityResumed(activity);
        }
    }

    /** Registered already here, so the widgets built while creating find this activity. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.i(this).getDisplayManager().addVisibleActivityOnStack(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidDisplayManager dm = AppInitializer.i(this).getDisplayManager();
        dm.addVisibleActivityOnStack(this);
        dm.showLastCrouton();
        if (screenController != null) {
            // Resumed with a null argument, and only after this activity is back on the stack and
            // the crouton is shown.
            screenController.onResume(null);
        }
    }

    @Override
    protected void onPause() {
        // Paused before super.onPause, while the activity is still in its resumed state.
        if (screenController != null) {
            screenController.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy, so the controller can still reach the activity while
        // it tears down.
        if (screenController != null) {
            screenController.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return AppInitializer.i(this).getDisplayManager().createDialog(id);
    }
}
