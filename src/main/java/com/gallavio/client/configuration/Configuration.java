/*
 * Keeps the user's account, server and preference values in memory as string properties and writes
 * them to disk on demand. Each typed getter reads one key and falls back to a customization or
 * fixed default when the key is absent, and setters only change memory until save() runs. A few
 * setters record a change type, and save() sends one bus message per recorded type after writing.
 * An inner provider exposes the stored username, password and OAuth2 tokens through the sync
 * layer's credentials interface.
 */
package com.gallavio.client.configuration;

import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.OAuth2Credentials;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;

/**
 * The user's settings and account state. They are kept in a properties file (and the profile
 * picture in a file next to it) in the directory given at construction; a setting never saved
 * reads as the customization's default. Changes are written by {@link #save()}.
 */
public class Configuration {

    private static final String TAG_LOG = Configuration.class.getSimpleName();

    private static final String FILE_NAME = "configuration.properties";
    private static final String PICTURE_FILE_NAME = "userpicture.bin";

    /** Types of {@link ConfigurationChangeMessage} sent by save(); type 4 (a plugin changed) is sent by others. */
    private static final int CHANGE_ACCOUNT = 0;
    /**
     * Types are plain ints kept in pendingChanges; a listener tells them apart with getType().
     */
    private static final int CHANGE_ROAMING = 5;

    /** Sent on the bus when a setting that screens show has changed. */
    public static class ConfigurationChangeMessage extends BusMessage {
        /**
         * Left at 0 unless set, and 0 is the same value as CHANGE_ACCOUNT, so a message sent
         * without setType reads as an account change.
         */
        private int type;
        /**
         * save() never sets this, so messages built there carry a null plugin.
         */
        private RefreshablePlugin plugin;

        public ConfigurationChangeMessage() {
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setRefreshablePlugin(RefreshablePlugin plugin) {
            this.plugin = plugin;
        }

        public RefreshablePlugin getPlugin() {
            return plugin;
        }

        public String toString() {
            return "ConfigurationChangeMessage[" + type + "]";
        }
    }

    /** What the platform tells about the device. */
    public static class DeviceInfo {
        /**
         * All three values are fixed at construction and only read afterwards.
         */
        private final String platform;
        private final String deviceModel;
        private final boolean tablet;

        public DeviceInfo(String platform, String deviceModel, boolean tablet) {
            this.platform = platform;
            this.deviceModel = deviceModel;
            this.tablet = tablet;
        }

        public String getPlatform() {
            return platform;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public boolean isTablet() {
            return tablet;
        }
    }

    /** Reads and writes the credentials kept in this configuration. */
    private class ConfigurationCredentialsProvider implements CredentialsProvider {

        /**
         * The credentials only exist when a username resolves to non-empty text, either stored or
         * from the customization default.
         */
        public BasicCredentials getBasicCredentials() {
            String username = getUsername();
            // The password is read only after the username check, so a stored password with no
            // username still yields null.
            return StringUtil.isNullOrEmpty(username) ? null
                    : new BasicCredentials(username, getString("PASSWORD", customization.getPasswordDefault()));
        }

        /**
         * Passing null removes both keys, so later reads fall back to the customization defaults.
         */
        public void updateBasicCredentials(BasicCredentials credentials) {
            setString("USERNAME", credentials == null ? null : credentials.getUsername());
            setString("PASSWORD", credentials == null ? null : credentials.getPassword());
            // Unlike the plain setters, this persists at once and also flushes any other pending
            // in-memory changes and change messages.
            save();
        }

        public boolean isOAuth2Credentials() {
            // Compares with the stored auth type, or the customization default when none was set.
            return getAuthType() == AppFlowNavigator.AUTH_TYPE_OAUTH2;
        }

