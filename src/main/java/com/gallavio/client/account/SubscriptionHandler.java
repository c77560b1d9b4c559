package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handler for account subscriptions.
 *
 */
public class SubscriptionHandler {

    /**
     * Subscription data returned by the server after saving a plan.
     */
    public static class SaveSubscriptionPlanResponse {

        private String plan;
        private String lastStatusChange;
        private String migrateToPlan;
        private String status;
        private String activated;
        private String nextRenewal;

        /**
         * Extracts the relevant data from the JSON response.
         *
         * @param jsonSapiSaveSubscriptionPlanResponse the response received after a save subscription plan call executed against
         * the SAPI.
         * @return the extracted {@link SaveSubscriptionPlanResponse} instance.
         * @throws JSONException if the passed JSON object has a wrong format (ex. missing data)
         */
        public static SaveSubscriptionPlanResponse from(JSONObject jsonSapiSaveSubscriptionPlanResponse)
        throws JSONException {
            SaveSubscriptionPlanResponse sspr = new SaveSubscriptionPlanResponse();

            // Throws JSONException if the response lacks the data or subscription object.
            JSONObject subscriptionData =
                jsonSapiSaveSubscriptionPlanResponse.getJSONObject("data").getJSONObject("subscription");

            // Fields read with optString become an empty string when missing; status and plan are
            // required and throw if absent.
            sspr.setLastStatusChange(subscriptionData.optString("laststatuschange"));
            sspr.setMigrateToPlan(subscriptionData.optString("migratetoplan"));
            sspr.setStatus(subscriptionData.getString("status"));
            sspr.setNextRenewal(subscriptionData.optString("nextrenewal"));
            sspr.setActivated(subscriptionData.optString("activated"));
            sspr.setPlan(subscriptionData.getString("plan"));

            return sspr;
        }

        public String getPlan() {
            return plan;
        }

        public void setPlan(String plan) {
            this.plan = plan;
        }
        public String getMigrateToPlan() {
            return migrateToPlan;
        }
        public void setMigrateToPlan(String migrateToPlan) {
            this.migrateToPlan = migrateToPlan;
        }

        public String getActivated() {
            return activated;
        }
        public void setActivated(String activated) {
            this.activated = activated;
        }

        public String getNextRenewal() {
            return nextRenewal;
        }

        public String getStatus() {
            return status;
        }

        public String getLastStatusChange() {
            return lastStatusChange;
        }
        public void setLastStatusChange(String lastStatusChange) {
            this.lastStatusChange = lastStatusChange;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setNextRenewal(String nextRenewal) {
            this.nextRenewal = nextRenewal;
        }

    }

    // --------------------------------------------------------------- Constants
    private static final String TAG_LOG = SubscriptionHandler.class.getSimpleName();

    // ------------------------------------------------------------ Private data

    private final boolean showInactivePlans;

    private SapiHandler sapiHandler;

    // ------------------------------------------------------------ Constructor

    public SubscriptionHandler(Configuration config) {
        // The handler is built before the null check, and the default createSapiHandler
        // dereferences config, so a null config fails here unless a subclass overrides it.
        sapiHandler = createSapiHandler(config);

        if (config != null) {
            showInactivePlans = config.isShowInactiveSubscriptionsEnabled();
        } else {
            // Without a configuration, inactive plans are not filtered out by the
            // showInactivePlans check.
            showInactivePlans = true;
        }
    }

    // ---------------------------------------------------------- Public methods

    /**
     * Creates a {@link SapiHandler} instance.
     *
     * @param config configuration used to build the {@link SapiHandler}
     *
     * @return new {@link SapiHandler} instance
     */
    protected SapiHandler createSapiHandler(Configuration config) {
        // Subclasses can override this to supply a different SapiHandler, which is the only way a
        // null config gets past the constructor.
        return new SapiHandler(config, config.getCredentialsProvider());
    }

