/*
 * Leaves the intro screen for good. On exit it records in the saved configuration that the intro
 * was shown, then asks the app flow navigator which screen follows the intro and shows that
 * screen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.IntroScreen;
import com.gallavio.util.Log;

/** Drives the intro screen: once left, it is not shown again. */
public class IntroScreenController {

    private static final String TAG_LOG = IntroScreenController.class.getSimpleName();

    /**
     * Identifies the intro screen to the flow navigator, which uses it to find the next screen.
     */
    private static final int INTRO_SCREEN_ID = 14;

    private final Controller controller;
    private IntroScreen screen;

    public IntroScreenController(Controller controller) {
        this.controller = controller;
    }

    public void initScreen(IntroScreen screen) {
        this.screen = screen;
    }

    public void exit() {
        Configuration configuration = controller.getConfiguration();
        // The flag is saved before any navigation, so the intro is skipped next time even if
        // showing the next screen fails below.
        configuration.setIntroAlreadyShown(true);
        configuration.save();
        int next = controller.getAppFlowNavigator().getNextScreenInFlow(INTRO_SCREEN_ID);
        try {
            // The next screen is shown before this one is hidden, so there is always a screen on
            // display. A failure in either call is only logged.
            controller.getDisplayManager().showScreen(next);
            controller.getDisplayManager().hideScreen(screen);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show the next screen", e);
        }
    }
}
