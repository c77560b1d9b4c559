package com.gallavio.client.customization;

import com.gallavio.client.ui.Box;
import com.gallavio.sync.client.StorageLimit;

import java.util.Set;

/**
 * Build-time customization of the client: defaults, feature switches, URLs and UI options read by
 * the controllers. Implementations supply fixed values per build.
 */
public interface Customization {
    
    /**
     * @return the Copyright Info String
     */
    public String getCopyright();

    /**
     * @return the Version String
     */
    public String getVersion();

    /**
     * @return the id of the active device
     */
    public String getActiveDeviceId();

    /**
     * @return true if the terms and conditions are shown at login
     */
    public boolean isTermsAndConditionsShownAtLogin();

    /**
     * @return true if the subscription is shown at login
     */
    public boolean isSubscriptionShownAtLogin();

    /**
     * @return true if the subscription cancel button is shown
     */
    public boolean isSubscriptionCancelShown();

    /**
     * @return true if the subscription button is available
     */
    public boolean isSubscriptionButtonAvailable();

    /**
     * @return the TCC and Privacy Policy URL
     */
    public String getTermsAndConditionsUrl();

    /**
     * @return the Privacy Policy URL
     */
    public String getPrivacyPolicyUrl();

    /**
     * @return true if the external upgrade link url has to be used to
     * upgrade the user account
     */
    public boolean isExternalUpgradeLinkUrl();

    /**
     * @return true if the external upgrade link button is always shown
     */
    public boolean externalUpgradeLinkButtonForcedToShown();

    /**
     * @return the external upgrade link has to be shown on the menu
     */
    public boolean externalUpgradeLinkWithSSOIntegrationMenuButton();

    /**
     * @return the external upgrade link is performed with SSO integration
     */
    public boolean externalUpgradeLinkWithSSOIntegration();

    /**
     * @return the external upgrade link callback used from the SSO handler
     */
    public String externalUpgradeLinkWithSSOIntegrationCallback();

    /**
     * @return the external upgrade link url
     */
    public String getExternalUpgradeLinkUrl();

    /**
     * @return true if the phone number is used as username for the login
     */
    public boolean isPhoneNumberAsUsername();

    /**
     * @return true if phone number insert is requested or not
     */
    public boolean getPrefillPhoneNumber();
    
    /**
     * @return true if mobile signup is enabled or not
     */
    public boolean getMobileSignupEnabled();

    /**
     * @param extension the file's extension
     * @return the preview icon for the file
     */
    public Box getFilePreviewIcon(String extension);

    /**
     * @param extension the file's extension
     * @return the thumbnail icon color for the file
     */
    public int getFileThumbnailIconColor(String extension);

    /**
     * @param value any number; the same value gives the same color
     * @return the id of the color
     */
    public int pickColorForTrackIcon(long value);

    /**
     * @param extension the file's extension
     * @return true if the file is an audio file
     */
    public boolean isAudio(String extension);

    public int getMaxThumbnailsCountInMainScreen();
    
    /**
     * @return the server url to be used by the application by default
     */
    public String getServerUriDefault();

    /**
     * @return the user name to be used by the application by default
     */
    public String getUserDefault();

    /**
     * @return the password to be used by the application by default
     */
    public String getPasswordDefault();

    /**
     * @return the default credentials info to be used by the application
     */
    public String getCredentialsInfoDefault();

    /**
     * @return whether or not the wbxml payload encoding should be used by default
     */
    public boolean getUseWbxml();

    /**
     * @return whether or not the server authentication type should be checked
     */
    public boolean getCheckServerAuthType();

    /**
     * @return the database directory
     */
    public String getDBDirectory();

    /**
     * @return the minimum number of pixels of padding between the summary
     * thumbnails
     */
    public int getMinSummaryThumbnailPadding();

    /**
     * @return whether or not the simple setup is used
     */
    public boolean isSimpleSetup();

