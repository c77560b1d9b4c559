package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;

/**
 * Runs transfers under the user's bandwidth saver setting (Configuration.getBandwidthSaverStatus:
 * 0 Wi-Fi and mobile data, 1 Wi-Fi only, 2 Wi-Fi and mobile data but ask for large transfers).
 * Off Wi-Fi, when the setting asks for it, the user chooses whether to go on over mobile data.
 */
public class BandwidthSaverController {

    /**
     * Values of Configuration.getBandwidthSaverStatus. With STATUS_ALWAYS the user is asked only
     * when the caller passes alwaysAsk.
     */
    public static final int STATUS_ALWAYS = 0;
    public static final int STATUS_WIFI_ONLY = 1;
    public static final int STATUS_ASK_FOR_LARGE = 2;

    /** The transfer to run. */
    public interface ContinueTask {
        /** @param bandwidthSaverCheckWasNeeded true when the user allowed mobile data */
        void run(boolean bandwidthSaverCheckWasNeeded);

        boolean transfersItemsBiggerThan(long size);
    }

    /** What to run when the user declines the transfer. */
    public interface CancelTask {
        void run();
    }

    private final Controller controller;

    public BandwidthSaverController(Controller controller) {
        this.controller = controller;
    }

    public void performTaskUnderBandwidthSaverControl(Screen screen, ContinueTask continueTask,
            boolean alwaysAsk, boolean upload, boolean download) {
        performTaskUnderBandwidthSaverControl(screen, continueTask, null, alwaysAsk, upload, download);
    }

    /**
     * @param alwaysAsk ask off Wi-Fi whatever the setting
     * @param upload the transfer sends items to the server
     * @param download the transfer fetches items from the server
     */
    public void performTaskUnderBandwidthSaverControl(Screen screen, final ContinueTask continueTask,
            final CancelTask cancelTask, boolean alwaysAsk, boolean upload, boolean download) {
        // Without a check the task runs at once, on the caller's thread, with false.
        if (!isCheckNeeded(continueTask, alwaysAsk)) {
            continueTask.run(false);
            return;
        }
        Localization localization = controller.getLocalization();
        // Upload only and download only get their own question. Both or neither get the general
        // one.
        String question = localization.getLanguage(upload && !download ? "bandwidthsaver_upload_question"
                : download && !upload ? "bandwidthsaver_download_question" : "bandwidthsaver_question");
        controller.getDisplayManager().askYesNoQuestion(screen, question, new Runnable() {
            public void run() {
                continueTask.run(true);
            }
        }, new Runnable() {
            public void run() {
                // Declining with no cancel task does nothing.
                if (cancelTask != null) {
                    cancelTask.run();
                }
            }
        }, null, 0);
    }

    /** @return whether the user must be asked before the transfer */
    public boolean isCheckNeeded(ContinueTask continueTask, boolean alwaysAsk) {
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        // Never asks when offline or on Wi-Fi. Offline, the task still runs with false.
        if (!networkStatus.isConnected() || networkStatus.isWiFiConnected()) {
            return false;
        }
        Configuration configuration = controller.getConfiguration();
        int status = configuration.getBandwidthSaverStatus();
        // alwaysAsk overrides STATUS_ALWAYS and STATUS_ASK_FOR_LARGE.
        if (alwaysAsk || status == STATUS_WIFI_ONLY) {
            return true;
        }
        // Asking for large transfers needs a task that can tell its item sizes; a null task never
        // triggers the question.
        return status == STATUS_ASK_FOR_LARGE && continueTask != null && continueTask.transfersItemsBiggerThan(
                controller.getCustomization().getMaxAllowedFileSizeThresholdForBWS());
    }
}
