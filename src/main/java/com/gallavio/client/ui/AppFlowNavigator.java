package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Log;

/**
 * Picks the screen that follows the splash, the sign-in and the other first-run screens.
 */
public class AppFlowNavigator {

    private static final String TAG_LOG = AppFlowNavigator.class.getSimpleName();

    /**
     * Compared with Screen.getScreenId(), so each value must equal the id its screen reports.
     */
    public static final int SPLASH_SCREEN_ID = 0;
    public static final int LOGIN_SCREEN_ID = 1;
    public static final int MAIN_SCREEN_ID = 2;
    public static final int INTRO_SCREEN_ID = 14;
    public static final int WELCOME_SCREEN_ID = 15;
    public static final int OAUTH2_SCREEN_ID = 23;
    public static final int TERMS_SCREEN_ID = 25;

    /** Configuration.getAuthType() value of an OAuth2 sign-in. */
    public static final int AUTH_TYPE_OAUTH2 = 1;

    private final Configuration configuration;
    private final Customization customization;

    public AppFlowNavigator(Configuration configuration, Customization customization) {
        this.configuration = configuration;
        this.customization = customization;
    }

    public int getNextScreenInFlow(Screen current) {
        // A null screen counts as the splash, so the flow is worked out from the start.
        return getNextScreenInFlow(current != null ? current.getScreenId() : SPLASH_SCREEN_ID);
    }

    /**
     * The intro comes first until it was shown once; then, while the credentials are not checked,
     * the OAuth2 screen (auth type 1), the welcome screen (mobile signup on, no forced logout
     * warning) or the login screen; then the terms while they must be accepted; then the main screen.
     */
    public int getNextScreenInFlow(int currentScreenId) {
        int next;
        // The current intro is excluded so that leaving it moves on even before the shown flag is
        // saved.
        if (!configuration.isIntroAlreadyShown() && currentScreenId != INTRO_SCREEN_ID) {
            next = INTRO_SCREEN_ID;
        } else if (configuration.getCredentialsCheckPending()) {
            if (configuration.getAuthType() == AUTH_TYPE_OAUTH2) {
                next = OAUTH2_SCREEN_ID;
            } else if (currentScreenId != WELCOME_SCREEN_ID && currentScreenId != LOGIN_SCREEN_ID
                    && customization.getMobileSignupEnabled() && !configuration.getForceLogoutWarning()) {
                next = WELCOME_SCREEN_ID;
            } else {
                next = LOGIN_SCREEN_ID;
            }
        } else if (customization.isTermsAndConditionsShownAtLogin()
                && !configuration.getTermsAndConditionsAccepted()
                && currentScreenId != TERMS_SCREEN_ID) {
            next = TERMS_SCREEN_ID;
        } else {
            next = MAIN_SCREEN_ID;
        }
        // Checked first so that the message is only built when debug logging is on.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Next screen after " + currentScreenId + " is " + next);
        }
        return next;
    }
}
