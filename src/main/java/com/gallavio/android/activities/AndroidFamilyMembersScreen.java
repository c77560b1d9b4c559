package com.gallavio.android.activities;

import android.support.v4.app.Fragment;

/** The family members and invites (screen 34). */
public class AndroidFamilyMembersScreen extends AndroidFragmentHostScreen {

    protected Fragment createFragment() {
        return new FamilyMembersFragment();
    }

    protected String getTitleKey() {
        return "family_members_title";
    }

    public int getScreenId() {
        return 34;
    }
}
