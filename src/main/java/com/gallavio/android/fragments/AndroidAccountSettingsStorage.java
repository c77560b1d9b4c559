/*
 * Shows the account's storage usage: a pie chart of used against free space, used and trash
 * labels, and either a subscription button or an external upgrade button. onCreate retains the
 * instance and reads localization, configuration and customization. onCreateView builds the
 * storage controller, wires the buttons and renders the quota at once via endLoadingQuota.
 * endLoadingQuota fills the chart slices and then calls setQuota, which posts the label changes to
 * the UI thread. startLoadingQuota swaps the labels for a progress view until the next
 * endLoadingQuota or setQuota call.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.chart.PieGraph;
import com.gallavio.android.chart.PieSlice;
import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountSettingsStorageController;
import com.gallavio.client.controller.AccountStorageController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

public class AndroidAccountSettingsStorage extends BasicFragment {

    private LinearLayout trashLayout;
    private TextView trashStorage;
    private TextView usedStorage;
    private TextView usedStorageAmount;
    private PieGraph pieGraph;
    private View loadingQuotaView;

    private Customization customization;
    private Localization localization;
    private Configuration configuration;

    private AccountSettingsStorageController accountSettingsStorageController;
    AppInitializer appInitializer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment keeps its fields across configuration changes and onCreate is not
        // repeated, while onCreateView rebuilds the views each time.
        setRetainInstance(true);

        appInitializer = AppInitializer.i(getActivity());
        localization = appInitializer.getLocalization();
        configuration = appInitializer.getConfiguration();
        customization = appInitializer.getCustomization();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Screen screen = (Screen) getActivity();
        // Rebuilt on every view creation with the current host activity as its Screen, so the host
        // must implement Screen.
        accountSettingsStorageController = new AccountSettingsStorageController(appInitializer.getController(), screen);

        View view = inflater.inflate(R.layout.actaccountsettings_storage, container, false);

        trashLayout = (LinearLayout) view.findViewById(R.id.accountsettings_layouttrashstorage);
        trashStorage = (TextView) view.findViewById(R.id.accountsettings_lbltrashstorage);
        usedStorage = (TextView) view.findViewById(R.id.accountsettings_lblusedspace);
        usedStorageAmount = (TextView) view.findViewById(R.id.accountsettings_lblusedspace_amount);
        pieGraph = (PieGraph) view.findViewById(R.id.piegraph);
        loadingQuotaView = view.findViewById(R.id.accountsettings_loadingquotaprogress);

        final Button subscriptionButton = (Button)view.findViewById(R.id.accountsettings_btnsubscription);
        final Button upgradeLinkButton = (Button)view.findViewById(R.id.accountsettings_btnupgradeurl);

        boolean subscriptionsEnabled = configuration.getSubscriptionsEnabled();
        boolean isSubscriptionsButtonEnabled = customization.isSubscriptionButtonAvailable();
        boolean isUpgradeLink = customization.isExternalUpgradeLinkUrl();
        boolean isUpgradeLinkButtonForcedToShown = customization.externalUpgradeLinkButtonForcedToShown();

        // Shown only when the button is available, subscriptions are enabled and no external
        // upgrade link is set. An upgrade link always hides it.
        subscriptionButton.setVisibility(isSubscriptionsButtonEnabled && subscriptionsEnabled && !isUpgradeLink ? View.VISIBLE : View.GONE);
        subscriptionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((AndroidAccountSettingsScreen)getActivity()).chooseSubscription();
            }
        });

        // Requires an upgrade link plus either enabled subscriptions or forced display. For
        // example, subscriptions off and forced on with a link shows it. Because the two
        // conditions disagree on the link, at most one of the two buttons is visible.
        upgradeLinkButton.setVisibility((isUpgradeLinkButtonForcedToShown || subscriptionsEnabled) && isUpgradeLink ? View.VISIBLE : View.GONE);

        // Replaces the "${APP_NAME}" placeholder in the layout's button text with the localized
        // app name.
        upgradeLinkButton.setText(StringUtil.replaceAll(upgradeLinkButton.getText().toString(), "${APP_NAME}", localization.getLanguage("app_name")));
        upgradeLinkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without SSO integration, the configured URL opens through an ACTION_VIEW intent.
                // With it, the controller fetches the link instead.
                if(!customization.externalUpgradeLinkWithSSOIntegration()) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(customization.getExternalUpgradeLinkUrl()));
                    startActivity(i);
                } else {
                    accountSettingsStorageController.getUpgradeLink();
                }
            }
        });

        trashLayout = (LinearLayout) view.findViewById(R.id.accountsettings_layouttrashstorage);
        // The trash row sits at the bottom when the subscription button is hidden and at the top
        // when it is shown.
        if(subscriptionButton.getVisibility() == View.GONE) {
            trashLayout.setGravity(Gravity.BOTTOM);
        } else {
            trashLayout.setGravity(Gravity.TOP);
        }

        AccountQuotaHandler accountQuotaHandler = new AccountQuotaHandler(configuration);
        // Uses the handler's no-connection path, so the first render needs no network request.
        AccountQuota accountQuota = accountQuotaHandler.getAccountQuotaWithoutConnection();

        endLoadingQuota(accountQuota);

        return view;
    }

    public void setQuota(final String usedAmount, final String quota, final String trashSpace, final String usedSpace, final boolean isUnlimited) {
        Activity activity = getActivity();
        // Returns quietly when the fragment is detached, since there is no activity to post to.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {

                        // Falls back to the Controller singleton when this fragment's localization
                        // field was never set.
                        if(localization == null) {
                            localization = Controller.getInstance().getLocalization();
                        }

                        // A null or empty quota changes nothing, so a visible loading view stays
                        // visible.
                        if (StringUtil.isNotNullNorEmpty(quota)) {
                            if (loadingQuotaView != null) {
                                loadingQuotaView.setVisibility(View.GONE);
                            }
                            if (usedStorageAmount != null) {
                                usedStorageAmount.setVisibility(View.VISIBLE);
                                usedStorageAmount.setText(usedAmount);
                            }
                            // A quota equal, ignoring case, to the localized "unavailable" text is
                            // shown in the used label, and the trash label is hidden but keeps its
                            // space.
                            if (quota.equalsIgnoreCase(localization.getLanguage("accountsettings_lblQuotaUnavailable"))) {
                                if (trashStorage != null) {
                                    trashStorage.setVisibility(View.INVISIBLE);
                                }
                                if (usedStorage != null) {
                                    usedStorage.setVisibility(View.VISIBLE);
                                    usedStorage.setText(quota);
                                }
                            } else {
                                if (usedStorage != null) {
                                    usedStorage.setVisibility(View.VISIBLE);
                                    usedStorage.setText(usedSpace);
                                }
                                if (trashStorage != null) {
                                    trashStorage.setVisibility(View.VISIBLE);
                                    trashStorage.setText(trashSpace);
                                }

                                if (pieGraph != null) {
                                    // An unlimited quota hides the chart. Otherwise invalidate
                                    // redraws the slices set by endLoadingQuota.
                                    if (isUnlimited) {
                                        pieGraph.setVisibility(View.INVISIBLE);
                                    } else {
                                        pieGraph.invalidate();
                                    }
                                }

                            }
                        }
                    }
                }
                );
    }

    /**
     * Changes visibility directly without runOnUiThread, so it must be called on the UI thread
     * after onCreateView.
     */
    public void disableQuota() {
        usedStorage.setVisibility(View.GONE);
        usedStorageAmount.setVisibility(View.GONE);
        trashStorage.setVisibility(View.GONE);
        loadingQuotaView.setVisibility(View.GONE);
    }

    public void startLoadingQuota() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        loadingQuotaView.setVisibility(View.VISIBLE);
                        usedStorageAmount.setVisibility(View.GONE);
                        usedStorage.setVisibility(View.GONE);
                        // INVISIBLE keeps the trash row's space, while the other labels are GONE
                        // and collapse.
                        trashStorage.setVisibility(View.INVISIBLE);
                    }
                }
                );
    }

    public void endLoadingQuota(AccountQuota accountQuota) {

        AccountStorageController accountController = new AccountStorageController(accountQuota, configuration, localization);

        // The chart is only rebuilt when storage data exists and the quota is limited. The labels
        // are updated in every case.
        if (accountController.isStorageAvailable() && !accountController.isQuotaUnlimited() && pieGraph != null) {

            // The used value is converted to the common size unit first so it can be compared with
            // the free value as plain numbers.
            float used = Float.parseFloat(StringUtil.getTheSameUnitsSizeValue(accountController.getUsedValue()));

            // Clears earlier slices so repeated calls redraw the chart instead of adding to it.
            pieGraph.removeSlices();

            PieSlice slice1 = new PieSlice();
            // getResources needs the fragment attached, so a detached fragment adds no slices and
            // leaves the chart empty.
            if(isAdded()) {
                slice1.setColor(getResources().getColor(R.color.fg_chart_color));
                slice1.setValue(used);
                pieGraph.addSlice(slice1);

                float free = Float.parseFloat(StringUtil.getTheSameUnitsSizeValue(accountController.getFreeQuota()));
                // A free value of zero or less adds no slice, e.g. a full account draws only the
                // used slice.
                if(free > 0) {
                    PieSlice slice2 = new PieSlice();
                    slice2.setColor(getResources().getColor(R.color.bg_chart_color));
                    slice2.setValue(free);
                    pieGraph.addSlice(slice2);
                }
            }
        }

        // Labels always go through setQuota, which posts them to the UI thread.
        setQuota(accountController.getUsedAmountLabel(), accountController.getQuotaLabel(), accountController.getTrashLabel(), accountController.getUsedLabel(), accountController.isQuotaUnlimited());

    }


}
