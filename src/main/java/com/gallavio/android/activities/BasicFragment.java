/*
 * Gives fragments a typed handle on their host activity, a visibility test and a back-press hook
 * that declines by default, so the host's own back handling runs.
 */
package com.gallavio.android.activities;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.gallavio.android.monitor.Monitor;

/** Base of the app's fragments. */
public abstract class BasicFragment extends Fragment {

    protected Monitor monitor;

    public AppCompatActivity getContainerActivity() {
        return (AppCompatActivity) getActivity();
    }

    public Object getContainerUiScreen() {
        return getActivity();
    }

    public boolean isVisibleToUser() {
        // Counts as visible only when attached, not hidden and not marked invisible through the
        // user-visible hint; all three must hold.
        return isAdded() && !isHidden() && getUserVisibleHint();
    }

    public boolean onBackPressed() {
        return false;
    }
}
