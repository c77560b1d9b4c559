/*
 * Runs a login against the Sapi server on a background thread and then the work that follows a
 * successful login. login() clears the cached caps and starts a SapiLoginThread, which checks the
 * network, shows a progress dialog, authenticates, reads the user profile and hands off to
 * performPostLoginTasks. Any failure goes to loginFailed, which marks the credentials for a
 * recheck, reports to the monitor and either opens plan selection for a payment-required error or
 * shows an error. Callers can queue Runnables through getPostLoginTaskQueue; they run once, in
 * insertion order, near the end of a successful login. resetUserConfig and resetUserData are
 * separate entry points that restore configuration defaults and clear stored user data.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class AuthenticationController {
    private final static String TAG_LOG = AuthenticationController.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; -1 means no dialog is open, and
     * hideProgressDialog relies on that value to dismiss a dialog only once.
     */
    private static int pDialogId = -1;

    /**
     * A plain LinkedList with no synchronization; tasks added here are drained by
     * performPostLoginTasks, which runs on the login thread when reached from run().
     */
    protected Queue<Runnable> postLoginTaskQueue = new LinkedList<Runnable>();

    protected Screen screen;
    protected Controller controller;
    protected Configuration configuration;
    protected Customization customization;
    protected Localization localization;
    protected DisplayManager displayManager;
    protected SourcePluginManager sourcePluginManager;
    protected NetworkStatus networkStatus;

    /**
     * Collaborators are taken from the controller once, here, so later changes to the controller's
     * objects are not seen by this instance.
     */
    public AuthenticationController(Screen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.sourcePluginManager = controller.getSourcePluginManager();

        this.networkStatus = PlatformFactory.createNetworkStatus();
    }

    /**
     * Returns as soon as the thread starts; the outcome reaches the user only through dialogs,
     * messages and screen changes.
     */
    public void login() {
        // Clear the current caps
        SapiStore.getInstance().reset();

        // Each call creates and starts a new thread, so two calls in a row can run two logins at
        // once.
        getSapiLoginThread().start();
    }

    /**
     * Overridable factory, so a subclass can supply its own login thread.
     */
    protected SapiLoginThread getSapiLoginThread() {
        return new SapiLoginThread();
    }

    protected class SapiLoginThread extends Thread {

        public void run() {
            // Make sure that the network is still available
            if (networkStatus != null && !networkStatus.isConnected()) {
                // A null networkStatus skips this check. When offline, only this message is shown:
                // no progress dialog, no log-level change, and the finally block below does not
                // run.
                showMessage(localization.getLanguage("login_signin_network_error"));
            } else {

                try {
                    // Raised only for the duration of the login; the finally block restores the
                    // previous level and saves the configuration.
                    configuration.setTempLogLevel(Log.TRACE);
                    loginStarted();

                    SapiSyncHandler sapiHandler = createSapiSyncHandler();
                    // Run authentication test against the Sapi server
                    sapiHandler.login();

                    // Perform post-login tasks
                    ProfileHelper profileHelper = createProfileHelper();

                    // Read before the profile is fetched, so it can be compared with the profile's
                    // userid below.
                    String oldAccountId = configuration.getUserId();
                    ProfileHelper.Profile profile = profileHelper.getUserProfile();

                    // The configured username wins; only a null or empty one falls back to the
                    // profile userid, which is then used to register the account.
                    String profileUsername = configuration.getUsername();
                    if (StringUtil.isNullOrEmpty(configuration.getUsername())) {
                        profileUsername = profile.userid;
                    }

                    // check if the user is log in with a different account.
                    // this check is done only for OAuth2 login
                    if (configuration.getCredentialsProvider().isOAuth2Credentials()
                            && oldAccountId != null && profile.userid != null) {
                        String newAccountId = profile.userid;
                        // Example: old id "a1" and profile id "b2" set the flag and save; equal
                        // ids leave the flag as it was rather than setting it to false.
                        boolean loginAccountChanged = !oldAccountId.equals(newAccountId);
                        if (loginAccountChanged) {
                            configuration.setLoginAccountChanged(loginAccountChanged);
                            configuration.save();
                        }
                    }
                    // The user logged-in correctly, so update the credentials
                    // check pending flag
                    configuration.setCredentialsCheckPending(false);

                    // Download user configuration
                    profileHelper.updateVeryFirstSyncConfiguration();

                    // start the caps check
                    startServerCapsCheck();

                    // check for updated terms and conditions
                    checkTermsAndConditions();

                    // save user language
                    checkLanguage();

                    // Runs on this background thread, so an exception from it, including one
                    // thrown by a queued task, is caught below and handled as a failed login.
                    performPostLoginTasks(profileUsername);
                } catch (SapiException sex) {
                    // loginFailed runs first, so the 403 message is posted after the credentials
                    // have been marked pending and the dialog handled.
                    loginFailed(sex);
                    if ("HTTP-403".equals(sex.getCode())) {
                        Log.debug(TAG_LOG, "Sending message after 403 error");
                        InvalidCredentialsMessage invalidCredentialsMessage = new InvalidCredentialsMessage(403);
                        Bus.getInstance().sendMessage(invalidCredentialsMessage);
                    }
                } catch (Exception ex) {
                    // Catches every other failure, including runtime errors from the profile and
                    // post-login steps.
                    loginFailed(ex);
                } finally {
                    // Runs on success and on failure, so the temporary trace level never outlives
                    // the attempt.
                    configuration.restoreLogLevel();
                    configuration.save();
                }
            }
        }

        protected void checkTermsAndConditions() {
            TermsAndConditionsHandler termsAndConditionsHandler = getTermsAndConditionsHandler();
            termsAndConditionsHandler.checkAcceptanceStatus(false);
        }

        protected void checkLanguage() {
            UserLanguageHandler userLanguageHandler = new UserLanguageHandler(controller);
            userLanguageHandler.saveUserLanguageStatus(false);
        }

        protected void startServerCapsCheck() {
            ServerCapsHandler serverCapsHandler = new ServerCapsHandler(controller);
            // start silent check for updates in background
            serverCapsHandler.startServerCapsCheck(false, false);
        }

        /**
         * The dialog id is stored in the static field, where performPostLoginTasks or loginFailed
         * later dismisses it.
         */
        private void loginStarted() {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Login started");
            }

            String msg = localization.getLanguage("logging_in_message");

            showProgressDialog(msg);
        }
    }

    /**
     * Steps run in a fixed order: register the account, report success, refresh services, devices
     * and family members, drain the queue, move to the next screen, reset the notification
     * timestamp, and hide the dialog last.
     */
    public void performPostLoginTasks(String username) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "performPostLoginTasks");
        }

        PlatformFactory.addAccount(screen, username);

        HashMap<String, String> metadata = new HashMap<String, String>();
        metadata.put(localization.getLanguage("monitor_tag_phase"),
                     localization.getLanguage("monitor_tag_account_phase_successful"));
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_login"), metadata);

        // Initialize the external services and get the configuration for those
        controller.getExternalServices().refreshAllServices(null);

        // Initialize devices
        Devices devices = controller.getDevices();
        // Devices may be null, in which case the refresh is skipped.
        if (devices != null) {
            devices.refreshDevices();
        }

        // Update Familybox members.
        FamilyHubActionHandler actionHandler = new FamilyHubActionHandler(controller);
        actionHandler.updateFamilyMembersAndEnabledStatus();

        // Process all the tasks remaining in the queue
        while (!postLoginTaskQueue.isEmpty()) {
            // poll removes the task before running it, so a task that throws is not run again;
            // tasks added while the queue drains are also run in this loop.
            Runnable task = postLoginTaskQueue.poll();
            task.run();
        }

        AppFlowNavigator appFlowNavigator = controller.getAppFlowNavigator();
        // The next screen is looked up relative to the current screen before the current one is
        // hidden.
        int nextScreen = appFlowNavigator.getNextScreenInFlow(screen);

        // A failure to switch screens is only logged; the timestamp reset and dialog dismissal
        // below still happen.
        try {
            displayManager.hideScreen(screen);
            displayManager.showScreen(nextScreen);
            controller.getConfiguration().setForceLogoutWarning(false);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot show next screen", ex);
        }

        // Reset previous notification checks
        configuration.setLastNativeNotificationUserAlertTimestamp(System.currentTimeMillis());

        hideProgressDialog();
    }

    private TermsAndConditionsHandler getTermsAndConditionsHandler() {
        return new TermsAndConditionsHandler(controller);
    }

    private void showProgressDialog(String msg) {
        // A second call before hiding overwrites the stored id, and only the latest dialog can
        // then be dismissed here.
        pDialogId = displayManager.showProgressDialog(screen, msg);
    }

    private void hideProgressDialog() {
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }

    protected void showMessage(String msg) {
        displayManager.showMessage(screen, msg);
    }

    /**
     * Called from the login thread, so the dialogs and messages it shows are triggered off that
     * thread.
     */
    protected void loginFailed(Exception ex) {
        Log.error(TAG_LOG, "Login failed: ", ex);

        // Mark the credentials as pending a check, so that they are
        // checked again at the next connection attempt.
        configuration.setCredentialsCheckPending(true);
        configuration.save();

        HashMap<String, String> metadata = new HashMap<String, String>();
        metadata.put(localization.getLanguage("monitor_tag_phase"),
                     localization.getLanguage("monitor_tag_account_phase_failed"));
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_login"), metadata);

        // Only an HTTP-402 SapiException takes this path; every other error goes straight to the
        // generic message below.
        if (isPaymentRequiredException(ex)) {
            try {
                SubscriptionHandler subcriptionHandler = getSubscriptionHandler();
                SubscriptionInfo currentPlanInfo = null;
                try {
                    currentPlanInfo = subcriptionHandler.getCurrentSubscriptionInfo();
                } catch (SapiException e) {
                    // Missing subscription... proceed to the plan selection screen.
                    if (!e.getCode().equals("SUB-1002")) {
                        // Any code other than SUB-1002 is rethrown into the outer catch, logged
                        // there, and then handled like any other login error.
                        throw e;
                    }
                }
                // No current plan means plan selection is shown and the method returns without an
                // error message; an existing plan falls through to the normal error handling.
                if (currentPlanInfo == null) {
                    new ServerCapsHandler(controller).startServerCapsCheck(false, false);
                    showPlanSelectionScreen("paymentRequired");
                    hideProgressDialog();
                    return;
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "error trying to get the current plan", e);
            }
        }

        hideProgressDialog();

        String msg = LocalizationUtils.getMessageFromException(ex, localization);
        // An OAuth2 screen gets its own retry dialog; any other screen gets a plain message.
        if (screen instanceof OAuth2Screen) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "destroy and recreate the login process");
            }
            OAuth2Screen loginScreen = (OAuth2Screen) screen;
            loginScreen.tryAgainDialog(msg);
        } else {
            // login failed show the default error message.
            showMessage(msg);
        }
    }

    /**
     * Example: a SapiException with code "HTTP-402" gives true; code "HTTP-403", or any exception
     * that is not a SapiException, gives false.
     */
    protected static boolean isPaymentRequiredException(Exception ex) {
        if (ex instanceof SapiException) {
            // An exception that carries no code is not treated as payment required.
            return "HTTP-402".equals(((SapiException) ex).getCode());
        }
        return false;
    }

    protected void showPlanSelectionScreen(String action) {
        displayManager.hideScreen(screen);
        // The current screen is hidden before the new one is shown, and the action string is
        // passed on to the screen being opened.
        displayManager.showScreen(18, action, null);
    }

    /**
     * Returns the live queue, not a copy, so tasks added here are run by the next successful
     * login.
     */
    public Queue<Runnable> getPostLoginTaskQueue() {
        return postLoginTaskQueue;
    }

    /**
     * Restores user-facing settings from the customization defaults and saves once at the end.
     */
    public void resetUserConfig() {
        configuration.setBandwidthSaverStatus(customization.getBandwidthSaverStatus());

        // Without a first run and login URL, reset the "setup already shown" flag.
        if (!StringUtil.isNotNullNorEmpty(customization.getFirstRunAndLoginUrl())) {
            configuration.setSetupAlreadyShown(false);
        }
        configuration.setSubscriptionScreenAlreadyShown(false);
        configuration.
                setThisDeviceSidemenuAlertCheckBoxStatus(customization.getThisdeviceSidemenuAlertCheckBoxDefault());
        // Zero here, where a successful login sets it to the current time.
        configuration.setLastNativeNotificationUserAlertTimestamp(0);
        configuration.setMyConnectionsCheckBoxStatus(customization.getMyConnectionsCheckBoxDefault());
        configuration.setAutomaticImportItemsIntoDigitalLife(customization.isAutomaticImportItemsIntoDigitalLife());
        configuration.save();
    }

    /**
     * Each call builds a new helper; subclasses can override it to supply another.
     */
    protected ProfileHelper createProfileHelper() {
        ProfileHelper profileHelper = new ProfileHelper(controller, configuration);
        return profileHelper;
    }

    /**
     * A new handler for each login, built from the current configuration.
     */
    protected SapiSyncHandler createSapiSyncHandler() {
        SapiSyncHandler sapiHandler = new SapiSyncHandler(configuration);
        return sapiHandler;
    }

    /**
     * A new handler for each call, used only on the payment-required path of loginFailed.
     */
    protected SubscriptionHandler getSubscriptionHandler() {
        return new SubscriptionHandler(configuration);
    }

    /**
     * Clears sources, notifications and external services, and leaves the configuration as it is;
     * resetUserConfig covers that separately.
     */
    public void resetUserData() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetUserData");
        }
        // Reset the sources
        sourcePluginManager.resetAllSources();

        // Reset the notifications
        getNotificationStorage().reset();

        // Reset the external services
        controller.getExternalServices().reset();
    }

    /**
     * Overridable access to the shared notification store used by resetUserData.
     */
    protected NotificationStorage getNotificationStorage() {
        return NotificationStorage.getInstance();
    }
}
