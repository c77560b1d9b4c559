package com.gallavio.android.source.pim;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.RefreshProgressHandler;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.view.SourceView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.telus.cloudapp.R;

public abstract class PimView extends BasicFragment implements SourceView, BusMessageHandler {

    private static final String TAG_LOG = PimView.class.getSimpleName();

    protected AndroidSourceSettingsView sourceSettingsView;
    private RefreshProgressHandler refreshProgressHandler;

    /**
     * Options menu participation is needed so onPrepareOptionsMenu can strip items from the shared
     * menu.
     */
    public PimView() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar spinner follows the source's syncs for the page's whole life
        refreshProgressHandler = new RefreshProgressHandler(this, getSourcePlugin());
        refreshProgressHandler.register();
    }

    @Override
    public void onDestroy() {
        refreshProgressHandler.unregister();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Registration happens on resume and is undone on pause, so configuration changes are
        // received only while the fragment is visible.
        super.onResume();


        // Subscribe to the Bus for the ConfigurationChangeMessage
        Bus.getInstance().registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);

        // Update the settings view reading from the configuration
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getSourceSettingsView().loadSettings(AppInitializer.i(getActivity()).getConfiguration(), true);
            }
        });
    }

    @Override
    public void onPause() {
        // Unsubscribe to the Bus
        Bus.getInstance().unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, this);

        super.onPause();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps the settings view that onCreateView added to the layout, so subclasses can reach
        // it through this field.
        this.sourceSettingsView = getSourceSettingsView();
    }


    /**
     * Reloads the settings view when a configuration change message is received.
     * @param message
     */
    public void receiveMessage(BusMessage message) {
        if(message instanceof Configuration.ConfigurationChangeMessage) {
            // Messages can arrive after the fragment is detached; with no activity there is
            // nothing to update.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        getSourceSettingsView().loadSettings(AppInitializer.i(getActivity()).getConfiguration(), true);
                    }
                });
            }
        }
    }

    /**
     * Show or hide the toolbar progress spinner while a refresh is in progress
     */
    public void setRefreshInProgress(final boolean value) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setRefreshInProgress " + value + " refreshablePlugin=" + getSourcePlugin().getTag());
        }

        // The spinner lives in the activity's toolbar, so it is looked up from the activity and
        // silently skipped if the activity or view is gone.
        runOnUIThread(new Runnable() {
            public void run() {
                AppCompatActivity app = (AppCompatActivity) getActivity();
                if(app != null) {
                    View progressSpinner = app.findViewById(R.id.toolbar_progress_spinner);
                    if(progressSpinner != null) {
                        progressSpinner.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
                    }
                }

            }
        });
    }

    /**
     * Get the refreshable plugin of this source
     */
    public RefreshablePlugin getRefreshablePlugin() {
        return getSourcePlugin();
    }

    /**
     * Run an action on the UI thread
     * @param runnable
     */
    public void runOnUIThread(Runnable runnable) {
        // Does nothing when there is no container activity, so the runnable is dropped rather than
        // queued.
        Activity activity = getContainerActivity();
        if(activity != null) {
            getContainerActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Get this screen view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The settings view is added into the inflated frame; it must not already have a parent or
        // addView will throw.
        super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.frapimsource, container, false);
        view.addView(getSourceSettingsView());
        return view;
    }

    /**
     * Check if this screen is running on a separate thread
     */
    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Get this screen source settings view
     */
    protected abstract AndroidSourceSettingsView getSourceSettingsView();

    /**
     * Remove the upload and media route items from the option menu
     * @param menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Upload and media route actions do not apply to PIM sources, so they are removed if
        // another screen added them.
        MenuItem item = menu.findItem(R.id.menuid_mainscreen_upload);
        if(item != null) {
            menu.removeItem(R.id.menuid_mainscreen_upload);
        }

        item = menu.findItem(R.id.media_route_menu_item);
        if(item != null) {
            menu.removeItem(R.id.media_route_menu_item);
        }
    }

    public boolean backPressed() {
        // Returning false leaves back navigation to the default handling.
        return false;
    }
}
