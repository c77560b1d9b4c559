/*
 * Keeps a permanent connectivity bar in step with the device's network state: one bar when data
 * roaming is on, with the message depending on whether the roaming saver blocks connections,
 * another when there is no connection, and none otherwise. Connectivity change messages, and
 * configuration change messages of the roaming server type, trigger refresh. Refresh reads the
 * current network status, classifies it into a ConnectivityCondition and compares that with the
 * condition from the previous refresh, so a change first removes the old bar. Show and hide work
 * on the whole connectivity warning category through the display manager.
 */
package com.gallavio.android.controller;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.telus.cloudapp.R;

public class ConnectivityBarController extends NotificationBarController {
    private static final String TAG_LOG = ConnectivityBarController.class.getSimpleName();

    // special value which means "dont show this in the status bar"
    private static final String DONT_SHOW = null;

    // remember last state so that existing bars are hidden when the state changes
    private ConnectivityCondition lastConnectivityCondition = ConnectivityCondition.UNDEFINED;

    public ConnectivityBarController(AndroidMainScreenController mainScreenController) {
        super(mainScreenController);

        Log.trace(TAG_LOG, "initialized roaming bar controller, registering on bus");

        // Both message types arrive through the single receiveMessage below, and the constructor's
        // refresh draws the initial state before any message comes.
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
        Bus.getInstance().registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);

