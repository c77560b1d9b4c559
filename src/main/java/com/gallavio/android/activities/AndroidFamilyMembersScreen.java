package com.gallavio.android.activities;

import android.support.v4.app.Fragment;

/** The family members and invites (screen 34). */
public class AndroidFamilyMembersScreen extends AndroidFragmentHostScreen {

    /** The members list; the screen closes when the fragment asks, after the family is left or deleted. */
    protected Fragment createFragment() {
        FamilyMembersFragment fragment = new FamilyMembersFragment();
        fragment.setMembersFragmentManager(new FamilyMembersFragment.MembersFragmentManager() {
            public void dismissFamilyMembersFragment() {
                finish();
            }
        });
        return fragment;
    }

    protected String getTitleKey() {
        return "family_members_title";
    }

    public int getScreenId() {
        return 34;
    }
}