    /**
     * @return whether or not the interactive setup is enabled
     */
    public boolean isInteractiveSetupEnabled();

    /**
     * @return whether or not the log is enabled in the settings screen
     */
    public boolean isLogEnabledInSettingsScreen();

    /**
     * @return whether or not sending the log is enabled
     */
    public boolean sendLogEnabled();

    /**
     * @return whether or not to force the trace log to be active also in binary builds
     */
    public boolean forceTraceLog();

    /**
     * @return the default auth type
     */
    public int getAuthTypeDefault();

    /**
     * @return the value to use for PortalURL property in the application database
     */
    public String getPortalURL();

    /**
     * @return true if a signup button has to be shown on the login screen
     */
    public boolean isSignupFromExternalUrlAvailable();

    /**
     * @return the URL to be opened for the signup
     */
    public String getSignupUrl();

    /**
     * @return the client callback URL
     */
    public String getSignupCallback();

    /**
     * @return the URL to be opened when the first run & login button is pressed
     */
    public String getFirstRunAndLoginUrl();

    /**
     * @return the first run & login callback URL
     */
    public String getFirstRunAndLoginCallbackUrl();

    /**
     * @return the sources that have to be available in the application
     */
    public Set getAvailableSources();

    /**
     * @return the sources that have to be active in the application
     */
    public boolean isSourceActive(int sourceId);

    /**
     * @return the Azure endpoint
     */
    public String getAzureEndpoint();

    /**
     * @return the URL to which a credential recovery page is opened
     */
    public String getCredentialsRecoveryUrl();

    /**
     * @return if the URL to do a credential recovery before login is returned from this instance
     */
    public boolean isCredentialsRecoveryFromUrlAvailable();

    /**
     * @return the URL to which a change password page is opened
     */
    public String getPasswordChangeUrl();

    /**
     * @return if the url to change password is returned from this instance
     */
    public boolean isPasswordChangeFromUrlAvailable();

     /**
     * @return if the edit profile feature enabled
     */
    public boolean isEditProfileAllowed();

    /**
     * @return true if the email request screen is enabled
     */
    public boolean isEmailRequestScreenEnabled();

    /**
     * Customize the use of the native share functionality
     * @return true if the native share functionality has to be active, false otherwise
     */
    public boolean isNativeShareAllowed();

    /**
     * @return the default folder to be used for the files
     */
    public String getDefaultFilesSDCardDir();

    /**
     * @return whether lower case is used for the UI labels
     */
     public boolean getUseLowerCaseForUILabels();
    /**
     * @param sourceId id of the source
     * @return the default URI of the source
     */
    public String getDefaultSourceUri(int sourceId);

    /**
     * @return the First Name to be used from the application
     */
    public String getFirstName();

    /**
     * @return the Phone Number to be used from the application
     */
    public String getPhoneNumber();

    /**
     * @return the Last Name to be used from the application
     */
    public String getLastName();

    /**
     * @return the visibility of the first name field in the account settings screen
     */
    public int getFirstNameVisibility();
    /**
     * @return the visibility of the phone number field in the account settings screen
     */
    public int getPhoneNumberVisibility();

    /**
     * @return the visibility of the user name field in the account settings screen
     */
    public int getUserNameVisibility();

    /**
     * @return the visibility of the last name field in the account settings screen
     */
    public int getLastNameVisibility();

    /**
     * @return the visibility of the email field in the account settings screen
     */
    public int getEmailVisibility();


    /**
     * Customization of the Storage Limitation
     *
     * @return StorageLimit
     */
    public StorageLimit getStorageLimit();


    /**
     * @param sourceId ID of the SourcePlugin
     *
     * @return Box the icon for a source
     *
     */
    public Box getSourceIcon(int sourceId);

    public Box getSourcePlaceHolderIcon(int sourceId);

    public int getUploadPermanentErrorsLimit();

    public int[] getSourcesOrder();


