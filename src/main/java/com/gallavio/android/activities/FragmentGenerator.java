package com.gallavio.android.activities;

import android.support.v4.app.Fragment;

/** Creates the fragments a container switches between, and names them. */
public interface FragmentGenerator {

    Fragment createFragment(int id);

    /**
     * The name of the fragment that createFragment builds for the same id.
     */
    String getFragmentUniqueId(int id);

    /** @param fragment may be null; the id is then empty */
    String getFragmentUniqueId(Fragment fragment);
}
