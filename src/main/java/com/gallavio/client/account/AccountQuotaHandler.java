package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

/**
 * Reads the user's storage quota from the server (SAPI "profile/quota", action "get") and keeps
 * the last value in the configuration, so it can be shown without a connection.
 */
public class AccountQuotaHandler {

    private static final String TAG_LOG = AccountQuotaHandler.class.getSimpleName();

    private final Configuration configuration;

    public AccountQuotaHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return the quota answered by the server, or null when the answer has no quota
     * @throws Exception on network or SAPI errors
     */
    public AccountQuota getAccountQuota() throws Exception {
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        JSONObject response = sapiHandler.query("profile/quota", "get", null, null, null, "GET");
        SapiResultError.throwIfError(response);
        JSONObject data = response == null ? null : response.optJSONObject("data");
        JSONObject quota = data == null ? null : data.optJSONObject("quota");
        if (quota == null) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "No quota in server response");
            }
            return null;
        }
        return new AccountQuota(quota.getLong("quota"), quota.getLong("free"),
                quota.optLong("used", quota.getLong("quota") - quota.getLong("free")),
                quota.optLong("trash", 0));
    }

    /** The quota saved by the last {@link #saveAccountQuota}, or null when none was saved. */
    public AccountQuota getAccountQuotaWithoutConnection() {
        if (!configuration.hasSavedSpaceQuota()) {
            return null;
        }
        return new AccountQuota(configuration.getOldSpaceQuota(), configuration.getOldSpaceFree(),
                configuration.getOldSpaceUsed(), configuration.getOldSpaceTrash());
    }

    public void saveAccountQuota(AccountQuota quota, Configuration configuration) {
        if (quota == null) {
            return;
        }
        configuration.setOldSpaceQuota(quota.getQuota(), quota.getFree(), quota.getUsed(), quota.getTrash());
        configuration.save();
    }
}