    /**
     * @return the data plan URL
     */
    public String getDataPlanUrl();


    /**
     * @return the bandwidth saver status
     */
    public int getBandwidthSaverStatus();

    /**
     * @return the roaming saver status
     */
    public int getRoamingSaverStatus();

    /**
     * Returns true when the bandwidth saver is applied to Contacts
     */
    public boolean useBandwidthSaverContacts();

    /**
     * Returns true when the bandwidth saver is applied to Events
     */
    public boolean useBandwidthSaverEvents();

    /**
     * Returns true when the bandwidth saver is applied to media
     */
    public boolean useBandwidthSaverMedia();

    /**
     * @return the limit of maximum file size in bytes to allow sync media items through the API (0 means no limit)
     */
    public long getMaxAllowedFileSizeForItems();

    /**
     * @return the maximum file size threshold in bytes used by the bandwidth saver
     */
    public long getMaxAllowedFileSizeThresholdForBWS();

    /**
     * @return true if the reset command is enabled
     */
    public boolean enableResetCommand();
    

    /** @return The Cast application id. */
    public String getCastApiId();

    /** @return The Cast framework. */
    public String getCastFramework();

    public String getHelpCallback();

    /**
     * @return the help URL
     */
    public String getHelpFromUrl();

    /**
     * Returns true when the inactive subscriptions are shown
     */
    public boolean isShowInactiveSubscriptionsEnabled();

    /**
     * Returns true when the PIM sync is the only one available
     */
    public boolean isPIMOnlyAvailable();

    /**
     * @return the default value of the my connections checkbox
     */
    public boolean getMyConnectionsCheckBoxDefault();

    public boolean getThisdeviceSidemenuAlertCheckBoxDefault();

    public boolean getFamilyCreateSidemenuAlertCheckBoxDefault();

    /**
     * @return the auto sync period
     */
    int getAutoSyncPeriod();

    /**
     * Default MSU validation mode
     */
    int getDefaultMSUValidationMode();

    public boolean getAddShowPasswordField();

    /**
     * @return the monitor framework
     */
    public String getMonitorFramework();

    public boolean isMonitorFrameworkEnabled();

    public int getMonitorStatus();

    public int getAutoServiceAlarmPeriod();

    public boolean isSslCertificateCustomized();

    public boolean isSslCertificateSkipped();

    public boolean getTriggerC2SPushForAllSources();

    public boolean getUseRoundedCornersInSourceDetailedView();

    /**
     * Delay before starting a new client to server push sync.
     */
    public int getC2SPushDelay();

    /**
     * @return the port used for server to client push SMS
     */
    public int getS2CPushSmsPort();

    /**
     * @return the default sync mode
     */
    public int getDefaultSyncMode();

    /**
     * @param sourceId the identifier of the source
     * @return the default sync mode of the source
     */
    public int getDefaultSourceSyncMode(int sourceId);

    /**
     * Check if autoimport into digital life is enabled.
     */
    boolean isAutomaticImportItemsIntoDigitalLife();

    /**
     * Check if native data sync (PIM) is enabled.
     */
    boolean isNativeDataSyncEnable();

    /**
     * Minimal number of faces to be found in an image to be used for FaceDetection
    */
    int getFaceDetectionMinimalFaceNumber();

    public boolean isCalendarEnabled();

    public boolean getContactsImportEnabled();

    public boolean isFaceDetectionEnabled();

    public boolean showUsernameInsteadOfFirstnameAndSecondname();

    public String getOAuth2AccessTokenUri();

    public String getOAuth2AuthTokenUri();

    public String getOAuth2ClientId();

    public String getOAuth2ClientSecret();

    public String getOAuth2ExtraParameters();

    public String getOAuth2LoggedOutUrl();

    public String getOAuth2RedirectUri();

    public String getOAuth2RevokeTokenUrl();

    public String getOAuth2Scope();

    public boolean isOauthWithAuthInBody();
}
