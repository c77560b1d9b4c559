/*
 * Shows and edits the account settings: the personal profile, the storage quota with trash counts,
 * the plan screen and logout. Reads that touch the server run on new threads. The stored profile
 * in Configuration is shown first and the screen is filled again once the server answers. Each
 * confirmation uses askYesNoQuestion with a Runnable that runs only on yes. Profile saves are
 * announced on the Bus with ProfileUpdatedMessage, and then the screen is told the outcome.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountInformation;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AccountSettingsScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

import java.util.Vector;

/**
 * Drives the account settings screens: the user's profile (read and edited on the server), the
 * storage quota and trash, the plan and the logout.
 */
public class AccountSettingsScreenController {

    private static final String TAG_LOG = AccountSettingsScreenController.class.getSimpleName();

    /** Sent when the user changed the profile (names, picture) from this device. */
    public static class ProfileUpdatedMessage extends BusMessage {
    }

    /** Sent when a newer profile was read from the server. */
    public static class ProfileGotUpdateMessage extends BusMessage {
    }

    private final Controller controller;
    private final AccountSettingsScreen screen;
    /**
     * Used only to name this device in the logout question.
     */
    private final String deviceName;
    private final Configuration configuration;
    private final Localization localization;
    private final DisplayManager displayManager;

    public AccountSettingsScreenController(Controller controller, AccountSettingsScreen screen, String deviceName) {
        this.controller = controller;
        this.screen = screen;
        this.deviceName = deviceName;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }

    /** Shows the stored profile, then reads the profile and picture from the server. */
    public void loadProfile() {
        // The stored values are shown at once, so the tab is filled even offline; without a
        // connection nothing else happens.
        initPersonalAccountSettingsTab();
        if (!PlatformFactory.createNetworkStatus().isConnected()) {
            return;
        }
        new Thread() {
            public void run() {
                // Runs on a new thread because it reads the server; the profile is read before the
                // picture.
                new ProfileHelper(controller, configuration).getUserProfile();
                try {
                    AccountInformation info = new AccountInformationHandler(configuration).getAccountProfilePicture();
                    // A picture of zero or one byte counts as none and leaves the stored picture
                    // in place; the same length > 1 test decides below whether a picture is shown.
                    if (info != null && info.getPictureProfile() != null && info.getPictureProfile().length > 1) {
                        configuration.setUserPicture(info.getPictureProfile());
                        configuration.save();
                    }
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot read the profile picture", e);
                }
                // Runs whether or not the picture could be read, so anything getUserProfile stored
                // still reaches the tab.
                initPersonalAccountSettingsTab();
            }
        }.start();
    }

    /** Fills the personal information tab from the stored profile. */
    public void initPersonalAccountSettingsTab() {
        // The account name comes from ProfileHelper.getRightUsername and is separate from the
        // username set on the next line.
        screen.setAccountName(new ProfileHelper(controller, configuration).getRightUsername(configuration,
                controller.getCustomization()));
        screen.setUsername(configuration.getUsername());
        screen.setFirstName(configuration.getFirstName());
        screen.setLastName(configuration.getLastName());
        screen.setEmailAddress(configuration.getEmail());
        screen.setPhoneNumber(configuration.getPhoneNumber());
        byte[] picture = configuration.getUserPicture();
        if (picture != null && picture.length > 1) {
            screen.endPictureProfileThread(picture);
        }
    }

    public void initQuotaSettingsTab() {
        initQuotaSettingsTab(null);
    }

    /**
     * Shows the quota. With the label of a quota already shown (the screen was recreated), the
     * stored quota is shown again; otherwise the quota and the trash are read from the server.
     */
    public void initQuotaSettingsTab(String lastQuotaLabel) {
        final AccountQuotaHandler quotaHandler = new AccountQuotaHandler(configuration);
        // Any non-null label, even an empty one, takes the stored path, and so does being offline;
        // on this path the trash counts are not read.
        if (lastQuotaLabel != null || !PlatformFactory.createNetworkStatus().isConnected()) {
            screen.endLoadingQuota(quotaHandler.getAccountQuotaWithoutConnection());
            return;
        }
        new Thread() {
            public void run() {
                screen.startLoadingQuota();
                AccountQuota quota;
                try {
                    quota = quotaHandler.getAccountQuota();
                    // Storing the quota read here lets the offline path and a recreated screen
                    // show it later.
                    quotaHandler.saveAccountQuota(quota, configuration);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot read the quota", e);
                    // On failure the last stored quota is shown, so endLoadingQuota always follows
                    // startLoadingQuota.
                    quota = quotaHandler.getAccountQuotaWithoutConnection();
                }
                screen.endLoadingQuota(quota);
                // Trash counts are read only after the quota is shown, on this same thread.
                loadTrashCounts();
            }
        }.start();
    }

