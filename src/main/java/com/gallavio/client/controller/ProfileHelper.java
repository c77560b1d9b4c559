/*
 * Keeps the user's server profile and the local configuration in step. getUserProfile reads the
 * profile through PropertiesHandler.query and writes it into the configuration via store. When the
 * server gives nothing usable it falls back to getStoredProfile. saveUserProfile posts the values
 * and then stores them locally. updateVeryFirstSyncConfiguration copies the server's per-source
 * sync choices into each source's config, and getRightUsername picks a display name from a
 * configuration. UploadProfilePictureTask is a Runnable that uploads a picture, saves the picture
 * reference returned, announces the change on the bus and reports progress to an optional
 * TaskListener.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountInformation;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * The user's profile on the server (user id, names, e-mail, phone), mirrored in the configuration.
 */
public class ProfileHelper {

    private static final String TAG_LOG = ProfileHelper.class.getSimpleName();

    /** Prefix of the server properties holding the user's choice of synced sources. */
    static final String SYNC_ENABLED_PROPERTY_PREFIX = "sync.enabled.";

    /** The profile as the server holds it. */
    public static class Profile {
        /**
         * Values read from the server come from optString, so a key missing from the response
         * gives an empty string here rather than null; values taken from the configuration or from
         * saveUserProfile may be null.
         */
        public String userid;
        public String firstname;
        public String lastname;
        public String email;
        public String phonenumber;
    }

    private final Controller controller;
    private final Configuration configuration;

    public ProfileHelper(Controller controller, Configuration configuration) {
        this.controller = controller;
        this.configuration = configuration;
    }

