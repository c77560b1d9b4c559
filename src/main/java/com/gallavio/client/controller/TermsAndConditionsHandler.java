package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Keeps the user's acceptance of the terms and conditions: a server property holding the
 * GMT time of acceptance, mirrored in the configuration.
 */
public class TermsAndConditionsHandler {

    private static final String TAG_LOG = TermsAndConditionsHandler.class.getSimpleName();

    static final String ACCEPTED_TERMS_FIELD = "accepted-terms-and-conditions";

    private final Controller controller;
    private final Configuration configuration;

    public TermsAndConditionsHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /** Reads the acceptance from the server into the configuration, on a thread if asked. */
    public void checkAcceptanceStatus(boolean runOnThread) {
        run(runOnThread, new Runnable() {
            public void run() {
                try {
                    readAcceptanceStatus();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot read terms and conditions status", e);
                }
            }
        });
    }

    /**
     * Stores the acceptance (now) in the configuration and on the server. Until the server holds
     * it (before the sign-in the credentials are pending), readAcceptanceStatus stores it first.
     */
    public void saveAcceptanceStatus(boolean runOnThread) {
        // Pending is set and saved before the server call. If the call fails or never runs, the
        // next readAcceptanceStatus sends it again.
        configuration.setTermsAcceptancePending(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.save();
        run(runOnThread, new Runnable() {
            public void run() {
                try {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put(ACCEPTED_TERMS_FIELD, String.valueOf(
                            Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()));
                    getPropertiesHandler().setProperties(properties);
                    // Cleared only after setProperties returned. On an exception the flag stays
                    // set.
                    configuration.setTermsAcceptancePending(false);
                    configuration.save();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot save terms and conditions status", e);
                }
            }
        });
    }

    /** @return whether the server holds an acceptance; also stored in the configuration */
    boolean readAcceptanceStatus() throws Exception {
        if (configuration.getTermsAcceptancePending()) {
            // Sends a pending acceptance first, on this thread, so the read below sees it. Its
            // errors are logged inside, so the read still runs.
            saveAcceptanceStatus(false);
        }
        Vector<String> names = new Vector<String>();
        names.add(ACCEPTED_TERMS_FIELD);
        Map<String, String> properties = getPropertiesHandler().getProperties(names);
        // A null map or an empty value counts as not accepted, and that overwrites the local flag.
        boolean accepted = properties != null
                && StringUtil.isNotNullNorEmpty(properties.get(ACCEPTED_TERMS_FIELD));
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Terms and conditions accepted: " + accepted);
        }
        configuration.setTermsAndConditionsAccepted(accepted);
        configuration.save();
        return accepted;
    }

    protected PropertiesHandler getPropertiesHandler() {
        return new PropertiesHandler(controller);
    }

    private void run(boolean runOnThread, Runnable task) {
        // Without a thread the task runs at once, whatever the credentials state.
        if (!runOnThread) {
            task.run();
        } else if (configuration.getCredentialsCheckPending()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Credentials are not ready, terms and conditions not handled");
            }
        } else {
            new Thread(task).start();
        }
    }
}