    /**
     * Four requests run one after another; the counts go to the pictures, videos, tracks and files
     * slots in that order, and a -1 reaches the screen unchanged.
     */
    private void loadTrashCounts() {
        screen.endTrashPictureThread(countTrash(16));
        screen.endTrashVideoThread(countTrash(128));
        screen.endTrashTracksThread(countTrash(512));
        screen.endTrashFileThread(countTrash(256));
    }

    /** @return the items of the source in the trash (by the type its sync uploads with), -1 when unknown */
    private int countTrash(int sourceId) {
        try {
            Vector<String> params = new Vector<String>();
            params.add("type=" + controller.getCustomization().getDefaultSourceUri(sourceId));
            // Queries the media trash endpoint for the source's default URI; the count is the
            // length of data.items in the answer.
            JSONObject response = PropertiesHandler.query(configuration, "media", "trash", params, null, "GET");
            JSONObject data = response != null ? response.optJSONObject("data") : null;
            JSONArray items = data != null ? data.optJSONArray("items") : null;
            // A missing response, data object or items array gives -1, as an exception does; an
            // empty array gives 0.
            return items != null ? items.length() : -1;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read the trash", e);
            return -1;
        }
    }

    public boolean isInternetConnectionAvailable() {
        // When offline this shows the no-connection toast itself, so callers only need to return
        // on false.
        return displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"));
    }

    /** Asks, then empties the trash on the server and shows the new quota. */
    public void emptyTrash(int pictures, int videos, int audio, int files) {
        // Example: 2, 0, 1, 0 gives 3, which is put into the question text.
        int total = pictures + videos + audio + files;
        // Checked before connectivity, so an empty trash needs no network.
        if (total <= 0) {
            displayMessage(localization.getLanguage("accountsettings_trash_already_empty"));
            return;
        }
        if (!isInternetConnectionAvailable()) {
            return;
        }
        String question = localization.getLanguageWithNumber("accountsettings_empty_trash_question", total);
        displayManager.askYesNoQuestion(screen, question, new Runnable() {
            public void run() {
                new Thread() {
                    public void run() {
                        try {
                            // The purge answer is not read and any exception counts as failure; on
                            // success initQuotaSettingsTab with no label reads the quota and trash
                            // counts from the server again.
                            PropertiesHandler.query(configuration, "media", "purge", null, null, "POST");
                            displayMessage(localization.getLanguage("accountsettings_trash_emptied"));
                            initQuotaSettingsTab();
                        } catch (Exception e) {
                            Log.error(TAG_LOG, "Cannot empty the trash", e);
                            displayMessage(localization.getLanguage("accountsettings_trash_empty_failed"));
                        }
                    }
                }.start();
            }
        }, null, null, 0);
    }

    public void chooseSubscription() {
        displayManager.showScreen(18, "updatePlan", null);
    }

    /** Asks, then signs the user out of this device: the account data leaves the device. */
    public void promptLogout() {
        // ${DEVICE} in the localized question is replaced by the device name, or by an empty
        // string when it is null.
        String question = StringUtil.replaceAll(localization.getLanguage("accountsettings_logout_question"),
                "${DEVICE}", deviceName != null ? deviceName : "");
        displayManager.askYesNoQuestion(screen, question, new Runnable() {
            public void run() {
                logout();
            }
        }, null, null, 0);
    }

