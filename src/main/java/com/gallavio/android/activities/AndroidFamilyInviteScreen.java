package com.gallavio.android.activities;

import android.support.v4.app.Fragment;

/** Inviting family members by e-mail (screen 35). */
public class AndroidFamilyInviteScreen extends AndroidFragmentHostScreen {

    protected Fragment createFragment() {
        return new FamilyInviteFragment();
    }

    protected String getTitleKey() {
        return "family_invite_title";
    }

    public int getScreenId() {
        return 35;
    }
}
