package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;

/**
 * Ends the session when the server refuses the user and tells the user why.
 */
public class AutologoutWarningDisplayer {

    private AutologoutWarningDisplayer() {
    }

    /**
     * The credentials were changed elsewhere: the session must sign in again, and the sign-in
     * screen warns about the forced logout.
     */
    public static void invalidCredentials(Controller controller) {
        Configuration configuration = controller.getConfiguration();
        // The flags are saved at once; no dialog is shown here, unlike in userDisabled.
        configuration.setCredentialsCheckPending(true);
        configuration.setForceLogoutWarning(true);
        configuration.save();
    }

    /** The account was disabled: the session ends and the user is told, once. */
    public static void userDisabled(Controller controller, Screen screen) {
        final Configuration configuration = controller.getConfiguration();
        configuration.setCredentialsCheckPending(true);
        // The session ends before the dialog opens, whether or not the user confirms.
        configuration.setOauth2ForcedToLogout(true);
        configuration.save();
        Localization localization = controller.getLocalization();
        controller.getDisplayManager().showOkDialog(screen, localization.getLanguage("message_user_disabled"),
                localization.getLanguage("dialog_ok"), new Runnable() {
                    public void run() {
                        // This flag is cleared only when the user presses OK.
                        configuration.setUserDisabledDialog(false);
                        configuration.save();
                    }
                }, false);
    }
}