        public OAuth2Credentials getOAuth2Credentials() {
            if (!isOAuth2Credentials()) {
                return null;
            }
            // An expiration date that was never stored is passed as 0, and tokens never stored are
            // passed as null.
            return new OAuth2Credentials(getOAuth2AccessToken(), getOAuth2RefreshToken(),
                    deviceInfo.getPlatform(), getLong("OAUTH2_EXPIRATION_DATE", 0));
        }
    }

    /**
     * Supplies every default used when a key is missing from values.
     */
    private final Customization customization;
    private final File file;
    private final File pictureFile;
    private final DeviceInfo deviceInfo;
    /**
     * The in-memory copy of the file. Properties is a Hashtable, so single get and set calls are
     * synchronized on their own, while save() also locks this object.
     */
    private final Properties values = new Properties();
    private final CredentialsProvider credentialsProvider = new ConfigurationCredentialsProvider();
    /**
     * A set, so several identical changes before one save() still produce a single bus message.
     */
    private final HashSet<Integer> pendingChanges = new HashSet<Integer>();
    /**
     * Null means no picture on disk or one cleared by setUserPicture(null).
     */
    private byte[] userPicture;
    /**
     * Tells save() whether the picture file must be rewritten or deleted; without it every save
     * would rewrite the picture.
     */
    private boolean userPictureChanged;

    public Configuration(Customization customization, File directory, DeviceInfo deviceInfo) {
        this.customization = customization;
        this.file = new File(directory, FILE_NAME);
        this.pictureFile = new File(directory, PICTURE_FILE_NAME);
        this.deviceInfo = deviceInfo;
        // Must run before the next line, because the log level itself may be a stored value.
        load();
        Log.setLogLevel(getLogLevel());
    }

