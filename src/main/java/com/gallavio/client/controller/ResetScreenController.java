/*
 * Runs a confirm-then-reset flow for one source. reset checks the chosen direction and the
 * connection, then asks a yes/no question through the DisplayManager. Only the Runnable given to
 * that question hands the source to the RefreshTrigger and closes the screen. Each early exit
 * leaves the screen open.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * Resets the data of one source after the user confirms: the server's copy replaces the
 * device's (direction 0) or the device's copy replaces the server's (direction 1).
 */
public class ResetScreenController {

    public static final int DIRECTION_NONE = -1;
    public static final int DIRECTION_SERVER_TO_DEVICE = 0;
    public static final int DIRECTION_DEVICE_TO_SERVER = 1;

    private final Controller controller;
    private final SourcePlugin sourcePlugin;
    private final Screen screen;

    public ResetScreenController(Controller controller, SourcePlugin sourcePlugin, Screen screen) {
        this.controller = controller;
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
    }

    public void reset(final int direction) {
        final Localization localization = controller.getLocalization();
        final DisplayManager displayManager = controller.getDisplayManager();
        if (direction == DIRECTION_NONE) {
            displayManager.showMessage(screen, localization.getLanguage("reset_choose_direction"));
            return;
        }
        // Stops here when the display manager reports no connection, so the question is never
        // asked.
        if (!displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
            return;
        }
        // Any direction other than 0 gets the device-to-server wording, including 1.
        String key = direction == DIRECTION_SERVER_TO_DEVICE ? "reset_server_to_device_question" : "reset_device_to_server_question";
        // The Runnable runs later, once the user answers, so direction and the collaborators it
        // uses are captured as finals.
        displayManager.askYesNoQuestion(screen, localization.getLanguageWithSource(key, sourcePlugin.getTag()), new Runnable() {
            public void run() {
                Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
                plugins.add(sourcePlugin);
                // The reset takes a list, here holding only this source, and gets the direction
                // unchanged.
                controller.getRefreshTrigger().reset(plugins, direction);
                displayManager.hideScreen(screen);
            }
        }, null, null, 0);
    }
}
