package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.SystemInformationHandler;
import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Fetches server system information and subscription availability, and stores the results in
 * Configuration.
 */
public class ServerCapsHandler {
    
    private static final String TAG_LOG = "ServerCapsHandler";
    
    private Controller controller;
    private Configuration configuration;
    
    public ServerCapsHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }
    
    public void startServerCapsCheck(final boolean checkCredentialPending, final boolean runOnThread) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startServerCapsCheck");
        }
        // With runOnThread the call returns at once; otherwise the caller blocks through both
        // server requests.
        if (runOnThread) {
            new Thread(new Runnable() {
                public void run() {
                    retrieveServerCapabilities(checkCredentialPending);
                }
            }).start();
        } else {
            retrieveServerCapabilities(checkCredentialPending);
        }
    }
    
    /**
     * Check available subscriptions on the server.
     */
    private void checkAvailableSubscriptions(boolean checkCredentialPending) {
        // If the check request has been made before the end of the credential check
        // don't query the subscriptions
        if (checkCredentialPending && configuration.getCredentialsCheckPending()) {
            // The stored subscription flag keeps its previous value in this case.
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Credentials are not ready to check server caps");
            }
        } else {
            checkAvailableSubscriptions();
        }
    }
    
    /**
     * Check available subscriptions on the server.
     */
    private void checkAvailableSubscriptions() {
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "checkAvailableSubscriptions");
        }
        try {
            SubscriptionHandler subscriptionHandler = new SubscriptionHandler(configuration);
            
            Vector plans = subscriptionHandler.getAvailableSubscriptionPlans(false);
            // A null or empty plan list disables subscriptions.
            setSubscriptionsEnabled(plans != null && plans.size() > 0);
        } catch(NotSupportedCallException e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscriptions are not supported by the server");
            }
            setSubscriptionsEnabled(false);
        } catch (Exception ex) {
            //some server error
            if (Log.isLoggable(Log.ERROR)) {
                // Any other failure leaves the stored subscription flag unchanged.
                Log.error(TAG_LOG, "Cannot check subscriptions", ex);
            }
        }
    }
    
    
    /**
     * Retrieve server capabilities. Currently the only capability
     * we can retrieve is the sapi version, which we store in the configuration
     * and we use to do some client operations.
     */
    private void retrieveServerCapabilities(boolean checkCredentialPending) {
        
        Log.trace(TAG_LOG, "retrieveServerCapabilities");
        JSONObject systemInformation;
        try {
            SystemInformationHandler systemInformationHandler = new SystemInformationHandler(configuration);
            systemInformation = systemInformationHandler.retrieveSystemInformation();
            if (systemInformation != null) {
                updateConfigurationFromResponse(systemInformation);
            }
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot check sapi version, not changing configuration", ex);
            }
        }
        // Runs even when the system information request failed or returned null.
        checkAvailableSubscriptions(checkCredentialPending);
    }
    
    /**
     * Saves the raw reply on every call, before parsing. The configuration is saved again only
     * when the version changes.
     */
    private void updateConfigurationFromResponse(JSONObject systemInformation) {
        // Save in configuration the system information JSONObject
        controller.getConfiguration().saveStringKey("SYSTEM_INFORMATION_JSON", systemInformation.toString());
        
        SystemInformationModel infoModel = SystemInformationModel.fromJSON(systemInformation);
        String sapiv = infoModel.getSapiVersion();
        // When we get the version number we need to parse the server build number
        // so if there is the minus (-) sign in the version we get rid of the build number
        if (sapiv.contains("-")) {
            // Keeps the text before the last '-': "12.3-456" gives "12.3", and "1.0-beta-7" gives
            // "1.0-beta".
            sapiv = sapiv.substring(0, sapiv.lastIndexOf("-"));
        }
        
        if (!sapiv.equals(configuration.getSapiVersion())) {
            Log.debug(TAG_LOG, "updating sapi version in configuration: " + configuration.getSapiVersion() + " -> " + sapiv);
            configuration.setSapiVersion(sapiv);
            configuration.save();
        } else {
            Log.debug(TAG_LOG, "sapi version from server is the same as the one we have in configuration: " + sapiv + " <-> " + configuration.getSapiVersion());
        }
    }
    
    private void setSubscriptionsEnabled(boolean enabled) {
        // Each change is saved at once.
        configuration.setSubscriptionsEnabled(enabled);
        configuration.save();
    }
}
