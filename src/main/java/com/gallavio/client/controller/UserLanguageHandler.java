/*
 * Reports the device's default language to the server as the portal.language property and keeps a
 * "language reported" flag in Configuration. saveUserLanguageStatus runs the sequence either on
 * the calling thread or on a new background thread, and the background path does nothing while a
 * credentials check is pending. Each run first reads the property back from the server to refresh
 * the flag, then writes the language only if the flag is still false. Exceptions are only printed.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class UserLanguageHandler  {

    private static final String PORTAL_LANGUAGE_FIELD = "portal.language";

    private static final String TAG_LOG = UserLanguageHandler.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;


    public UserLanguageHandler(Controller controller) {
        this.controller = controller;
        configuration = controller.getConfiguration();
    }

    public void saveUserLanguageStatus(boolean runOnThread) {
         if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Saving Language status");
        }

        if (runOnThread) {
            // Returns at once; any failure in the thread is printed there and never reaches the
            // caller.
            new SetUserLanguageThread().start();
        } else {
            try {
                setUserLanguageStatus();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void setUserLanguageStatus()throws Exception{
        // Refreshing the flag from the server first means an already stored language is not sent
        // again.
        getUserLanguageStatus();
        if (!configuration.isLanguageReported()) {
            PropertiesHandler propertiesHandler = getPropertiesHandler();
            HashMap<String, String> properties = new HashMap<String, String>();
            // Only the language code of the default locale is sent (for example "en"), not the
            // country part.
            String locale = Locale.getDefault().getLanguage();
            properties.put(PORTAL_LANGUAGE_FIELD, locale);
            propertiesHandler.setProperties(properties);
        }

    }

    protected void getUserLanguageStatus()throws Exception{
        PropertiesHandler propertiesHandler = getPropertiesHandler();
        Vector property = new Vector();
        property.add(PORTAL_LANGUAGE_FIELD);

        // With no handler the flag is left unchanged, but the configuration is still saved below.
        if (propertiesHandler!=null) {

            // A null response counts as not reported; otherwise a non-empty result sets the flag
            // to true and an empty one sets it to false.
            if(propertiesHandler.getProperties(property)!=null)
                if (propertiesHandler.getProperties(property).size() > 0) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Language already reported");
                    }
                    configuration.setLanguageReported(true);
                } else {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Language not reported");
                    }
                    configuration.setLanguageReported(false);
                }
            else{
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Language not accepted due response is null");
                }

                configuration.setLanguageReported(false);
            }

        }

        configuration.save();

    }


    /**
     * Returns a new handler on every call, so one setUserLanguageStatus run uses two handlers.
     * Being protected, it can be overridden.
     */
    protected PropertiesHandler getPropertiesHandler() {
        return new PropertiesHandler(controller);
    }

    private class SetUserLanguageThread extends Thread {
        @Override
        public void run() {
            // While credentials are pending, this run neither reads nor writes the property; a
            // later call has to retry.
            if (configuration.getCredentialsCheckPending()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Credentials are not ready, unable to set terms and conditions to accepted");
                }
            } else {
                try {
                    setUserLanguageStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