    private void load() {
        try {
            // A missing file is not an error: values stays empty and every getter returns its
            // default.
            if (file.exists()) {
                InputStream in = new FileInputStream(file);
                try {
                    values.load(in);
                } finally {
                    in.close();
                }
            }
            if (pictureFile.exists()) {
                // The buffer is sized from the file length at load time; the cast to int assumes
                // the picture is under 2 GB.
                userPicture = new byte[(int) pictureFile.length()];
                InputStream in = new FileInputStream(pictureFile);
                try {
                    int read = 0;
                    // read() may return fewer bytes than asked, so the loop keeps reading until
                    // the buffer is full.
                    while (read < userPicture.length) {
                        int n = in.read(userPicture, read, userPicture.length - read);
                        // If the file ends early, the loop stops and the remaining bytes stay
                        // zero.
                        if (n < 0) {
                            break;
                        }
                        read += n;
                    }
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot load the configuration", e);
        }
    }

    /** Writes the settings, then tells the bus about the changes made since the last save. */
    public void save() {
        // Filled under the lock and used after it, so bus listeners never run while this object is
        // locked.
        Integer[] changes;
        synchronized (this) {
            try {
                // Storing into a side file and then renaming keeps the previous configuration file
                // whole if writing the properties fails.
                File tmp = new File(file.getPath() + ".tmp");
                OutputStream out = new FileOutputStream(tmp);
                try {
                    values.store(out, null);
                } finally {
                    out.close();
                }
                // A failed rename is turned into an IOException so it is logged and the picture
                // step is skipped.
                if (!tmp.renameTo(file)) {
                    throw new IOException("Cannot rename " + tmp);
                }
                // Clearing the picture deletes the file, so the next load leaves userPicture null.
                if (userPictureChanged && userPicture == null) {
                    pictureFile.delete();
                } else if (userPictureChanged) {
                    OutputStream pictureOut = new FileOutputStream(pictureFile);
                    try {
                        pictureOut.write(userPicture);
                    } finally {
                        pictureOut.close();
                    }
                }
                // Reached only when every write succeeded; after an error the flag stays set and
                // the next save retries the picture.
                userPictureChanged = false;
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot save the configuration", e);
            }
            // Pending changes are taken and cleared even when the write above failed, so listeners
            // are still told of a change that was not persisted.
            changes = pendingChanges.toArray(new Integer[pendingChanges.size()]);
            pendingChanges.clear();
        }
        // Each type gets its own new message; a roaming change and an account change in one save
        // give two messages in no set order.
        for (Integer type : changes) {
            ConfigurationChangeMessage message = new ConfigurationChangeMessage();
            message.setType(type);
            Bus.getInstance().sendMessage(message);
        }
    }

    /**
     * The KEY_ prefix keeps caller keys apart from the built-in ones: key "USERNAME" is stored as
     * "KEY_USERNAME" and cannot overwrite the real username. A null value removes the entry, and
     * the whole configuration is saved at once.
     */
    public void saveStringKey(String key, String value) {
        setString("KEY_" + key, value);
        save();
    }

    /**
     * Returns null when the key was never saved or was removed with a null value.
     */
    public String loadStringKey(String key) {
        return getString("KEY_" + key, null);
    }

    // ----------------------------------------------------------------- account

    public int getAuthType() {
        return getInt("AUTH_TYPE", customization.getAuthTypeDefault());
    }

    public void setAuthType(int authType) {
        setInt("AUTH_TYPE", authType);
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public boolean getCredentialsCheckPending() {
        // Defaults to true, so an account that never stored this value is treated as still needing
        // a check.
        return getBoolean("CREDENTIALS_CHECK_PENDING", true);
    }

    public void setCredentialsCheckPending(boolean pending) {
        setBoolean("CREDENTIALS_CHECK_PENDING", pending);
    }

    public String getSyncUrl() {
        return getString("SYNC_URL", customization.getServerUriDefault());
    }

    public String getUsername() {
        // A stored username always wins over the customization default; removing it, for example
        // through updateBasicCredentials(null), brings the default back.
        return getString("USERNAME", customization.getUserDefault());
    }

    public String getUserId() {
        return getString("USER_ID", null);
    }

    public void setUserId(String userId) {
        setString("USER_ID", userId);
    }

    public String getEmail() {
        return getString("EMAIL", null);
    }

    public void setEmail(String email) {
        setString("EMAIL", email);
    }

    public String getFirstName() {
        return getString("FIRST_NAME", customization.getFirstName());
    }

    public void setFirstName(String firstName) {
        setString("FIRST_NAME", firstName);
    }

    public String getLastName() {
        return getString("LAST_NAME", customization.getLastName());
    }

    public void setLastName(String lastName) {
        setString("LAST_NAME", lastName);
    }

    public String getPhoneNumber() {
        return getString("PHONE_NUMBER", customization.getPhoneNumber());
    }

    public void setPhoneNumber(String phoneNumber) {
        setString("PHONE_NUMBER", phoneNumber);
    }

    /** The profile fields that identify the user at login, so they cannot be edited. */
    public Collection<EditPersonalInfoController.Property> getLoginFields() {
        HashSet<EditPersonalInfoController.Property> fields = new HashSet<EditPersonalInfoController.Property>();
        if (customization.isPhoneNumberAsUsername()) {
            fields.add(EditPersonalInfoController.Property.PHONENUMBER);
        }
        String username = getUsername();
        // The check is > 0, so "a@b" counts as an email login but "@b", with nothing before the
        // sign, does not.
        if (username != null && username.indexOf('@') > 0) {
            fields.add(EditPersonalInfoController.Property.EMAIL);
        }
        // The set may be empty when neither rule matches, so every field is editable.
        return fields;
    }

    /** The profile picture; a picture of 0 or 1 bytes stands for "no picture" (never null). */
    public synchronized byte[] getUserPicture() {
        // Returns the stored array itself, not a copy, or a new empty array when there is no
        // picture.
        return userPicture != null ? userPicture : new byte[0];
    }

    public synchronized void setUserPicture(byte[] picture) {
        // Only marks the picture; nothing reaches disk until save().
        userPicture = picture;
        userPictureChanged = true;
    }

    public String getOAuth2AccessToken() {
        return getString("OAUTH2_ACCESS_TOKEN", null);
    }

    public void setOAuth2AccessToken(String token) {
        setString("OAUTH2_ACCESS_TOKEN", token);
    }

    public String getOAuth2RefreshToken() {
        return getString("OAUTH2_REFRESH_TOKEN", null);
    }

    public void setOAuth2RefreshToken(String token) {
        setString("OAUTH2_REFRESH_TOKEN", token);
    }

    public void setOAuth2ExpirationDate(long expirationDate) {
        setLong("OAUTH2_EXPIRATION_DATE", expirationDate);
    }

    public boolean isOauth2ForcedToLogout() {
        return getBoolean("OAUTH2_FORCED_TO_LOGOUT", false);
    }

    public void setOauth2ForcedToLogout(boolean forced) {
        setBoolean("OAUTH2_FORCED_TO_LOGOUT", forced);
    }

    public boolean getForceLogoutWarning() {
        return getBoolean("FORCE_LOGOUT_WARNING", false);
    }

    public void setForceLogoutWarning(boolean warning) {
        setBoolean("FORCE_LOGOUT_WARNING", warning);
    }

    public boolean getUserDisabledDialog() {
        return getBoolean("USER_DISABLED_DIALOG", false);
    }

    public void setUserDisabledDialog(boolean show) {
        setBoolean("USER_DISABLED_DIALOG", show);
    }

    public boolean isLoginAccountChanged() {
        return getBoolean("LOGIN_ACCOUNT_CHANGED", false);
    }

    /**
     * Only true records CHANGE_ACCOUNT. Setting it back to false stores the flag but sends no
     * message.
     */
    public void setLoginAccountChanged(boolean changed) {
        setBoolean("LOGIN_ACCOUNT_CHANGED", changed);
        if (changed) {
            addChange(CHANGE_ACCOUNT);
        }
    }

    // ------------------------------------------------------------ server state

    public String getSapiVersion() {
        return getString("SAPI_VERSION", null);
    }

    public void setSapiVersion(String version) {
        setString("SAPI_VERSION", version);
    }

    public boolean getSubscriptionsEnabled() {
        return getBoolean("SUBSCRIPTIONS_ENABLED", false);
    }

    public void setSubscriptionsEnabled(boolean enabled) {
        setBoolean("SUBSCRIPTIONS_ENABLED", enabled);
    }

    public boolean isShowInactiveSubscriptionsEnabled() {
        return customization.isShowInactiveSubscriptionsEnabled();
    }

    public boolean getTermsAndConditionsAccepted() {
        return getBoolean("TERMS_ACCEPTED", false);
    }

    public void setTermsAndConditionsAccepted(boolean accepted) {
        setBoolean("TERMS_ACCEPTED", accepted);
    }

    /** Whether the terms were accepted before the sign-in and are still to be stored on the server. */
    public boolean getTermsAcceptancePending() {
        return getBoolean("TERMS_ACCEPTANCE_PENDING", false);
    }

    public void setTermsAcceptancePending(boolean pending) {
        setBoolean("TERMS_ACCEPTANCE_PENDING", pending);
    }

    public boolean isLanguageReported() {
        return getBoolean("LANGUAGE_REPORTED", false);
    }

    public void setLanguageReported(boolean reported) {
        setBoolean("LANGUAGE_REPORTED", reported);
    }

    /** True once a quota was saved by {@link #setOldSpaceQuota}. */
    public boolean hasSavedSpaceQuota() {
        // Checks only the quota key. setOldSpaceQuota always writes all four keys together, so
        // true here means the free, used and trash values were stored as well.
        return values.containsKey("SPACE_QUOTA");
    }

    public long getOldSpaceQuota() {
        return getLong("SPACE_QUOTA", 0);
    }

    public long getOldSpaceFree() {
        return getLong("SPACE_FREE", 0);
    }

    public long getOldSpaceUsed() {
        return getLong("SPACE_USED", 0);
    }

    public long getOldSpaceTrash() {
        return getLong("SPACE_TRASH", 0);
    }

    /** Keeps the last quota the server answered, in bytes. */
    public void setOldSpaceQuota(long quota, long free, long used, long trash) {
        // Each value is stored in decimal form and read back with getLong, which falls back to 0
        // when the key is missing or the text is malformed.
        setLong("SPACE_QUOTA", quota);
        setLong("SPACE_FREE", free);
        setLong("SPACE_USED", used);
        setLong("SPACE_TRASH", trash);
    }

    // ---------------------------------------------------------------- settings

    public int getBandwidthSaverStatus() {
        return getInt("BANDWIDTH_SAVER_STATUS", customization.getBandwidthSaverStatus());
    }

    public void setBandwidthSaverStatus(int status) {
        setInt("BANDWIDTH_SAVER_STATUS", status);
    }

    /** Off Wi-Fi with bandwidth saver status 2, items larger than this (bytes) wait unless the sync overrides it. */
    public long getMaxAllowedFileSizeThresholdForBWS() {
        return customization.getMaxAllowedFileSizeThresholdForBWS();
    }

    public int getRoamingSaverStatus() {
        return getInt("ROAMING_SAVER_STATUS", customization.getRoamingSaverStatus());
    }

    public void setRoamingSaverStatus(int status) {
        // Compared before the write, so the test sees the old value. Setting the same status
        // again, for example 1 when 1 is already stored or defaulted, records no change.
        if (status != getRoamingSaverStatus()) {
            addChange(CHANGE_ROAMING);
        }
        setInt("ROAMING_SAVER_STATUS", status);
    }

    /** 1 when the user allows sending usage information. */
    public int getMonitorStatus() {
        return getInt("MONITOR_STATUS", customization.getMonitorStatus());
    }

    public void setMonitorStatus(int status) {
        setInt("MONITOR_STATUS", status);
    }

    public int getLogLevel() {
        // When nothing was stored, the default depends on the customization: TRACE when it forces
        // trace logging, otherwise INFO.
        return getInt("LOG_LEVEL", customization.forceTraceLog() ? Log.TRACE : Log.INFO);
    }

    public void setLogLevel(int level) {
        setInt("LOG_LEVEL", level);
        // Applied to the logger at once, while the stored value waits for save().
        Log.setLogLevel(level);
    }

    /** Changes the log level until {@link #restoreLogLevel()}, without saving it. */
    public void setTempLogLevel(int level) {
        // Nothing is stored here, so the level returns to the stored or default value after
        // restoreLogLevel() and on the next start.
        Log.setLogLevel(level);
    }

    public void restoreLogLevel() {
        // Reads the stored value again, undoing any setTempLogLevel call.
        Log.setLogLevel(getLogLevel());
    }

    public boolean isAutomaticImportItemsIntoDigitalLife() {
        return getBoolean("AUTO_IMPORT", customization.isAutomaticImportItemsIntoDigitalLife());
    }

    public void setAutomaticImportItemsIntoDigitalLife(boolean enabled) {
        setBoolean("AUTO_IMPORT", enabled);
    }

    public boolean isMyConnectionsCheckBoxEnabled() {
        return getBoolean("MY_CONNECTIONS_CHECKBOX", customization.getMyConnectionsCheckBoxDefault());
    }

    public void setMyConnectionsCheckBoxStatus(boolean enabled) {
        setBoolean("MY_CONNECTIONS_CHECKBOX", enabled);
    }

    public boolean isThisDeviceSidemenuAlertCheckBoxStatusEnabled() {
        return getBoolean("THIS_DEVICE_ALERT", customization.getThisdeviceSidemenuAlertCheckBoxDefault());
    }

    public void setThisDeviceSidemenuAlertCheckBoxStatus(boolean enabled) {
        setBoolean("THIS_DEVICE_ALERT", enabled);
    }

    public boolean isFamilyCreateSidemenuAlertCheckBoxStatusEnabled() {
        return getBoolean("FAMILY_CREATE_ALERT", customization.getFamilyCreateSidemenuAlertCheckBoxDefault());
    }

    public void setFamilyCreateSidemenuAlertCheckBoxStatusEnabled(boolean enabled) {
        setBoolean("FAMILY_CREATE_ALERT", enabled);
    }

    public boolean thisDeviceHaveUnprotectedItem() {
        return getBoolean("THIS_DEVICE_UNPROTECTED", false);
    }

    public void setThisDeviceHaveUnprotectedItem(boolean unprotected) {
        setBoolean("THIS_DEVICE_UNPROTECTED", unprotected);
    }

    public long getLastNativeNotificationUserAlertTimestamp() {
        return getLong("LAST_NATIVE_NOTIFICATION_ALERT", 0);
    }

    public void setLastNativeNotificationUserAlertTimestamp(long timestamp) {
        setLong("LAST_NATIVE_NOTIFICATION_ALERT", timestamp);
    }

    // -------------------------------------------------------------- app flow

    public boolean isIntroAlreadyShown() {
        return getBoolean("INTRO_SHOWN", false);
    }

    public void setIntroAlreadyShown(boolean shown) {
        setBoolean("INTRO_SHOWN", shown);
    }

    public boolean isSetupAlreadyShown() {
        return getBoolean("SETUP_SHOWN", false);
    }

    public void setSetupAlreadyShown(boolean shown) {
        setBoolean("SETUP_SHOWN", shown);
    }

    public boolean isSubscriptionScreenAlreadyShown() {
        return getBoolean("SUBSCRIPTION_SCREEN_SHOWN", false);
    }

    public void setSubscriptionScreenAlreadyShown(boolean shown) {
        setBoolean("SUBSCRIPTION_SCREEN_SHOWN", shown);
    }

    // ---------------------------------------------------------------- device

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public boolean isNativeAddressBookAvailable() {
        // Only the type decides availability; a name with no type still counts as no address book.
        return getNativeAddressBookType() != null;
    }

    public String getNativeAddressBookName() {
        return getString("NATIVE_ADDRESS_BOOK_NAME", null);
    }

    public String getNativeAddressBookType() {
        return getString("NATIVE_ADDRESS_BOOK_TYPE", null);
    }

    /** Sets the device account whose address book holds the synced contacts (null: none). */
    public void setNativeAddressBook(String name, String type) {
        // Null for either argument removes that key, so setNativeAddressBook(null, null) clears
        // both and makes the address book unavailable.
        setString("NATIVE_ADDRESS_BOOK_NAME", name);
        setString("NATIVE_ADDRESS_BOOK_TYPE", type);
    }

    // -------------------------------------------------------------- storage

    private synchronized void addChange(int type) {
        pendingChanges.add(type);
    }

    private String getString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    private void setString(String key, String value) {
        // Removing rather than storing null lets the getter's default apply again, and Properties
        // cannot hold null values anyway.
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        String value = values.getProperty(key);
        // Any text other than "true", ignoring case, parses as false rather than the default; a
        // stored "yes" reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private void setBoolean(String key, boolean value) {
        values.setProperty(key, String.valueOf(value));
    }

    private int getInt(String key, int defaultValue) {
        // Reuses getLong's parsing and error handling, then narrows; a stored "4294967297" reads
        // as 1 after the int cast.
        return (int) getLong(key, defaultValue);
    }

    private void setInt(String key, int value) {
        values.setProperty(key, String.valueOf(value));
    }

    private long getLong(String key, long defaultValue) {
        String value = values.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        // Malformed text is logged and treated like a missing key, so "12a" returns the default
        // and is left in the file.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.error(TAG_LOG, "Wrong number in " + key + ": " + value);
            return defaultValue;
        }
    }

    private void setLong(String key, long value) {
        values.setProperty(key, String.valueOf(value));
    }
}
