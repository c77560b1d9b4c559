package com.gallavio.android.activities;

import com.gallavio.android.AppInitializer;

/** Asks a new family owner for a name (screen 36), then goes on to the invite screen. */
public class IntroduceYourselfEditProfileActivity extends SimpleEditProfileActivity {

    @Override
    protected String getTitleKey() {
        return "introduce_yourself_title";
    }

    @Override
    public int getScreenId() {
        return 36;
    }

    @Override
    protected void onProfileSaved() {
        // Finishing after opening screen 35 keeps back from returning to the name prompt.
        AppInitializer.i(this).getDisplayManager().showScreen(35);
        finish();
    }
}
