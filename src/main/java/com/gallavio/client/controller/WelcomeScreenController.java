package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.WelcomeScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives the welcome screen: sign up (through the signup web page, which hands back the new
 * credentials), or go to sign in.
 */
public class WelcomeScreenController {

    private static final int WELCOME_SCREEN_ID = 15;
    private static final int TERMS_SCREEN_ID = 25;
    /** The web view screen; its id is also the request code of the signup result. */
    private static final int WEB_VIEW_SCREEN_ID = 28;

    private final WelcomeScreen screen;
    private final Controller controller;

    public WelcomeScreenController(WelcomeScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
    }

    /**
     * Opens the signup page; when the terms must be accepted first, the terms screen comes
     * before it.
     */
    public void signupButtonSelected() {
        Customization customization = controller.getCustomization();
        Configuration configuration = controller.getConfiguration();
        // While the terms still need accepting, the terms screen opens with signup_on_accept set
        // instead of the signup page.
        if (customization.isTermsAndConditionsShownAtLogin() && !configuration.getTermsAndConditionsAccepted()) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("signup_on_accept", Boolean.TRUE);
            controller.getDisplayManager().showScreen(TERMS_SCREEN_ID, params);
            return;
        }
        // Without a connection the no_connection_toast message is shown and no page opens.
        if (!controller.getDisplayManager().isConnectionAvailableOrDisplayMessage(screen,
                controller.getLocalization().getLanguage("no_connection_toast"))) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("PARAM_URL", customization.getSignupUrl());
        // The callback is passed only when it is set and not empty.
        if (StringUtil.isNotNullNorEmpty(customization.getSignupCallback())) {
            params.put("PARAM_CALLBACK", customization.getSignupCallback());
        }
        params.put("PARAM_IGNORE_SSL", Boolean.valueOf(customization.isSslCertificateSkipped()));
        params.put("PARAM_TITLE", controller.getLocalization().getLanguage("welcome_signup_title"));
        // The page opens from this screen, so the signup result comes back to it under request
        // code 28, the web view's id.
        controller.getDisplayManager().showScreenFromParent(WEB_VIEW_SCREEN_ID, screen, params);
    }

    public void loginButtonSelected() {
        // Goes to whichever screen the app flow puts after the welcome screen.
        controller.getDisplayManager().showScreen(controller.getAppFlowNavigator().getNextScreenInFlow(WELCOME_SCREEN_ID));
    }

    /** The last session ended because the account was disabled: tell the user. */
    public void checkUserDisabled() {
        AutologoutWarningDisplayer.userDisabled(controller, screen);
    }

    /** Signs in with the credentials of a new account. */
    public void performAutoLogin(String username, String password) {
        Configuration configuration = controller.getConfiguration();
        // The credentials and auth type are saved before login starts.
        configuration.setAuthType(0);
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials(username, password));
        configuration.save();
        PlatformFactory.createAuthenticationController(screen, controller).login();
    }
}
