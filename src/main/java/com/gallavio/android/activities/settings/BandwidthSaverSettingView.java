/*
 * Presents the bandwidth saver choice as a two-item spinner, Wi-Fi only or Wi-Fi and mobile, plus
 * a large-item checkbox shown only for the second item. It converts between that pair and the
 * single BandwidthSaverController status stored in Configuration. The constructor builds the
 * widgets and localized texts. loadSettings must then be called to snapshot the stored status,
 * select the matching item and set the checkbox. getBandwidthSaverStatus folds spinner and
 * checkbox back into one status, which saveSettings writes and hasChanges compares with the
 * snapshot.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.util.ArrayList;
import java.util.List;

public class BandwidthSaverSettingView extends LinearLayout implements SettingsUIItem {

    private CheckBox bandwithSaverLargeFile;
    private TextView bandwithSaverDescription;
    private BandwidthAdapter adapter;
    private Spinner bandwidthSaverSpinner;
    /**
     * Status read by loadSettings; until that call it is 0, so hasChanges compares against 0.
     */
    private int originalBandwidthStatus;

    /**
     * configValue markers for the two spinner items, not configuration statuses;
     * getBandwidthSaverStatus translates them.
     */
    private final int SPINNERBOX_WIFI     = 0;
    private final int SPINNERBOX_WIFI_3G  = 1;

    private class BandwidthItem {
        public final String spinnerItemValue;
        public final String description;
        public final int configValue;

        public BandwidthItem(String value, String description, int modeValue) {
            spinnerItemValue = value;
            this.description = description;
            this.configValue = modeValue;
        }

        @Override
        public String toString() {
            return spinnerItemValue;
        }
    }

    public BandwidthSaverSettingView(Context context) {
        super(context);

        AppInitializer appInitializer = AppInitializer.i(getContext());

        final Localization loc = appInitializer.getLocalization();
        final Customization customization = appInitializer.getCustomization();

        final Configuration configuration = appInitializer.getConfiguration();

        LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View root = inflater.inflate(R.layout.vwsettingsbandwidthsaver, null);
        addView(root);
        // Found through this layout, which contains root after the addView above.
        bandwithSaverDescription = (TextView)findViewById(R.id.settings_lblbandwidthitemdescription);
        bandwithSaverLargeFile = (CheckBox) findViewById(R.id.settings_lblbandwidthlargeitem);
        bandwidthSaverSpinner = (Spinner) root.findViewById(R.id.settings_spibandwidthsaver);
        bandwidthSaverSpinner.setPrompt(loc.getLanguage("settings_spibandwidthprompt"));

        final String portalUrl = StringUtil.extractAddressFromUrl(customization.getPortalURL(),
                StringUtil.getProtocolFromUrl(customization.getPortalURL()));
        List<BandwidthItem> listItems = new ArrayList<BandwidthItem>();
        listItems.add(new BandwidthItem(loc.getLanguage("settings_spibandwidthwifionly"),
                                        StringUtil.replaceAll(loc.getLanguage("settings_spibandwidthwifionly_desc"),
                                                              "${PORTAL_URL}", portalUrl),
                                        SPINNERBOX_WIFI));
        listItems.add(new BandwidthItem(loc.getLanguage("settings_spibandwidthwifimobile"),
                                        StringUtil.replaceAll(loc.getLanguage("settings_spibandwidthwifimobile_desc"),
                                                              "${PORTAL_URL}", portalUrl),
                                        SPINNERBOX_WIFI_3G));
        String bandwithSaverLargeItemText = loc.getLanguage("settings_lblbandwidthlargeitem");
        // Threshold formatted with the localized MB and GB unit labels and substituted for ${N} in
        // the checkbox label.
        String maxVideoSizeFormatted = StringUtil.getFormattedSize(customization.getMaxAllowedFileSizeThresholdForBWS(),
                loc.getLanguage("accountsettings_unitsMB"), loc.getLanguage("accountsettings_unitsGB"));
        bandwithSaverLargeItemText = StringUtil.replaceAll(bandwithSaverLargeItemText, "${N}", maxVideoSizeFormatted);
        bandwithSaverLargeFile.setText(bandwithSaverLargeItemText);

        adapter = new BandwidthAdapter(context, R.layout.vwspinner_item, listItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bandwidthSaverSpinner.setAdapter(adapter);
        // Every selection refreshes the description and re-applies the checkbox from the
        // configuration captured by this constructor.
        bandwidthSaverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BandwidthItem item = (BandwidthItem) parent.getItemAtPosition(position);

                showItemDescription(item);
                showLargeItemCheckBox(item, configuration);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private class BandwidthAdapter extends ArrayAdapter<BandwidthItem> {

        public BandwidthAdapter(Context context, int textViewResourceId,
                List<BandwidthItem> objects) {
            super(context, textViewResourceId, objects);
        }

    }

    public boolean hasChanges() {
        return (originalBandwidthStatus != getBandwidthSaverStatus());
    }

    public void loadSettings(Configuration configuration, boolean firstStart) {
        originalBandwidthStatus = configuration.getBandwidthSaverStatus();
        // The item is selected first so that the position read below is the one matching the
        // stored status.
        setBandwidthSaverValue(originalBandwidthStatus);
        setBandwidthSaverLargeItem(originalBandwidthStatus);

        // Description and checkbox are updated directly here instead of waiting for the selection
        // listener.
        BandwidthItem item = adapter.getItem(bandwidthSaverSpinner.getSelectedItemPosition());
        showItemDescription(item );
        showLargeItemCheckBox(item , configuration);
    }

    public void saveSettings(Configuration configuration) {
        int bandwidthSaverStatus = getBandwidthSaverStatus();
        // Only the derived status is written; the checkbox has no separate setting.
        configuration.setBandwidthSaverStatus(bandwidthSaverStatus);
    }

    public int getBandwidthSaverStatus() {
        BandwidthItem selectedMode = (BandwidthItem) bandwidthSaverSpinner.getSelectedItem();
        int spinnerValue = selectedMode.configValue;
        boolean largeItemDisabled = bandwithSaverLargeFile.isChecked();

        // Wi-Fi only ignores the checkbox. Wi-Fi and mobile gives ASK_FOR_LARGE when checked; when
        // unchecked it falls through to the default and returns ALWAYS.
        switch (spinnerValue) {
        case SPINNERBOX_WIFI:
            return BandwidthSaverController.STATUS_WIFI_ONLY;
        case SPINNERBOX_WIFI_3G:
            if (largeItemDisabled) {
                return BandwidthSaverController.STATUS_ASK_FOR_LARGE;
            }
        default:
            return BandwidthSaverController.STATUS_ALWAYS;
        }
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        return bandwithSaverLargeFile.isChecked();
    }

    /**
     * Every status other than Wi-Fi only selects the Wi-Fi and mobile item.
     */
    private void setBandwidthSaverValue(int bandwidthStatus) {
        int originalSpinnerValue = SPINNERBOX_WIFI_3G;
        if (bandwidthStatus == BandwidthSaverController.STATUS_WIFI_ONLY) {
            originalSpinnerValue = SPINNERBOX_WIFI;
        }
        // Searches by configValue instead of assuming an index order.
        for (int i = 0; i < adapter.getCount(); i++) {
            BandwidthItem item = adapter.getItem(i);
            if (item.configValue == originalSpinnerValue) {
                bandwidthSaverSpinner.setSelection(i);
                break;
            }
        }
    }

    private void setBandwidthSaverLargeItem(int bandwidthStatus) {
        // Checked only for ASK_FOR_LARGE; WIFI_ONLY and ALWAYS both clear it.
        boolean largeItemCheckBoxStatus = (bandwidthStatus == BandwidthSaverController.STATUS_ASK_FOR_LARGE);
        bandwithSaverLargeFile.setChecked(largeItemCheckBoxStatus);
    }

    private void showItemDescription( BandwidthItem item ) {
        // Visibility follows the passed item's description, but the text comes from the spinner's
        // current position. The two match when item is the selected one, as in both callers.
        if (StringUtil.isNotNullNorEmpty(item.description)) {
            bandwithSaverDescription.setVisibility(View.VISIBLE);
            BandwidthItem selectedItem = adapter.getItem(bandwidthSaverSpinner.getSelectedItemPosition());
            bandwithSaverDescription.setText(selectedItem.description);
        } else {
            bandwithSaverDescription.setVisibility(View.GONE);
        }
    }

    private void showLargeItemCheckBox( BandwidthItem item, Configuration configuration ) {
        // The checkbox appears only for Wi-Fi and mobile.
        boolean showCheckbox =  ( item.configValue == SPINNERBOX_WIFI_3G );
        bandwithSaverLargeFile.setVisibility(showCheckbox? View.VISIBLE:View.GONE);

        if (showCheckbox) {
            // Reloads the stored state each time the checkbox is shown. A check made and then
            // hidden by switching to Wi-Fi only is replaced by the configuration's value when
            // Wi-Fi and mobile is picked again.
            setBandwidthSaverLargeItem(configuration.getBandwidthSaverStatus());
        }
    }
}
