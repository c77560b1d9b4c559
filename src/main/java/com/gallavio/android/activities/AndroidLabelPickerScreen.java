/*
 * Lets the user pick one of a source plugin's labels, or name a new one, and hands the choice back
 * to the calling activity as a result intent. onCreate reads the plugin id from the intent extras,
 * resolves the plugin, and hosts a LabelsFragment in picker mode, which calls onLabelSelected when
 * a label is tapped. The add-label menu action opens a dialog with a text field; its OK action,
 * AddLabelDialogOption, checks the name and finishes with the new name. Selection, the dialog and
 * its OK step all go through hasNetwork first, which shows a message instead when offline. The
 * localization, displayManager and sourcePlugin fields are set in onCreate and read later by the
 * menu, dialog and analytics code.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.LabelPickerCallback;
import com.gallavio.client.ui.LabelPickerScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.util.HashMap;
import java.util.Map;

public class AndroidLabelPickerScreen extends BasicFragmentActivity implements LabelPickerCallback, LabelPickerScreen {

    private static final String TAG_LOG = AndroidLabelPickerScreen.class.getSimpleName();

    private AndroidDisplayManager displayManager;
    /**
     * Hosted fragment, kept so the dialog can ask whether a name already exists; nulled in
     * onDestroy, and the duplicate check is skipped while it is null.
     */
    private LabelsFragment labelFragment;
    private Localization localization;
    /**
     * Set to this at the end of onCreate and passed by hasNetwork to the display manager as the
     * screen for the offline message.
     */
    private Screen screen;

    /**
     * Its tag picks the source-specific localized strings and the monitor tag used throughout.
     */
    private SourcePlugin sourcePlugin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }
        
        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        if (!bundle.containsKey("SOURCE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
            finish();
        }

        // Initialize the displayManager
        AppInitializer appInitializer = AppInitializer.i(getApplicationContext());
        localization = appInitializer.getLocalization();
        displayManager = appInitializer.getDisplayManager();

        int sourceId = bundle.getInt("SOURCE_PLUGIN_ID_PARAM");

        // Retrieve the source in order to get the correct tag for the monitor.
        SourcePluginManager sourcePluginManager = appInitializer.getSourcePluginManager();
        sourcePlugin = sourcePluginManager.getSourcePlugin(sourceId);

        // The layout must be in place before showLabelFragment, because the fragment is added to
        // the common_fragmentcontainer view it defines.
        setContentView(R.layout.actfragmentcontainer);

        showLabelFragment(sourceId);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        screen = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only on creation, so each return to the screen is reported
        // again.
        reportSessionToMonitor(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // With the reference gone, a late dialog callback does not reach the destroyed fragment;
        // it just skips the duplicate-name check.
        labelFragment = null;
    }
    
    /**
     * Adds a fresh LabelsFragment in picker mode for the given source, unless one was already restored
     * into the container; the fragment reads the same
     * SOURCE_PLUGIN_ID_PARAM key the activity received.
     */
    private void showLabelFragment(int id) {

		// After a configuration change the fragment manager restores the old fragment into the
		// container; reusing it avoids stacking a second LabelsFragment on top.
		if (getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer) instanceof LabelsFragment) {
			labelFragment = (LabelsFragment) getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer);
			return;
		}

		// Create the new fragment
		Bundle args = new Bundle();
		args.putInt("SOURCE_PLUGIN_ID_PARAM", id);
		// Tells LabelsFragment to act as a picker, which reports taps back through
		// onLabelSelected.
		args.putBoolean("EXTRA_IS_LABEL_PICKER", true);

		labelFragment = new LabelsFragment();
		labelFragment.setArguments(args);

		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragManager.beginTransaction();

		transaction.add(R.id.common_fragmentcontainer, labelFragment);

		transaction.commit();
    }

    @Override
    public void onLabelSelected(Label label) {

        // When offline, hasNetwork shows the no-connection message and returns false, so the tap
        // is ignored and the screen stays open.
        if (hasNetwork()) {
            Intent data = new Intent();
            data.putExtra("RESULT_LABEL_SELECTED", label);

            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Finishes with RESULT_OK, the same code a selection uses, so the caller tells the two cases
     * apart by the extra key: RESULT_CREATE_NEW_LABEL here, RESULT_LABEL_SELECTED there.
     */
    private void onCreateNewLabel(String labelName) {

        Intent data = new Intent();
        data.putExtra("RESULT_CREATE_NEW_LABEL", labelName);

        setResult(RESULT_OK, data);
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                finish();
                break;

            case R.id.menuid_addlabel: {
                promptLabelName();
                break;
            }
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_labelpicker, menu);

        // The item shows a custom action view, and clicks on an action view do not reach
        // onOptionsItemSelected, so the listener below forwards them there by hand.
        final MenuItem addOption = menu.findItem(R.id.menuid_addlabel);
        if (addOption != null) {
            // Assumes menu_labelpicker gives this item a TextView as its action view.
            TextView actionTextView = (TextView) MenuItemCompat.getActionView(addOption);
            actionTextView.setText(getAddLabelMenuItemTitle());
            actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(addOption);
                }
            });

        }

        return true;
    }

    protected String getAddLabelMenuItemTitle() {
        // Looked up per source tag, so each source plugin can word the button differently.
        return localization.getLanguageWithSource("add_to_label_picker_add_label_button", sourcePlugin.getTag());
    }


    // ---------------------------- Menu actions call back ---------------------------------

    /**
     * Launch a screen to get a label name
     */
    private void promptLabelName() {

        if (hasNetwork()) {
            // A fresh field for each prompt; the same instance is handed to AddLabelDialogOption,
            // which reads its text when OK is pressed.
            final EditText labelNameView = new EditText(this);
            labelNameView.setTextColor(getResources().getColor(R.color.custom_main_foreground_color));

            final String title = localization.getLanguageWithSource("add_to_label_picker_add_label_dialog_title",
                    sourcePlugin.getTag());
            final String okOption = localization.getLanguage("dialog_ok");
            final String cancelOption = localization.getLanguage("dialog_cancel");

            // No cancel action is passed, so cancelling just closes the dialog and the activity
            // stays open with no result.
            displayManager.showDialogWithEditText(this, okOption, cancelOption,
                    new AddLabelDialogOption(labelNameView, this),
                    null, title, labelNameView);
        }
    }

    public boolean hasNetwork() {
        // Returns true when a connection is available; otherwise shows the no_connection_toast
        // text on screen and returns false.
        return displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"));
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public int getScreenId() {
        return 20;
    }

    /**
     * Dialog option that gets the label name and returns it as a new label to create.
     */
    private class AddLabelDialogOption implements Runnable {

        private TextView labelNameView;
        private Screen screen;

        public AddLabelDialogOption(TextView labelNameView, Screen screen) {
            this.labelNameView = labelNameView;
            this.screen = screen;
        }

        @Override
        public void run() {
            // Checked again at OK time, since the connection may have dropped while the dialog was
            // open.
            if (hasNetwork()) {
                // Trimming means input such as "   " becomes "" and takes the empty-name branch
                // below.
                String labelName = labelNameView.getText().toString().trim();

                if (StringUtil.isNullOrEmpty(labelName)) {
                    String msg = localization.getLanguageWithSource("add_to_label_picker_add_label_empty_name",
                            sourcePlugin.getTag());
                    displayManager.showMessage(screen, msg);
                } else if ((labelFragment != null) && labelFragment.isLabelNameThere(labelName)) {
                    String msg = localization.getLanguageWithSource("add_to_label_picker_add_label_already_exists",
                            sourcePlugin.getTag());
                    displayManager.showMessage(screen, msg);
                } else {
                    // The analytics event is sent before onCreateNewLabel finishes the activity.
                    reportAnalytics();
                    onCreateNewLabel(labelName);
                }
            }
        }

        private void reportAnalytics() {
            Map<String, String> parameters = new HashMap<String, String>();

            Controller controller = AppInitializer.i(getApplicationContext()).getController();
            // This local Localization, taken from the controller, shadows the activity's field
            // inside this method.
            Localization localization = controller.getLocalization();
            // The event is sent only when the monitor framework is enabled and the user has
            // allowed sending information.
            if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
                String monitorTag = localization.getLanguageWithSource("monitor_tag_source_label", sourcePlugin.getTag());

                Bundle bundle = new Bundle();
                // A single entry whose key is the localized monitor_tag_action string and whose
                // value marks a label-create action.
                bundle.putString(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_source_label_create"));

                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Monitor enabled: " + monitorTag + ", parameters: " + bundle.toString());
                }
                // A new helper is built from the controller's customization for each event to
                // obtain the monitor.
                MonitorHelper monitorHelper = new MonitorHelper(controller.getCustomization());
                Monitor monitor = monitorHelper.getMonitor();

                monitor.sendEvent(getApplicationContext(), monitorTag, bundle);
            }
        }
    }
}
