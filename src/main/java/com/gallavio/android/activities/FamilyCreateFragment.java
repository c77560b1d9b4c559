/*
 * Shows the family creation screen. A button, when the network is connected, opens one of two
 * screens depending on whether the user's first and last names are stored, then reports a creation
 * event to the monitor. A checkbox mirrors a configuration flag and saves every change.
 * Localization and configuration are taken from the controller singleton when the view is created
 * and are shared by the later handlers.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

/**
 * This class is a Fragment that shows the Family Create screen
 */
public class FamilyCreateFragment extends BasicFragment {
    private static final String TAG_LOG = FamilyInviteFragment.class.getSimpleName();
    Button createButton;
    CheckBox familyAlertCheckBox;
    Localization localization;
    Configuration configuration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.frafamilycreate, container, false);
        // These fields must be set before initAlertCheckbox runs, because it reads and writes
        // configuration.
        localization  = Controller.getInstance().getLocalization();
        configuration = Controller.getInstance().getConfiguration();

        createButton = (Button) mainView.findViewById(R.id.frafamilycreate_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onCreateButtonClick();
            }
        });

        familyAlertCheckBox = (CheckBox) mainView.findViewById(R.id.frafamilycreate_sidemenu_alert_checkbox);
        initAlertCheckbox();

        return mainView;
    }

    private void initAlertCheckbox() {
        // The checked state is set before the listener is attached, so this initial value does not
        // trigger a save.
        familyAlertCheckBox.setChecked(configuration.isFamilyCreateSidemenuAlertCheckBoxStatusEnabled());

        familyAlertCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written and saved at once, so the choice persists even if the
                // screen is left right away.
                configuration.setFamilyCreateSidemenuAlertCheckBoxStatusEnabled(isChecked);
                configuration.save();
            }
        });
    }

    private boolean isNetworkConnected() {
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        return networkStatus.isConnected();
    }

    private void showInviteMembers() {
        Controller.getInstance().getDisplayManager().showScreen(35);
    }

    private void onCreateButtonClick() {
        if(isNetworkConnected()) {
            // The introduce screen is shown only when both names are null or empty. If either one
            // is present, for example first name "Ana" with an empty last name, invite members is
            // shown instead.
            boolean introduce = StringUtil.isNullOrEmpty(Controller.getInstance().getConfiguration().getFirstName()) &&
                    StringUtil.isNullOrEmpty(Controller.getInstance().getConfiguration().getLastName());

            if(introduce) {
                showIntroduce();
            } else {
                showInviteMembers();
            }
            // The event is reported whichever screen opens, but only when connected. When offline,
            // only the toast is shown.
            reportCreationToMonitor();
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void reportCreationToMonitor() {
        MonitorReporter.reportEvent(getContainerActivity(), localization.getLanguage("monitor_tag_family_hub"), createBundleWithActionName("monitor_tag_family_create"));
    }

    /**
     * Both the bundle key and its value are localized strings: the localized action tag maps to
     * the localized action name.
     */
    private Bundle createBundleWithActionName(String actionTagName) {
        Bundle bundle = new Bundle();
        bundle.putString(localization.getLanguage("monitor_tag_action"), localization.getLanguage(actionTagName));
        return bundle;
    }

    private void showIntroduce() {
        Controller.getInstance().getDisplayManager().showScreen(36);
    }
}
