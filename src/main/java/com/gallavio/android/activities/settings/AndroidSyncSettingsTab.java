/*
 * Builds the sync settings tab: it inflates the advanced settings layout into a vertical wrapper
 * and wires the auto-upload spinner, the roaming, log level and analytics switches, and the
 * send-log button. It then hands control to a SyncSettingsScreenController, which is given this
 * tab as its screen; the getter and setter pairs below form that screen's interface. The
 * controller can ask the tab to create a bandwidth saver view or to hide sections, and hidden
 * sections are removed from the container with their fields nulled. Status values cross the
 * interface as ints: roaming uses 1 for on and 2 for off, analytics uses 1 and 0, and log level
 * uses TRACE or INFO. Saving is left entirely to the controller.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.SyncSettingsScreenController;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.client.ui.SyncSettingsScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.util.ArrayList;
import java.util.List;

public class AndroidSyncSettingsTab extends AndroidSettingsTab implements SyncSettingsScreen {

    private static final String TAG_LOG = AndroidSyncSettingsTab.class.getSimpleName();

    private TextView autoUploadTextView;
    private Spinner autoUploadSpinner;
    /**
     * Created in initialize with this tab as its screen. Saving, change checks and the send-log
     * button all use it, so initialize must run first.
     */
    private SyncSettingsScreenController screenController;

    /**
     * Spinner model in display order: index 0 is auto (true) and index 1 is manual (false).
     * getAutoUploadMode and setAutoUploadMode index into it by spinner position.
     */
    private List<AutoUploadItem> autoUploadItemsModel;
    private CompoundButton roamingBtn;
    private CompoundButton logBtn;
    private CompoundButton analyticsBtn;
    private Button sendLogBtn;
    private TextView roamingTextView;
    private TextView analyticsTextView;
    private LinearLayout roamingSection;
    private LinearLayout logSection;
    private LinearLayout analyticsSection;
    private LinearLayout settingsContainer;
    private LinearLayout ll;
    private AndroidDisplayManager displayManager;

    /**
     * Set only by createBandwidthSaverSetting and cleared by removeAllItems. While it is null,
     * change checks skip it and the bandwidth getters return defaults.
     */
    private BandwidthSaverSettingView bandwidthSaverView;

    public AndroidSyncSettingsTab(Context context, AttributeSet as) {
        super(context, as);
    }

    /**
     * Order matters: the base initialize runs first so controller, localization and customization
     * exist before they are used. The view tree is built and added before
     * screenController.initialize(), which then fills the widgets through the setters.
     */
    public void initialize(boolean firstStart) {
        super.initialize(getContext());

        screenController = new SyncSettingsScreenController(controller, this, firstStart);

        ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        displayManager = AppInitializer.i(getContext()).getDisplayManager();

        View root = View.inflate(getContext(), R.layout.actsettingsadvanced, null);

        initAutoUploadElements(root);
        initRoamingLoggingAndAnalyticsElements(root);

        ll.addView(root);

        addView(ll);
        screenController.initialize();
    }

    public void saveSettings(final SaveSettingsCallback callback) {

        // Reports success as soon as the controller returns, so no failure result reaches the
        // callback from here.
        screenController.saveSettings();

        callback.saveSettingsResult(true);

    }

    public boolean hasChanges() {
        boolean hasChanges = false;
        // Either source reporting a change marks the tab as changed; the bandwidth view counts
        // only while it exists.
        hasChanges |= screenController.hasChanges();

        if (bandwidthSaverView != null) {
            hasChanges |= bandwidthSaverView.hasChanges();
        }

        return hasChanges;
    }

    public Drawable getIndicatorIcon() {
        return getResources().getDrawable(R.drawable.ic_sync_tab);
    }

    public String getIndicatorLabel() {
        return localization.getLanguage("settings_sync_tab");
    }

    @Override
    public SettingsUIItem createBandwidthSaverSetting(boolean firstStart) {
        // Replaces any earlier bandwidth view. It is loaded from the shared configuration before
        // it is returned, so its original status is captured for hasChanges.
        bandwidthSaverView = new BandwidthSaverSettingView(getContext());
        bandwidthSaverView.loadSettings(configuration, firstStart);
        return bandwidthSaverView;
    }

    public void removeAllItems() {
        // Only the bandwidth reference is dropped. After this, hasChanges depends on the
        // controller alone and the bandwidth getters return their defaults.
        bandwidthSaverView = null;
    }

    public Object getUiScreen() {
        return getContext();
    }

    public int getScreenId() {
        return 5;
    }

    public void cancelSettings() {
        // Nothing to do
    }

    /**
     * With no bandwidth view this reports always and the large item flag reports true.
     */
    public int getBandwidthSaverStatus() {
        return (bandwidthSaverView != null) ? bandwidthSaverView.getBandwidthSaverStatus() : BandwidthSaverController.STATUS_ALWAYS;
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        return (bandwidthSaverView != null) ? bandwidthSaverView.getBandwidthSaverLargeItemCheckBoxStatus() : true;
    }

    /**
     * Any level above INFO shows as checked. getViewLogLevel maps back only to TRACE or INFO, so
     * DEBUG reads back as TRACE.
     */
    public void setViewLogLevel(int status) {
        boolean enabled = status > Log.INFO;
        logBtn.setChecked(enabled);
    }

    public int getViewLogLevel() {
        return logBtn.isChecked() ? Log.TRACE : Log.INFO;
    }

    public boolean getAutoUploadMode() {
        // Maps the spinner position straight to the model list; for example, position 1 yields
        // false (manual).
        return autoUploadItemsModel.get(autoUploadSpinner.getSelectedItemPosition()).spinnerValue;
    }

    public void setAutoUploadMode(boolean status) {
        // Selects the first item whose value matches: true selects index 0 and false selects index
        // 1.
        for (int i = 0; i < autoUploadItemsModel.size(); i++) {
            if (autoUploadItemsModel.get(i).spinnerValue == status) {
                autoUploadSpinner.setSelection(i);
                break;
            }
        }
    }

    public void setRoamingMode(int status) {
        // Only 1 turns roaming on; 2 or any other value leaves the switch off.
        boolean enabled = status == 1;
        roamingBtn.setChecked(enabled);
    }

    public int getRoamingStatus() {
        // Off reads back as 2, not 0, so setRoamingMode(0) followed by getRoamingStatus yields 2.
        return roamingBtn.isChecked() ? 1 : 2;
    }

    public int getMonitorStatus() {
        return analyticsBtn.isChecked() ? 1 : 0;
    }

    public void setMonitorStatus(int analyticsMode) {
        // Only 1 turns analytics on, and unlike roaming, off reads back as 0.
        boolean enabled = analyticsMode == 1;
        analyticsBtn.setChecked(enabled);
    }

    // Utils
    private void initAutoUploadElements(View root) {
        // Elements
        autoUploadSpinner = (Spinner) root.findViewById(R.id.settingsadvanced_spinnerautoupload);
        autoUploadTextView = (TextView) root.findViewById(R.id.settingsadvanced_lblautoupload);
        // Initialize the spinner
        autoUploadItemsModel = new ArrayList<AutoUploadItem>();

        // Portal address derived by StringUtil from the portal URL and its protocol; it replaces
        // the ${PORTAL_URL} placeholder in both descriptions.
        final String portalUrl = StringUtil.extractAddressFromUrl(customization.getPortalURL(),
                StringUtil.getProtocolFromUrl(customization.getPortalURL()));

        final String autoUploadManualString = getResources().getString(R.string.settingsadvanced_spinnerautoupload_manual);
        final String autoUploadAutoString = getResources().getString(R.string.settingsadvanced_spinnerautoupload_auto);

        // Auto is added first, so it is index 0, the item the spinner shows before the controller
        // sets a mode.
        autoUploadItemsModel.add(new AutoUploadItem(
                autoUploadAutoString,
                StringUtil.replaceAll(localization.getLanguage("settings_lblautouploadtext_on"),
                        "${PORTAL_URL}", portalUrl),
                true));

        autoUploadItemsModel.add(new AutoUploadItem(
                autoUploadManualString,
                StringUtil.replaceAll(localization.getLanguage("settings_lblautouploadtext_off"),
                        "${PORTAL_URL}", portalUrl),
                false));

        AutoUploadAdapter autoUploadSpinnerAdapter =
                new AutoUploadAdapter(getContext(), R.layout.vwspinner_item, autoUploadItemsModel);
        autoUploadSpinnerAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        autoUploadSpinner.setAdapter(autoUploadSpinnerAdapter);

        // Set the listeners

        autoUploadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                updateAutoUploadDescription();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Fills the label immediately from the spinner's current item, the first one, instead of
        // relying on a selection event.
        updateAutoUploadDescription();
    }

    private void initRoamingLoggingAndAnalyticsElements(View root) {
        settingsContainer = (LinearLayout) root.findViewById(R.id.settingsadvanced_layMainPanel);

        logSection = (LinearLayout) root.findViewById(R.id.settingsadvanced_laylog);
        logBtn = (CompoundButton) root.findViewById(R.id.settingsadvanced_tglloglevel);
        sendLogBtn = (Button) root.findViewById(R.id.settingsadvanced_btnsendlog);
        sendLogBtn.setOnClickListener(new SendLogListener());

        final String portalUrl = StringUtil.extractAddressFromUrl(customization.getPortalURL(),
                StringUtil.getProtocolFromUrl(customization.getPortalURL()));

        roamingSection = (LinearLayout) root.findViewById(R.id.settingsadvanced_layroaming);
        roamingTextView = (TextView) root.findViewById(R.id.settingsadvanced_lblroaming);
        roamingBtn = (CompoundButton) root.findViewById(R.id.settingsadvanced_btnroaming);
        // Looks up the same id as roamingTextView, so both refer to one label; the text is set
        // only if the layout provides that view.
        final TextView roamingText = (TextView) root.findViewById(R.id.settingsadvanced_lblroaming);
        
        if (roamingText != null) {
            roamingText.setText(StringUtil.replaceAll(localization.getLanguage("settings_lblroamingtext"),
                    "${PORTAL_URL}", portalUrl));
        }
        
        analyticsSection = (LinearLayout) root.findViewById(R.id.settingsadvanced_layanalytics);
        analyticsTextView = (TextView) root.findViewById(R.id.settingsadvanced_lblanalytics);
        analyticsBtn = (CompoundButton) root.findViewById(R.id.settingsadvanced_btnanalytics);
        
        analyticsTextView.setText(StringUtil.replaceAll(localization.getLanguage("settings_spianalytics_desc"),
            "${PORTAL_URL}", portalUrl) );

        // The bandwidth view is placed only when one exists at this point and the customization is
        // not PIM-only; otherwise the placeholder stays empty.
        boolean isPIMOnly = AppInitializer.i(getContext()).getCustomization().isPIMOnlyAvailable();
        if (bandwidthSaverView != null && !isPIMOnly) {
            FrameLayout bandwidth_ph = (FrameLayout) root.findViewById(R.id.settingsadvanced_bandwidth_placeholder);
            bandwidth_ph.addView(bandwidthSaverView);
        }
        
        View logLevelTitle = root.findViewById(R.id.settingsadvanced_lbllogleveltitle);
        logLevelTitle.setClickable(true);
        // Touches on the log-level title feed a counter that opens a debug screen.
        logLevelTitle.setOnTouchListener(new DebugToolEasterEgg());
    }

    public void enableSendLogCommand(boolean enabled) {
        // Does nothing once hideSendLogCommand has removed and nulled the button.
        if (sendLogBtn != null) {
            sendLogBtn.setEnabled(enabled);
        }
    }

    public void hideLogsSection() {
        // The section is only detached from the container, so its widgets still back the log,
        // roaming and analytics getters and setters.
        settingsContainer.removeView(logSection);
        logSection = null;
    }

    public void hideRoamingSection() {
        settingsContainer.removeView(roamingSection);
        roamingSection = null;
    }
    
    public void hideAnalyticsSettings() {
        settingsContainer.removeView(analyticsSection);
        analyticsSection = null;
        
    }
    public void hideSendLogCommand() {
        if (sendLogBtn != null) {
            // Removes the button from whatever parent holds it and nulls the field, so repeated
            // calls and later enableSendLogCommand calls do nothing.
            if (sendLogBtn.getParent() instanceof ViewGroup) {
                ((ViewGroup) sendLogBtn.getParent()).removeView(sendLogBtn);
            }
            sendLogBtn = null;
        }
    }

    private class AutoUploadAdapter extends ArrayAdapter<AutoUploadItem> {

        public AutoUploadAdapter(Context context, int textViewResourceId,
                List<AutoUploadItem> objects) {
            super(context, textViewResourceId, objects);
        }

    }

    /**
     * Spinner entry holding the label returned by toString, the description shown under the
     * spinner, and the boolean reported as the auto-upload mode.
     */
    private class AutoUploadItem {
        public final String spinnerItemValue;
        public final String description;
        public final boolean spinnerValue;

        public AutoUploadItem(String spinnerItemValue, String description, boolean spinnerValue) {
            this.spinnerItemValue = spinnerItemValue;
            this.description = description;
            this.spinnerValue = spinnerValue;
        }

        @Override
        public String toString() {
            return spinnerItemValue;
        }
    }

    private AutoUploadItem getCurrentAutoUplaodItem() {
        // Relies on the adapter holding only AutoUploadItem entries.
        return (AutoUploadItem) autoUploadSpinner.getSelectedItem();
    }

    private void updateAutoUploadDescription() {
        autoUploadTextView.setText(getCurrentAutoUplaodItem().description);
    }

    private class SendLogListener implements View.OnClickListener {

        public void onClick(View v) {
            // sendLog runs only when the display manager's check returns true; the localized
            // no-connection text is passed for it to use otherwise.
            if (displayManager.isConnectionAvailableOrDisplayMessage(
                    screenController.getSyncSettingsScreen(),
                    localization.getLanguage("no_connection_toast"))) {
                screenController.sendLog();
            }
        }
    }

    /**
     * this class listens to touch event happening on label which describes the logging settings.
     * After some clicks it shows debug screen. It's a debug tool so it doesn't need i18n
     */
    private class DebugToolEasterEgg implements View.OnTouchListener {

        /**
         * Finger lifts remaining before the debug screen opens; it counts down from 10 and resets
         * after firing.
         */
        private int clicks = 10;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    clicks--;
                    // For example, the tenth ACTION_UP takes clicks from 1 to 0, shows screen 26
                    // and restarts the count at 10.
                    if (clicks <= 0) {
                        displayManager.showScreen(26);
                        clicks = 10;
                    }
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's normal touch and click
            // handling still runs.
            return false;
        }

    }
}
