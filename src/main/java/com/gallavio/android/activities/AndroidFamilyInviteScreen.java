package com.gallavio.android.activities;

import android.support.v4.app.Fragment;

/** Inviting family members by e-mail (screen 35). */
public class AndroidFamilyInviteScreen extends AndroidFragmentHostScreen {

    /** The invite form; the screen closes once the family exists and the invitations are on their way. */
    protected Fragment createFragment() {
        FamilyInviteFragment fragment = new FamilyInviteFragment();
        fragment.setCallbackListener(new FamilyInviteFragment.CreateCallback() {
            public void onCreateSuccess() {
                finish();
            }

            public void onCreateFailure(String errorMessage) {
            }
        });
        return fragment;
    }

    protected String getTitleKey() {
        return "family_invite_title";
    }

    public int getScreenId() {
        return 35;
    }
}