    /**
     * Get the list of available subscription plans by invoking a query function
     * @param orderedByPrice true if the plans must be ordered by price
     * @return a Vector with 0 or more <code>SubscriptionPlan</code> instances,
     * null if no response was received
     * @throws com.gallavio.sapisync.NotSupportedCallException
     * @throws java.io.IOException
     * @throws com.gallavio.sapisync.SapiException in case of SAPI error as response
     * @throws Exception
     */
    public Vector getAvailableSubscriptionPlans(boolean orderedByPrice) throws
    NotSupportedCallException, IOException,
    Exception {
        Vector result = new Vector();
        //
        // Call query with empty parameters
        ///
        JSONObject response = handleSapiQuery("subscription/plan",
                                              "get", null, null, null, "GET");
        // A null response yields a null result rather than an empty Vector, so callers must tell
        // the two apart.
        if (response == null) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot find available subscriptions");
            }
            result = null;
        } else {
            // If the response carries an error this call always throws, so the parsing below runs
            // only on error-free responses.
            if (SapiResultError.hasError(response)) {
                checkForCommonSapiErrorCodesAndThrowSapiException(response);
            }
            JSONObject dataObject = response.getJSONObject("data");
            if (dataObject != null) {
                JSONArray plans = dataObject.getJSONArray("plans");
                for(int i = 0 ; i < plans.length() ; ++i) {
                    JSONObject plan = plans.getJSONObject(i);
                    String name = plan.getString("name");
                    String displayName = plan.getString("displayname");
                    String description = plan.getString("description");
                    String messageCode = null;

                    if(plan.has("messagecode")) {
                        messageCode = plan.getString("messagecode");
                    }

                    // activateable and default are required fields; a missing one throws
                    // JSONException and aborts the whole list.
                    boolean activateable = plan.getBoolean("activateable");

                    // Plans that are not activateable are parsed here when showInactivePlans is
                    // set, but only activateable plans are ever added below.
                    if(activateable || showInactivePlans) {
                        // The price is handled as a string
                        double price =
                            Double.parseDouble(plan.getString("price"));

                        String currency = null;
                        if(plan.has("currency")) {
                            currency = plan.getString("currency");
                        }

                        String quota = null;
                        if(plan.has("quota")) {
                            quota = plan.getString("quota");
                        }

                        String period = null;
                        if(plan.has("period")) {
                            period = plan.getString("period");
                        }

                        boolean isDefault = plan.getBoolean("default");

                        if (activateable) {
                            SubscriptionPlan subPlan = new SubscriptionPlan(name, displayName,
                                    description, messageCode, price, activateable, currency, quota, period, isDefault);

                            // Insertion sort by ascending price, placed before the first strictly
                            // higher price, so equal prices keep server order; e.g. prices 5, 2, 5
                            // give 2, 5, 5 with the first 5 ahead.
                            if(orderedByPrice) {
                                boolean added = false;
                                // Plans are ordered by price
                                for (int j = 0; j < result.size(); j++) {
                                    SubscriptionPlan existingSubPlan = (SubscriptionPlan) result.get(j);
                                    if (price < existingSubPlan.getPrice()) {
                                        result.insertElementAt(subPlan, j);
                                        added = true;
                                        break;
                                    }
                                }

                                if (!added) {
                                    result.addElement(subPlan);
                                }
                            } else {
                                result.addElement(subPlan);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the information of the current user subscription by invoking a query function.
     *
     * If the response contains no data, null is returned.
     *
     * @return the current <code>SubscriptionInfo</code> instance if any,
     * null otherwise.
     * @throws com.gallavio.sapisync.NotSupportedCallException
     * @throws java.io.IOException
     * @throws com.gallavio.sapisync.SapiException in case of SAPI error as
     * response
     * @throws Exception
     */
    public SubscriptionInfo getCurrentSubscriptionInfo() throws
    NotSupportedCallException, IOException,
    Exception {

        SubscriptionInfo subInfo = null;
        //
        // Call query with empty parameters
        ///
        JSONObject response = handleSapiQuery("subscription",
                                              "get", null, null, null, "GET");
        // A null response here is passed straight on, unlike getAvailableSubscriptionPlans, which
        // checks for null first.
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
        JSONObject dataObject = response.getJSONObject("data");
        if (dataObject != null) {
            JSONObject subscription = dataObject.getJSONObject("subscription");

            // plan and status are required; nextrenewal and deletedate stay null when absent.
            String planName = subscription.getString("plan");

            String nextRenewal = null;
            if(subscription.has("nextrenewal")) {
                nextRenewal = subscription.getString("nextrenewal");
            }

            String deleteDate = null;
            if(subscription.has("deletedate")) {
                deleteDate = subscription.getString("deletedate");
            }

            String status = subscription.getString("status");

            subInfo = new SubscriptionInfo(planName, nextRenewal,
                                           deleteDate, status);
        } else {
            Log.error(TAG_LOG, "Cannot find current subscription in server response");
        }
        return subInfo;
    }

    /**
     * Save a subscription plan.
     *
     * @param plan the <code>SubscriptionPlan</code> that the subscription
     * should match
     * @return a object containing the data of the saved subscription as returned by the server.
     * @throws com.gallavio.sapisync.NotSupportedCallException
     * @throws java.io.IOException
     * @throws com.gallavio.sapisync.SapiException in case of SAPI error as
     * response
     * @throws Exception
     */
    public SaveSubscriptionPlanResponse saveSubscriptionPlan(SubscriptionPlan plan)
    throws NotSupportedCallException, IOException, Exception {

        // The request body has the shape data.subscription.plan with the plan name.
        JSONObject subscription = new JSONObject();
        subscription.put("plan", plan.getName());

        JSONObject data = new JSONObject();
        data.put("subscription", subscription);

        JSONObject saveSubscriptionPlanRequestBody = new JSONObject();
        saveSubscriptionPlanRequestBody.put("data", data);

        //
        // Call save with the subscription
        ///
        JSONObject jSubscriptionPlanResponse =
            handleSapiQuery("subscription",
                "save", null, null, saveSubscriptionPlanRequestBody, "POST");
        if (SapiResultError.hasError(jSubscriptionPlanResponse)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(jSubscriptionPlanResponse);
        }
        // Parsing needs data.subscription with status and plan, or a JSONException is thrown.
        SaveSubscriptionPlanResponse response =
                SaveSubscriptionPlanResponse.from(jSubscriptionPlanResponse);
        return response;
    }

    /**
     * Get a subscription by plan name
     *
     * @param planName The name of the plan to retrieve
     * @return the <code>SubscriptionPlan</code> by plan name
     * @throws com.gallavio.sapisync.NotSupportedCallException
     * @throws java.io.IOException
     * @throws com.gallavio.sapisync.SapiException in case of SAPI error as
     * response
     * @throws Exception
     */
    public SubscriptionPlan getCurrentSubscriptionByPlan(String planName)
    throws NotSupportedCallException, IOException, Exception {

        SubscriptionPlan subPlan = null;
        //
        // Call query with the plan name as parameter
        ///
        Vector params = new Vector();
        // The plan name is appended raw to the query parameter, with no encoding.
        params.addElement("name=" + planName);
        JSONObject response = handleSapiQuery("subscription/plan",
                                              "get", params, null, null, "GET");
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
        JSONObject dataObject = response.getJSONObject("data");
        if (dataObject != null) {
            JSONArray plans = dataObject.getJSONArray("plans");
            // Only the first returned plan is used; an empty plans array throws here.
            JSONObject plan = plans.getJSONObject(0);

            String name = plan.getString("name");
            String displayName = plan.getString("displayname");
            String description = plan.getString("description");
            String messageCode = null;

            if(plan.has("messagecode")) {
                messageCode = plan.getString("messagecode");
            }

            boolean activateable = plan.getBoolean("activateable");
            double price = 0.0;
            // Throws NumberFormatException if the price string is not a number.
            price = Double.parseDouble(plan.getString("price"));
            String currency = null;
            if(plan.has("currency")) {
                currency = plan.getString("currency");
            }
            String quota = null;
            if(plan.has("quota")) {
                quota = plan.getString("quota");
            }
            String period = null;
            if(plan.has("period")) {
                period = plan.getString("period");
            }

            boolean isDefault = plan.getBoolean("default");

            subPlan = new SubscriptionPlan(name, displayName,
                                           description, messageCode, price, activateable, currency, quota, period, isDefault);
        }
        return subPlan;
    }

    /**
     * Cancel current subscription plan
     *
     * @throws com.gallavio.sapisync.NotSupportedCallException
     * @throws java.io.IOException
     * @throws com.gallavio.sapisync.SapiException in case of SAPI error as
     * response
     * @throws Exception
     */
    public void cancelSubscriptionPlan()
    throws NotSupportedCallException, IOException, Exception {
        //
        // Call cancel with empty parameters
        ///
        JSONObject response = null;
        // Sends the same cancel request as unsubscribe.
        response = handleSapiQuery("subscription",
                                   "cancel",
                                   null, null, null, "POST");
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
    }

    /**
     * Cancel the current subscription.
     *
     * @throws com.gallavio.sapisync.NotSupportedCallException
     * @throws java.io.IOException in case of IO error
     * @throws com.gallavio.sapisync.SapiException in case of SAPI error as
     * response
     * @throws Exception
     */
    public void unsubscribe()
    throws NotSupportedCallException, IOException, Exception {
        //
        // Call cancel with empty parameters
        ///
        JSONObject response = null;
        response = handleSapiQuery("subscription",
                                   "cancel",
                                   null, null, null, "POST");
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
    }

    // ------------------------------------------------------- Private methods

    /**
     * Extract all SAPI errors from the SAPI response and throw a {@link SapiException}.
     *
     * This method always throws.
     *
     * @param sapiResponse the SAPI response
     *
     * @throws SapiException with the extracted SAPI error code (or {@link SapiException.Unknown} if
     * no error code was extracted)
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject sapiResponse)
    throws SapiException {
        // Callers invoke this only after SapiResultError.hasError is true; it never returns
        // normally.
        SapiResultError error = SapiResultError.extractFromSapiResponse(sapiResponse);

        // In case of error code exception
        if (!error.code.isEmpty()) {
            // A non-empty error code is thrown with its cause; otherwise the generic unknown
            // exception below is thrown.
            throw new SapiException(error.code, error.cause);
        }

        // No error code found in the response: unknown exception
        throw new SapiException.Unknown();
    }

    /**
     * Handles a query to the SAPIs and returns the response.
     *
     * @param name the SAPI name to be queried
     * @param action the SAPI action to be invoked
     * @param params the list of parameters of the query
     * @param headers the headers of the request
     * @param body the data that must be sent in case the method type is post
     * @param method the HTTP method to be used
     * @return the JSON response of the SAPI
     * @throws Exception in case of error during the query
     */
    private JSONObject handleSapiQuery(String name,
                                       String action,
                                       Vector params,
                                       Hashtable headers,
                                       JSONObject body,
                                       String method)
    throws Exception {
        // Invoking the SAPI query
        return sapiHandler.query(name, action, params, headers, body, method);
    }


}
