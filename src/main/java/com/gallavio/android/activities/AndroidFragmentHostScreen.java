/*
 * Base activity for screens that host a single fragment. Subclasses supply the fragment and a
 * title key; onCreate sets the layout, the localized title and the Up button, and adds the
 * fragment only on a fresh start.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.ui.Screen;
import com.telus.cloudapp.R;

/** A screen that shows one fragment under the action bar, with Up going back. */
public abstract class AndroidFragmentHostScreen extends BasicActivity implements Screen {

    /** The fragment shown, made once per screen. */
    protected abstract Fragment createFragment();

    /** The localization key of the title. */
    protected abstract String getTitleKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actfragmentcontainer);
        // The key is resolved through the app localization, e.g. "family_members_title".
        setTitle(AppInitializer.i(this).getLocalization().getLanguage(getTitleKey()));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the fragment manager restores the old fragment, so adding again would
        // put a second one in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.common_fragmentcontainer, createFragment()).commit();
        }
    }

    /** The fragment shown. */
    protected Fragment getFragment() {
        // Returns null until the add transaction has run, because commit is asynchronous.
        return getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like Back and returns to the previous screen rather than to a fixed parent.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object getUiScreen() {
        return this;
    }
}