    /**
     * Reads the profile from the server and stores it in the configuration. If the server cannot
     * be read, the profile last stored is returned.
     */
    public Profile getUserProfile() {
        try {
            // The nested lookups below expect a response shaped like {"data": {"user": {...}}}; if
            // any level is missing, user stays null and the method falls through to the stored
            // profile.
            JSONObject response = PropertiesHandler.query(configuration, "profile", "get", null, null, "GET");
            JSONObject data = response != null ? response.optJSONObject("data") : null;
            JSONObject user = data != null ? data.optJSONObject("user") : null;
            if (user != null) {
                Profile profile = new Profile();
                profile.userid = user.optString("userid");
                profile.firstname = user.optString("firstname");
                profile.lastname = user.optString("lastname");
                profile.email = user.optString("email");
                profile.phonenumber = user.optString("phonenumber");
                // Storing the fresh values here means that if a later read from the server fails,
                // getStoredProfile still returns them.
                store(profile);
                return profile;
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so a failed query or parse gives the caller
            // the stored profile instead of an exception.
            Log.error(TAG_LOG, "Cannot read the user profile", e);
        }
        return getStoredProfile();
    }

    /** Saves the given values as the user's profile on the server, then in the configuration. */
    public void saveUserProfile(String firstName, String lastName, String email, String phoneNumber)
            throws Exception {
        JSONObject user = new JSONObject();
        // Null arguments are sent to the server as empty strings, while the configuration below
        // receives them unchanged.
        user.put("firstname", firstName != null ? firstName : "");
        user.put("lastname", lastName != null ? lastName : "");
        user.put("email", email != null ? email : "");
        user.put("phonenumber", phoneNumber != null ? phoneNumber : "");
        JSONObject data = new JSONObject();
        data.put("user", user);
        JSONObject body = new JSONObject();
        body.put("data", data);
        // The server call comes first: if it throws, the method exits before the configuration is
        // touched.
        PropertiesHandler.query(configuration, "profile", "save", null, body, "POST");
        // Starting from the stored profile keeps the stored user id, which this method neither
        // sends nor changes.
        Profile profile = getStoredProfile();
        profile.firstname = firstName;
        profile.lastname = lastName;
        profile.email = email;
        profile.phonenumber = phoneNumber;
        store(profile);
    }

    /**
     * Applies the user's server-side choice of synced sources ("sync.enabled.&lt;data type&gt;"
     * properties) to the sources of this device, for the first sync of an account.
     */
    public void updateVeryFirstSyncConfiguration() throws Exception {
        // names and plugins are parallel vectors: entry i of names is the property for entry i of
        // plugins, and the second loop relies on that pairing. Sources without a SAPI data type
        // get no property and are left alone.
        Vector<String> names = new Vector<String>();
        Vector<SourcePlugin> plugins = new Vector<SourcePlugin>();
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getWorkingSources();
        while (sources.hasMoreElements()) {
            SourcePlugin plugin = sources.nextElement();
            if (plugin.getSapiDataType() != null) {
                plugins.add(plugin);
                names.add(SYNC_ENABLED_PROPERTY_PREFIX + plugin.getSapiDataType());
            }
        }
        Map<String, String> values = new PropertiesHandler(controller).getProperties(names);
        // A null map means nothing could be read, and no source is changed.
        if (values == null) {
            return;
        }
        for (int i = 0; i < plugins.size(); i++) {
            String value = values.get(names.get(i));
            // A missing property leaves that source's setting as it was. Boolean.valueOf turns
            // "true" in any letter case into true and every other value into false, so "yes"
            // disables the source.
            if (value != null) {
                SourcePlugin plugin = plugins.get(i);
                plugin.getConfig().setEnabled(Boolean.valueOf(value).booleanValue());
                plugin.getConfig().save();
            }
        }
    }

    /** @return "first last", else first, else last, else the user name */
    public String getRightUsername(Configuration configuration, Customization customization) {
        // Reads the configuration passed in as a parameter, not the field. For example, first name
        // "Ann" with an empty last name gives "Ann"; if both names and the user name are empty,
        // the result is the user id.
        String first = configuration.getFirstName();
        String last = configuration.getLastName();
        if (StringUtil.isNotNullNorEmpty(first) && StringUtil.isNotNullNorEmpty(last)) {
            return first + " " + last;
        } else if (StringUtil.isNotNullNorEmpty(first)) {
            return first;
        } else if (StringUtil.isNotNullNorEmpty(last)) {
            return last;
        }
        return StringUtil.isNotNullNorEmpty(configuration.getUsername())
                ? configuration.getUsername() : configuration.getUserId();
    }

    private Profile getStoredProfile() {
        Profile profile = new Profile();
        profile.userid = configuration.getUserId();
        profile.firstname = configuration.getFirstName();
        profile.lastname = configuration.getLastName();
        profile.email = configuration.getEmail();
        profile.phonenumber = configuration.getPhoneNumber();
        return profile;
    }

    private void store(Profile profile) {
        // An empty or missing user id does not overwrite the stored one, but the other four fields
        // are overwritten even when empty or null.
        if (StringUtil.isNotNullNorEmpty(profile.userid)) {
            configuration.setUserId(profile.userid);
        }
        configuration.setFirstName(profile.firstname);
        configuration.setLastName(profile.lastname);
        configuration.setEmail(profile.email);
        configuration.setPhoneNumber(profile.phonenumber);
        configuration.save();
    }

    /** Uploads a new profile picture, stores it and announces the profile change. */
    public static class UploadProfilePictureTask implements Runnable {
        private final File file;
        /**
         * Optional; when it is null, run works the same but reports nothing.
         */
        private TaskListener listener;

        public UploadProfilePictureTask(File file) {
            this.file = file;
        }

        public void setTaskListener(TaskListener listener) {
            this.listener = listener;
        }

        public void run() {
            if (listener != null) {
                // The listener hears onTaskStarted first, then onTaskCompleted on success or
                // onTaskFailed when an exception is caught.
                listener.onTaskStarted();
            }
            try {
                Configuration configuration = Controller.getInstance().getConfiguration();
                AccountInformation info = new AccountInformationHandler(configuration).uploadAccountProfilePicture(file);
                // The picture reference is saved only when the server returned one. The update
                // message below is still sent in either case, as long as nothing threw.
                if (info != null && info.getPictureProfile() != null) {
                    configuration.setUserPicture(info.getPictureProfile());
                    configuration.save();
                }
                Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
                if (listener != null) {
                    listener.onTaskCompleted(new TaskListener.Result(info));
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot upload the profile picture", e);
                if (listener != null) {
                    listener.onTaskFailed();
                }
            }
        }
    }
}
