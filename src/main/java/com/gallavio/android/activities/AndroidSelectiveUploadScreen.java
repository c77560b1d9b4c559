/*
 * Shows the items of one source plugin so the user can pick some and upload them, with a
 * contextual action mode for multi-selection. onCreate requires the plugin id extra, builds an
 * AndroidSelectiveUploadScreenController for that plugin and hands list logic to it, while this
 * activity owns the action bar, menus and key handling. The controller reports selection and
 * search state back through getController(), and updateActionBarActions turns that state plus the
 * progress flag into Select All / Select None visibility. When the user has allowed it, monitor
 * events are sent when the flow starts, on each resume and on each upload.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidSelectiveUploadScreenController;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

/**
 * Implementation of the selective upload screen.
 */
public class AndroidSelectiveUploadScreen extends BasicFragmentActivity implements SelectiveUploadScreen {

    private static final String TAG_LOG = AndroidSelectiveUploadScreen.class.getSimpleName();

    private Controller controller;
    private SelectiveUploadScreenController selectiveUploadScreenController;
    private SourcePlugin sourcePlugin;
    private Menu multiSelectMenu;
    private Menu standardMenu;
    /**
     * Despite its name, this is rewritten by updateActionBarActions and both select handlers; it
     * decides whether a partial selection shows Select All or falls through to the all-selected
     * check.
     */
    private boolean selectAllEnabled = false;
    private Localization localization;
    /**
     * Mirrors the toolbar spinner; while true, Select All is refused in onOptionsItemSelected and
     * its menu item shows a spinner instead.
     */
    private boolean progressBarVisible = false;
    /**
     * Non-null only between startSupportActionMode and finishing multiselect; updateActionBarTitle
     * uses it to choose which title to set.
     */
    private ActionMode mode;
    private Screen screen;
    private Context mContext;
    private boolean mBackWasPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)){
            Log.trace(TAG_LOG, "onCreate");
        }
        AppInitializer initializer = AppInitializer.i(this);
        controller = initializer.getController();
        localization = initializer.getLocalization();

        Bundle extras = getIntent().getExtras();
        // The plugin id extra is mandatory: without it there is no plugin to list, so the activity
        // fails at once rather than running with a null controller.
        if (extras != null && extras.containsKey("SOURCE_PLUGIN_ID_PARAM")) {
            int pluginId = extras.getInt("SOURCE_PLUGIN_ID_PARAM");
            sourcePlugin = controller.getSourcePluginManager().getSourcePlugin(pluginId);
            
            // Create the controller
            // Setup controller with the source plugin it must handle
            selectiveUploadScreenController = new AndroidSelectiveUploadScreenController(this, controller, sourcePlugin);
            // The same controller is also stored in screenController.
            screenController = selectiveUploadScreenController;
            
        } else {
            // Without a source plugin to work with we can't do anything. Just
            // throw an exception.
            throw new IllegalStateException("Source id extra not found");
        }

        // Setting up action bar (listeners, options and progress bar)
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The layout must be set before the toolbar lookup below, and before the first
        // setVisibilityOfProgressBar call, which looks up the spinner view in it.
        setContentView(R.layout.actselectiveupload);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Load data only on first creation, not when recreated from a saved state
        boolean loadData = savedInstanceState == null;
        // On recreation after a configuration change, loadData is false, so the controller
        // rebuilds the screen without fetching the items again.
        selectiveUploadScreenController.initScreen(loadData);

        setTitle(sourcePlugin.getLabel());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The spinner starts visible, so Select All is blocked until the controller hides it
        // again.
        setVisibilityOfProgressBar(true);

        screen = this;
        mContext = this;

        Monitor monitor;
        /* Add analytics for this flow */
        MonitorHelper monitorHelper = new MonitorHelper(controller.getCustomization());
        monitor = monitorHelper.getMonitor();
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if (Log.isLoggable(Log.TRACE)){
                Log.trace(TAG_LOG, "Monitor enabled: Selective upload action flow started");
            }
            String event = controller.getLocalization().getLanguage("monitor_tag_selective_upload_flow_started");
            String sourceLabel = sourcePlugin.getLabel();

            // The localized event text holds a ${SOURCE} placeholder; with a plugin labelled
            // "Photos", "${SOURCE} upload started" would become "Photos upload started".
            event = StringUtil.replaceAll(event, "${SOURCE}", sourceLabel);
            monitor.sendEvent(this, event, null);

            // Also send the upload event with the item tag and the mode
            Bundle sUParams = new Bundle();
            // The bundle keys come from localization, so the parameter names sent to the monitor
            // follow the monitor_tag_* entries.
            sUParams.putString(localization.getLanguage("monitor_tag_item"), sourcePlugin.getTag());
            sUParams.putString(localization.getLanguage("monitor_tag_mode"), localization.getLanguage("monitor_tag_upload_selective"));

            event = localization.getLanguage("monitor_tag_upload");
            if (Log.isLoggable(Log.TRACE)){
                Log.trace(TAG_LOG, "Monitor enabled: " +  event + ", parameters: " + sUParams.toString());
            }
            monitor.sendEvent(this, event, sUParams);
        }
    }
    

    /**
     * Called when resuming the Selective Upload Screen
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, not only the first, so each return to the screen counts as a
        // session for this plugin.
        reportSessionToMonitor(this);
    }

    @Override
    public void setVisibilityOfProgressBar(boolean visible){
        this.progressBarVisible = visible;
        View prog = findViewById(R.id.toolbar_progress_spinner);
        if (prog != null){
            prog.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // The progress flag changes which items updateActionBarActions shows, so the menu is
        // refreshed after every change.
        updateActionBarActions();
    }

    @Override
    protected void reportSessionToMonitor(Activity activity) {
        Controller controller = AppInitializer.i(this).getController();
        // sourcePlugin can still be null here if onCreate threw before setting it, so the report
        // is skipped in that case.
        if(controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation() && sourcePlugin != null){
            Bundle bundle = new Bundle();
            bundle.putString(controller.getLocalization().getLanguage("monitor_tag_item"), sourcePlugin.getTag());

            MonitorHelper monitorHelper = new MonitorHelper(AppInitializer.i(this).getCustomization());
            Monitor monitor = monitorHelper.getMonitor();
            monitor.onActivityResumed(activity, bundle);
        }
    }

    /**
     * Starting the action mode calls multiselectCallback.onCreateActionMode; finishing it calls
     * onDestroyActionMode, which clears the whole selection.
     */
    public void enableMultiselectMode(boolean enable){

        if(enable) {
            mode = startSupportActionMode(multiselectCallback);
        }else{
            //turn off multiselect mode
            if (getActionMode() != null) {
                // mode.finish() runs onDestroyActionMode, so selectNonePressed has already run
                // before mode is reset to null.
                mode.finish();
                mode = null;
            }
        }
    }

    public ActionMode getActionMode(){
        return mode;
    }
    
    

    @Override
    public SelectiveUploadScreenController getController() {
        return selectiveUploadScreenController;
    }

    @Override
    public boolean onSearchRequested() {
        selectiveUploadScreenController.onSearchPressed();
        return true;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Log.isLoggable(Log.TRACE)){
            Log.trace(TAG_LOG, "onCreateOptionsMenu");
        }

        // No menu is inflated here, so both fields point at the bare options menu until an action
        // mode starts; updateActionBarActions then finds no select items and changes nothing.
        multiSelectMenu = menu;
        standardMenu = menu;

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public int getScreenId() {
        // Fixed identifier for this screen.
        return 11;
    }

    /**
     * Callback for the multiselect workflow: upload, select all and select none.
     */
    private final ActionMode.Callback multiselectCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Replaces the options menu held in multiSelectMenu, so updateActionBarActions from
            // now on edits the action mode's items.
            multiSelectMenu = menu;

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_selectiveupload_source, menu);
            // Both menu resources go into the same action mode menu; the select all/none items are
            // looked up by id later wherever they come from.
            inflater.inflate(R.menu.menu_selectiveupload_source_actionmode, menu);

            mode.setTitle(localization.getLanguage("actionbar_select_items"));
            updateActionBarActions();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (back, done button or finish()), so leaving multiselect
            // always clears the selection and disables multiselect in the controller.
            selectNonePressed();
        }

        /** Must return false if not implemented (not handled)*/
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.menuid_selectiveupload_upload:
                    // The monitor event is sent before the controller starts the upload of the
                    // current selection.
                    notifyUpload();
                    selectiveUploadScreenController.uploadSelectedItems();
                    break;
                case R.id.menuid_multiselect_selectall:
                    selectAllPressed();
                    break;
                case R.id.menuid_multiselect_selectnone:
                    selectNonePressed();
                    break;
                case android.R.id.home:
                    selectNonePressed();
                    break;
                default:
                    // An unknown item ends the action mode and reports the click as not handled.
                    mode.finish();
                    handled = false;
            }
            return handled;
        }
    };

    /**
     * Sends the "upload executed" event only when the monitor is enabled and allowed; the
     * ${SOURCE} placeholder is filled with the plugin label, as in onCreate.
     */
    private void notifyUpload() {
        Monitor monitor;
        // Add analytics for this flow
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if (Log.isLoggable(Log.TRACE)){
                Log.trace(TAG_LOG, "Monitor enabled: Selective upload action executed");
            }
            String event = controller.getLocalization().getLanguage("monitor_tag_selective_upload_executed");
            String sourceLabel = sourcePlugin.getLabel();

            // Replace ${SOURCE} with the actual source name
            event = StringUtil.replaceAll(event, "${SOURCE}", sourceLabel);
            MonitorHelper monitorHelper = new MonitorHelper(controller.getCustomization());
            monitor = monitorHelper.getMonitor();
            monitor.sendEvent(mContext, event, null);


        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        // Flag to be sure which key was clicked
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            // Set for every back key event, whether down or up.
            mBackWasPressed = true;
        }
        //Back up button has been pressed
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && sourcePlugin instanceof FileSourcePlugin){
            //Needed for file source plugin
            if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
                handled = true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Only the key release triggers navigation, so one physical press leads to one
                // onBackPressed call on the controller.
                selectiveUploadScreenController.onBackPressed();
                handled = true;
            }
            //on multiselect mode
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

            // Back on other plugins unwinds one state per press: first the selection, then an
            // active search filter, and only then the screen itself. For example, with 3 items
            // selected inside a search, the first press clears the selection and the second
            // cancels the filter.
            if (getController().countSelectedItems() > 0) {
                //unselect current selection
                selectNonePressed();
                handled = true;

            } else if(getController().isFilteredBySearch()){
                //exit search on return button, not clear search
                getController().cancelFilter();
                handled = true;

            }else if(!getController().supportsSearchFilter() && getController().countSelectedItems() == 0){
                //Back on sources search non supported
                onBackPressed();
                handled = true;
            }

        }else if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH &&
                event.getAction() == KeyEvent.ACTION_DOWN) {

            // The search key opens search only when the controller supports it and no filter is
            // already applied; the controller's return value decides whether the key is consumed.
            if(getController().supportsSearchFilter() && !getController().isFilteredBySearch()) {
                handled = selectiveUploadScreenController.onSearchPressed();
            }

        }

        if (!handled) {
            // Anything not consumed above, including back ACTION_DOWN on non-file plugins, gets
            // the default activity handling.
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    protected void selectAllPressed() {
        getController().selectAllItems();
        selectAllEnabled = true;
        updateActionBarActions();
    }

    protected void selectNonePressed() {
        getController().unselectAllItems();
        // This also sets selectAllEnabled to true, so the next updateActionBarActions takes the
        // all-selected check rather than the partial-selection branch.
        selectAllEnabled = true;
        // Clearing the selection also leaves multiselect mode in the controller.
        getController().setMultiSelectEnabled(false);
        updateActionBarActions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menuid_multiselect_selectall:
                // While items are still loading the list may be incomplete, so instead of
                // selecting all, a localized message naming the source is shown.
                if (progressBarVisible) {
                    String text = localization.getLanguage("selective_upload_select_all_not_allowed");
                    text = text.replace("${SOURCE}", sourcePlugin.getLabel());
                    controller.getDisplayManager().showMessage(screen, text);
                } else {
                    //turn on multiselect and select all
                    getController().setMultiSelectEnabled(true);
                    selectAllPressed();
                }
                break;
            case R.id.menuid_multiselect_selectnone:
                selectNonePressed();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    public void updateActionBarTitle(final String title) {
        // Title must be changed through UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                if(title != null) {
                    // While multiselect is active the action mode's title is the visible one, so
                    // it is updated instead of the toolbar title.
                    if (mode != null) {
                        mode.setTitle(title);
                    } else {
                        getSupportActionBar().setTitle(title);
                    }
                }
            }
        });
    }

    public void updateActionBarActions() {
        // Does nothing before onCreateOptionsMenu or onCreateActionMode has stored a menu.
        if (multiSelectMenu == null) {
            Log.debug(TAG_LOG, "No multi-select menu to update");
            return;
        }

        MenuItem selectAllItem = multiSelectMenu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNoneItem = multiSelectMenu.findItem(R.id.menuid_multiselect_selectnone);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        boolean selectAllVisible;
        boolean selectNoneVisible;
        // Example: selectAllEnabled false with 2 of 5 items selected shows only Select All; with
        // all 5 selected, or when selectAllEnabled is true, Select None shows exactly when all
        // items are selected, and Select All shows otherwise.
        if (selectAllEnabled == false && getController().areSomeItemsFromScreenSelected()) {
            selectAllVisible = true;
            selectNoneVisible = false;
        } else {
            selectNoneVisible = getController().areAllItemsFromScreenSelected();
            if (selectNoneVisible == false) {
                selectAllVisible = true;
            } else {
                selectAllVisible = false; // All items from the screen are selected
            }
        }

        if(Log.isLoggable(Log.DEBUG)){
            Log.debug(TAG_LOG, "selectAllVisible: " + selectAllVisible);
            Log.debug(TAG_LOG, "selectNoneVisible: " + selectNoneVisible);
        }

        // Setup the progress bar in the action bar as an action view.
        Log.debug(TAG_LOG, "Inflating and setting the indeterminate progress bar");
        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new spinner view is inflated on every call, used only if the progress bar is visible.
        View v = inflater.inflate(R.layout.vwprogress_nopadding, null);
        // Both items exist only in the action mode menu; with the bare options menu, the lookups
        // return null and visibility is left untouched.
        if(v != null && selectAllItem != null && selectNoneItem != null){
            if (progressBarVisible) {
                // While loading, Select All shows a spinner in place of its normal action and
                // stays visible, and the flag is forced true so the next update checks whether all
                // items are selected.
                MenuItemCompat.setActionView(selectAllItem, v);
                // Keep the "Select All" item visible while the progress bar is shown
                selectAllItem.setVisible(true);
                selectAllEnabled = true;
            } else {
                // Once loading ends, the flag records whether Select All is currently shown, and
                // the spinner action view is removed.
                selectAllEnabled = selectAllVisible;
                MenuItemCompat.setActionView(selectAllItem, null);
                selectAllItem.setVisible(selectAllVisible);
            }
            selectNoneItem.setVisible(selectNoneVisible);
        }
    }
}