    private void logout() {
        screen.disconnectCast();
        // Sync is cancelled before the credentials and tokens below are touched.
        controller.getRefreshTrigger().cancelSync();
        configuration.setCredentialsCheckPending(true);
        // The token is checked before it is cleared a few lines down, so the server logout task
        // starts only when a token existed.
        if (configuration.getOAuth2AccessToken() != null) {
            new OAuth2LogoutTask(controller).start();
        }
        PlatformFactory.removeAccount();
        // Tokens are cleared and the expiration set to 0 only after the platform account is
        // removed, then saved together.
        configuration.setOAuth2AccessToken(null);
        configuration.setOAuth2RefreshToken(null);
        configuration.setOAuth2ExpirationDate(0L);
        configuration.save();
        AuthenticationController authenticationController = PlatformFactory.createAuthenticationController(screen, controller);
        authenticationController.resetUserData();
        authenticationController.resetUserConfig();
        screen.notifyAccountChange();
        // The main screen is hidden first when present, then this screen; the next screen is the
        // one the app flow navigator gives after this screen.
        MainScreenController mainScreenController = controller.getMainScreenController();
        if (mainScreenController != null && mainScreenController.getMainScreen() != null) {
            displayManager.hideScreen(mainScreenController.getMainScreen());
        }
        displayManager.hideScreen(screen);
        displayManager.showScreen(controller.getAppFlowNavigator().getNextScreenInFlow(screen));
    }

    /** @return the number without spaces, dashes, dots and brackets (a leading + is kept) */
    public String normalizePhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }
        // Example: " +1 (555) 123-4567 " becomes "+15551234567"; slashes are removed too.
        return phoneNumber.trim().replaceAll("[\\s\\-.()/]", "");
    }

    public void displayMessage(String message) {
        displayManager.showMessage(screen, message);
    }

    /** @return whether the edited fields differ from the stored profile */
    public boolean checkForChanges() {
        // Phone numbers are compared after normalizing, so "555-1234" and "5551234" count as
        // unchanged.
        return differs(screen.getFirstName(), configuration.getFirstName())
                || differs(screen.getLastName(), configuration.getLastName())
                || differs(screen.getEmailAddress(), configuration.getEmail())
                || differs(normalizePhoneNumber(screen.getPhoneNumber()), normalizePhoneNumber(configuration.getPhoneNumber()));
    }

    private static boolean differs(String edited, String stored) {
        // Null and blank both count as the empty string and outer spaces are ignored, so " Ann "
        // against "Ann" is no change.
        return !(edited == null ? "" : edited.trim()).equals(stored == null ? "" : stored.trim());
    }

    public void promptConfirmExit() {
        displayManager.askYesNoQuestion(screen, localization.getLanguage("accountsettings_discard_changes_question"),
                new Runnable() {
                    public void run() {
                        // Only the yes answer has a task, and it leaves the screen.
                        screen.performExit();
                    }
                }, null, null, 0);
    }

    /** Saves the edited profile on the server, then tells the screen and the bus. */
    public void updateUserProfile() {
        final String firstName = trim(screen.getFirstName());
        final String lastName = trim(screen.getLastName());
        final String email = trim(screen.getEmailAddress());
        final String phone = normalizePhoneNumber(screen.getPhoneNumber());
        // An empty email passes. A non-empty one must be valid, and this is checked before
        // connectivity.
        if (email.length() > 0 && !StringUtil.isValidEmail(email)) {
            displayMessage(localization.getLanguage("accountsettings_invalid_email"));
            return;
        }
        if (!isInternetConnectionAvailable()) {
            return;
        }
        // Called on the caller's thread before the save starts.
        screen.updateUserProfileChanges();
        new Thread() {
            public void run() {
                try {
                    // Uses the values captured before the thread started, so later edits on the
                    // screen do not change what is saved.
                    new ProfileHelper(controller, configuration).saveUserProfile(firstName, lastName, email, phone);
                    // The bus message is sent only on success and before the screen is told.
                    Bus.getInstance().sendMessage(new ProfileUpdatedMessage());
                    screen.profileUpdated(firstName, lastName, email, phone);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot update the profile", e);
                    screen.profileFailedToUpdate();
                }
                // Runs after success and failure alike.
                screen.endUpdateUserProfile();
            }
        }.start();
    }

    private static String trim(String s) {
        // Null becomes the empty string so callers can use length() without a check.
        return s == null ? "" : s.trim();
    }
}
