package com.gallavio.android.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.telus.cloudapp.R;

/**
 * Helper functions for fragment related tasks and workflows
 */
public class FragmentHelper {

    private static final String LOG_TAG = FragmentHelper.class.getSimpleName();

    /**
     * Switch to the view associated with the nextWidgetId by hiding the current
     * fragment view in favour of the next fragment view. If the next fragment
     * does not exist it will create it, if it does, the fragment will be in its
     * last state.
     * @param fragmentGenerator interface which will give back the id of the
     * fragment and will be able to create the fragment given the nextWidgetId
     * @param containerActivity the activity hosting the fragment
     * @param currentFragment the currently displayed fragment which will be hidden
     * @param nextWidgetId the id associated with the next view to display
     * @param backStackEnabled true if the next fragment should be added to the back stack
     * @return the next fragment created with the nextWidgetId or the current
     * fragment if the id is the same that it is currently displayed.
     */
    public static Fragment switchFragment(FragmentGenerator fragmentGenerator,
            FragmentActivity containerActivity, Fragment currentFragment, int nextWidgetId, boolean backStackEnabled) {
        // The generator's tag for the widget is the key for reuse, so a fragment that already
        // exists keeps its state instead of being rebuilt.
        Fragment nextFragment = null;
        boolean isNew = false;

        String nextFragmentUniqueId = fragmentGenerator.getFragmentUniqueId(nextWidgetId);
        nextFragment = findFragment(containerActivity, nextFragmentUniqueId);
        if (nextFragment == null) {
            nextFragment = fragmentGenerator.createFragment(nextWidgetId);
            isNew = true;
        }

        return switchFragment(fragmentGenerator, containerActivity, currentFragment, nextFragment, backStackEnabled, isNew);
    }

    /**
     * Switch to the view associated with the given fragment passed as a parameter
     * @param backStackEnabled true if the next fragment should be added to the back stack
     * @param isNew true if the next fragment has to be added to the container
     * @return the next fragment, or the current fragment if both have the same id
     */
    public static Fragment switchFragment(FragmentGenerator fragmentGenerator,
            FragmentActivity containerActivity, Fragment currentFragment, Fragment nextFragment, boolean backStackEnabled, boolean isNew) {
        // The generator is asked for an id even when currentFragment is null, so it must accept
        // null and return an empty or null id for it.
        String currentFragmentId = fragmentGenerator.getFragmentUniqueId(currentFragment);
        String nextFragmentUniqueId = fragmentGenerator.getFragmentUniqueId(nextFragment);

        // A null current fragment always leads to a transaction. Otherwise one happens only when
        // the tags differ, so switching to the fragment already shown does nothing and returns it.
        if (currentFragment == null || !currentFragmentId.equals(nextFragmentUniqueId)) {
            FragmentManager fragmentManager = containerActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // With no current tag there is nothing to hide, as on the first switch. Hiding rather
            // than removing keeps the old fragment's state for a later switch back.
            if (!TextUtils.isEmpty(currentFragmentId)) {
                hideFragment(fragmentManager, fragmentTransaction, currentFragmentId);
            }


            // A new fragment is added under its unique tag, which is what lets the next
            // findFragment call locate it. Adding one that is already attached again would
            // duplicate it.
            if (isNew) {
                fragmentTransaction.add(R.id.common_fragmentcontainer, nextFragment, nextFragmentUniqueId);
            } else {
                fragmentTransaction.show(nextFragment);
            }

            // 4096 is FragmentTransaction.TRANSIT_ENTER_MASK, not a transition of its own, so the
            // change shows without an animation.
            fragmentTransaction.setTransition(4096);
            if (backStackEnabled) {
                // The transaction is pushed with no name, so Back reverts this hide/show pair as a
                // whole.
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
            // The returned fragment becomes the caller's new current fragment. commit() is
            // asynchronous, so the change may not be visible yet when this returns.
            currentFragment = nextFragment;
        }

        return currentFragment;
    }

    /**
     * Displays the fragment by searching it through the fragment manager,
     * if the fragment cannot be found in the fragment manager, it creates the
     * fragment and associates it with the id.
     * @param id the id associated with the fragment
     * @param fragmentGenerator interface which will give back the id of the
     * fragment and will be able to create the fragment given the id
     * @param containerActivity the activity hosting the fragment
     * @return the found or the created fragment associated with the given id
     */
    public static Fragment showFragment(int id, FragmentGenerator fragmentGenerator,
                FragmentActivity containerActivity) {

        // Unlike switchFragment, this is never added to the back stack.
        Fragment fragment = null;
        String fragmentUniqueId = fragmentGenerator.getFragmentUniqueId(id);
        fragment = findFragment(containerActivity, fragmentUniqueId);
        FragmentManager fragmentManager = containerActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adding the fragment and showing it happen in one transaction. Nothing else is hidden
        // here, so any fragment already visible in the container stays visible.
        if (fragment == null) {
            fragment = fragmentGenerator.createFragment(id);
            fragmentTransaction.add(R.id.common_fragmentcontainer, fragment, fragmentUniqueId);
        }
        fragmentTransaction.show(fragment);
        fragmentTransaction.setTransition(4096);
        fragmentTransaction.commit();
        return fragment;
    }

    /**
     * Finds the fragment (if it exists) with the given tag
     *
     * @return the fragment or null if no fragment could be found
     */
    public static Fragment findFragment(FragmentActivity containerActivity, String fragmentTag) {
        return findFragment(containerActivity.getSupportFragmentManager(), fragmentTag);
    }

    /**
     * Removes the fragment
     *
     * @param fragment to be removed, if it it's not there nothing is done
     */
    public static void removeFragment(FragmentActivity containerActivity, Fragment fragment) {
        // The remove is committed asynchronously, so a findFragment call right after this may
        // still return the fragment.
        FragmentManager fragmentManager = containerActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    /**
     * Finds the fragment (if it exists) with the given tag
     *
     * @return the fragment or null if no fragment could be found
     */
    public static Fragment findFragment(FragmentManager fragmentManager, String fragmentTag) {
        return fragmentManager.findFragmentByTag(fragmentTag);
    }

    /**
     * Hides the given fragment
     *
     * @param fragment to hide
     */
    public static void hideFragment(FragmentActivity containerActivity, Fragment fragment) {
        FragmentManager fragmentManager = containerActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(fragment);
        fragmentTransaction.commit();
    }

    /**
     * Hides the fragment referenced by fragmentIdToHide within the given
     * transaction, if it can be found
     */
    private static void hideFragment(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction, String fragmentIdToHide) {
        // A tag with no fragment behind it is ignored, so a stale current id adds nothing to the
        // transaction.
        Fragment fragmentToHide = findFragment(fragmentManager, fragmentIdToHide);
        if (fragmentToHide != null) {
            fragmentTransaction.hide(fragmentToHide);
        }
    }
}
