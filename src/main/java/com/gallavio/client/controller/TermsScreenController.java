package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.TermsOfServiceScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

/**
 * Drives the terms and conditions screen: the user accepts (stored on the server and read back)
 * or leaves the app.
 */
public class TermsScreenController implements ScreenController {

    private static final String TAG_LOG = TermsScreenController.class.getSimpleName();

    private static final int TERMS_SCREEN_ID = 25;
    private static final int WELCOME_SCREEN_ID = 15;

    private final Controller controller;
    private final Configuration configuration;
    private final DisplayManager displayManager;
    private TermsOfServiceScreen screen;
    private String title;
    /**
     * Set on pause when there is no network, so that onResume reloads the terms once the network
     * is back.
     */
    private boolean pausedOffline;

    public TermsScreenController(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
    }

    public void initScreen(TermsOfServiceScreen screen, String title) {
        this.screen = screen;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Reloads the terms when the screen comes back online after being left offline. */
    public void onResume(Screen previousScreen) {
        if (pausedOffline && PlatformFactory.createNetworkStatus().isConnected()) {
            screen.reloadWebview();
        }
        // Cleared on every resume: only the resume right after an offline pause reloads.
        pausedOffline = false;
    }

    public void onPause() {
        pausedOffline = !PlatformFactory.createNetworkStatus().isConnected();
    }

    public void onDestroy() {
        screen = null;
    }

    /** The user refused the terms: the app closes. */
    public void exitApp() {
        MainScreenController mainScreenController = controller.getMainScreenController();
        if (mainScreenController != null && mainScreenController.getMainScreen() != null) {
            // The main screen, when one exists, is hidden as well as this one.
            displayManager.hideScreen(mainScreenController.getMainScreen());
        }
        displayManager.hideScreen(screen);
    }

    /**
     * During signup the user has no account yet: the acceptance is kept on the device until the
     * new user's sign-in stores it on the server, and the user goes back to sign up. Otherwise the
     * acceptance is stored on the server.
     */
    public void onAcceptButtonClicked(boolean showSignupOnAccept) {
        if (showSignupOnAccept) {
            // The thread is skipped while credentials are pending. The acceptance is saved locally
            // as pending either way, and a later read sends it to the server.
            new TermsAndConditionsHandler(controller).saveAcceptanceStatus(true);
            displayManager.hideScreen(screen);
            displayManager.showScreen(WELCOME_SCREEN_ID);
        } else if (displayManager.isConnectionAvailableOrDisplayMessage(screen,
                controller.getLocalization().getLanguage("no_connection_toast"))) {
            screen.updateTermsOfUse();
        }
    }

    /** Reads the acceptance back from the server (blocking). */
    public void verifyAcceptance() {
        // Runs on the calling thread, so the configuration holds the result when this returns.
        // Errors are logged, not thrown.
        new TermsAndConditionsHandler(controller).checkAcceptanceStatus(false);
    }

    /** Goes on in the app flow once the terms are accepted; tells the user otherwise. */
    public void nextScreen() {
        // Reads the configuration, which verifyAcceptance fills from the server.
        if (!configuration.getTermsAndConditionsAccepted()) {
            displayManager.showMessage(screen, controller.getLocalization().getLanguage("terms_accept_failed"));
            return;
        }
        int next = controller.getAppFlowNavigator().getNextScreenInFlow(TERMS_SCREEN_ID);
        try {
            // The next screen is shown before this one is hidden. If showing fails, this screen
            // stays.
            displayManager.showScreen(next);
            displayManager.hideScreen(screen);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show the next screen", e);
        }
    }
}
