package com.gallavio.android.activities;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;

import com.gallavio.android.AppInitializer;

/**
 * Base of the app's activities: registers itself as the visible activity and shows the pending
 * crouton when it resumes; dialogs come from the display manager.
 */
public abstract class BasicActivity extends AppCompatActivity {

    /**
     * Subclasses return false to keep the pending crouton from showing over them.
     */
    protected boolean showCrouton() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidDisplayManager dm = AppInitializer.i(this).getDisplayManager();
        // It registers on every resume so the display manager's visible activity is the one in
        // front.
        dm.addVisibleActivityOnStack(this);
        if (showCrouton()) {
            dm.showLastCrouton();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return AppInitializer.i(this).getDisplayManager().createDialog(id);
    }
}