        refresh();
    }

    /**
     * Receives the connectivity change and configuration change messages.
     */
    @Override
    public void receiveMessage(BusMessage message) {
        // Starts false so messages of an unexpected class only log an error and never redraw.
        boolean refreshRequired = false;

        if (mainScreen == null) {
            Log.debug(TAG_LOG, "Message received but main screen is null, carrying on anyway");
        }

        if (message instanceof ConnectivityChangeMessage) {
            refreshRequired = processConnectivityChangeMessage((ConnectivityChangeMessage) message);

        } else if (message instanceof Configuration.ConfigurationChangeMessage) {
            refreshRequired = processConfigurationChangeMessage((Configuration.ConfigurationChangeMessage) message);

        } else if (Log.isLoggable(Log.ERROR)) {
            Log.error(TAG_LOG, "Message received belongs to the wrong class: "
                    + message.getClass().getSimpleName());
        }

        // cause a redraw only when the message is relevant
        if (refreshRequired) {
            refresh();
        }
    }

    /**
     * Every connectivity change counts as relevant, so each one leads to a refresh.
     */
    private boolean processConnectivityChangeMessage(ConnectivityChangeMessage message) {
        Log.debug(TAG_LOG, "Message received, it is a ConnectivityChangeMessage, we can use it to update status");
        return true;
    }

    /**
     * Returns true only for type 5, so for example a type 3 change returns false and the bar is
     * left alone.
     */
    private boolean processConfigurationChangeMessage(Configuration.ConfigurationChangeMessage message) {
        boolean refreshRequired;

        // type 5: roaming server status change
        if (message.getType() == 5) {
            Log.debug(TAG_LOG, "Message received, it is a ConfigurationChangeMessage due to a change in roaming server status, we can use it to update status");
            refreshRequired = true;
        } else {
            Log.debug(TAG_LOG, "Message received, it is a ConfigurationChangeMessage but unrelated to roaming server status, ignoring it");
            refreshRequired = false;
        }

        return refreshRequired;
    }

    @Override
    public void refresh() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refresh");
        }

        // for each connectivity status, default to ugly values, making it easier to catch cases we
        // forgot to process
        String text = DONT_SHOW;
        int bgcolor = -1;
        int fgcolor = -1;
        Box image = CroutonContent.NO_IMAGE;
        Runnable onClick = CroutonContent.NO_SPECIAL_ACTION;

        // A fresh status object is created on each refresh, so the checks below see the current
        // network state.
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        ConnectivityCondition connectivityCondition;
        boolean hide = false;

        // NOTE: the order of these tests is important, tests go from most specific to least specific
        if (networkStatus.isDataConnectionOverNetworkRoaming()) {
            // Roaming with data roaming on is split further on the roaming saver state from the
            // configuration.
            if (networkStatus.isDataRoamingEnable()) {
                if (isRoamingSaverTrafficLightRed()) {
                    // BLOCKED

                    connectivityCondition = ConnectivityCondition.ROAMING_BLOCKED;

                    // Every branch that sets visible text also sets both colors, so the -1
                    // defaults are never passed to show.
                    text = localization.getLanguage("roaming_bar_roaming_connections_blocked");
                    bgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_background_block_connections);
                    fgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_block_connections);
                    image = new Box(R.drawable.notification_warning);
                    onClick = openRoamingSettings;

                } else {
                    // ALLOWED

                    connectivityCondition = ConnectivityCondition.ROAMING_ALLOWED;

                    text = localization.getLanguage("roaming_bar_roaming_connections_allowed");
                    bgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_background_allow_connections);
                    fgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_allow_connections);
                    image = new Box(R.drawable.notification_warning_inverse);
                    onClick = openRoamingSettings;
                }
            } else {
                // DON'T SHOW (data roaming connection, but data roaming is not enabled)

                connectivityCondition = ConnectivityCondition.CONNECTION_OK;

                // Roaming with data roaming off is classed the same as a normal connection, so
                // moving here from a roaming state counts as a change and clears the old bar.
                text = DONT_SHOW;
                hide = true;
            }
        } else {
            // Disconnection is only checked when not roaming, since the roaming test comes first.
            if (networkStatus.isDisconnected()) {
                // NO CONNECTION (no connection such as WiFi, mobile data/3G/4G, etc.)
                connectivityCondition = ConnectivityCondition.NO_CONNECTION;

                text = localization.getLanguage("roaming_bar_no_connection");
                bgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_background_no_connection);
                fgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_no_connection);
                image = CroutonContent.NO_IMAGE;
                onClick = CroutonContent.NO_SPECIAL_ACTION;

            } else {
                // DON'T SHOW (connected and not over network roaming)

                connectivityCondition = ConnectivityCondition.CONNECTION_OK;

                text = DONT_SHOW;
                hide = true;
            }
        }

        // The initial UNDEFINED value is never produced by the branches above, so the first
        // refresh always hides. Moving from ROAMING_ALLOWED to ROAMING_BLOCKED hides the allowed
        // bar and then shows the blocked one; an unchanged ROAMING_ALLOWED leaves hide false and
        // calls show again without hiding first.
        if (connectivityCondition != this.lastConnectivityCondition) {
            // remember the last condition so existing bars are hidden when it changes
            this.lastConnectivityCondition = connectivityCondition;
            hide = true;
        }

        if (hide) {
            this.hide();
        }

        // DONT_SHOW is null, so this is a plain null check on the chosen text.
        if (text != DONT_SHOW) {
            this.show(text, bgcolor, fgcolor, image, onClick);
        }
    }

    /**
     * Builds a permanent bar in the connectivity warning category from the values refresh picked,
     * looking up the display manager on each call.
     */
    protected void show(String text, int bgcolor, int fgcolor, Box image, Runnable onClick) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "show " + text);
        }
        DisplayManager displayManager = mainScreenController.getController().getDisplayManager();

        CroutonContent content = new CroutonContent(text, CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
        content.setBackgroundColor(bgcolor);
        content.setForegroundColor(fgcolor);
        content.setImage(image);
        content.setOnClick(onClick);
        content.setPermanent(true);

        displayManager.showCrouton(content);
    }

    /**
     * Removes every bar in the connectivity warning category, so it also clears bars left by an
     * earlier state.
     */
    private void hide() {
        Log.trace(TAG_LOG, "hide");

        DisplayManager displayManager = mainScreenController.getController().getDisplayManager();

        displayManager.hideAllCroutons(CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
    }

    /**
     * Click action for both roaming bars; it opens the roaming section of the advanced settings
     * and does nothing when the controller is null.
     */
    private final Runnable openRoamingSettings = new Runnable() {
        @Override
        public void run() {
            if (mainScreenController != null) {
                mainScreenController.showSpecificSettingLayout(R.id.settingsadvanced_layroaming);
            }
        }
    };

    // roaming saver status 2 means the traffic light is red
    private boolean isRoamingSaverTrafficLightRed() {
        // The status is read from the application configuration at each call rather than cached.
        return AppInitializer.i(mainScreen.getApplicationContext()).getConfiguration().getRoamingSaverStatus() == 2;
    }

    /**
     * Refresh only ever assigns the first four values; UNDEFINED serves only as the starting value
     * of lastConnectivityCondition.
     */
    private enum ConnectivityCondition {
        ROAMING_ALLOWED,
        ROAMING_BLOCKED,
        NO_CONNECTION,
        CONNECTION_OK,
        UNDEFINED
    }

}
