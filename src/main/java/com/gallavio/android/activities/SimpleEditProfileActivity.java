/*
 * Hosts the personal-info fragment under a title key and screen id that subclasses override. On
 * the confirm menu item it asks the fragment's controller to save, then calls onProfileSaved,
 * which by default closes the screen.
 */
package com.gallavio.android.activities;

import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.gallavio.android.fragments.EditPersonalInfoFragment;
import com.telus.cloudapp.R;

/** Editing the user's first and last name (screen 37); the confirm item saves and closes. */
public class SimpleEditProfileActivity extends AndroidFragmentHostScreen {

    protected Fragment createFragment() {
        return new EditPersonalInfoFragment();
    }

    protected String getTitleKey() {
        return "edit_profile_title";
    }

    public int getScreenId() {
        return 37;
    }

    /** Runs once the profile is saved on the server. */
    protected void onProfileSaved() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuid_edit_account_details_confirm) {
            ((EditPersonalInfoFragment) getFragment()).getController().saveChanges(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onProfileSaved();
                        }
                    });
                }
            });
            // Consumed here; every other item goes to the default handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
