package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * The user's family (members and pending invites) as the server last reported it.
 */
public class FamilyHelper {

    private static final String TAG_LOG = FamilyHelper.class.getSimpleName();

    /** The server's error code for a user without a family. */
    static final String NOT_IN_FAMILY = "FAM-1001";

    /**
     * Built lazily under the class lock in getInstance.
     */
    private static FamilyHelper instance;

    private FamilyModel familyModel;
    private boolean familyExists;
    private boolean familyEnabled;

    /**
     * Protected so subclasses can be created; everyone else uses getInstance.
     */
    protected FamilyHelper() {
    }

    public static synchronized FamilyHelper getInstance() {
        if (instance == null) {
            instance = new FamilyHelper();
        }
        return instance;
    }

    /** @return whether the member is the signed-in user */
    public static boolean isMe(FamilyModel.Member member) {
        // false when either user id is null.
        String me = Controller.getInstance().getConfiguration().getUserId();
        return member != null && me != null && me.equals(member.userId);
    }

    public synchronized boolean familyExists() {
        return familyExists;
    }

    /** @return whether the server offers the family to the user (it answered the family call) */
    public synchronized boolean familyEnabled() {
        return familyEnabled;
    }

    /** @return the family last read from the server (empty when there is none) */
    public synchronized FamilyModel getFamilyModel() {
        // Built lazily as the model of an empty object, so callers never get null. The checked
        // JSONException is rethrown unchecked.
        if (familyModel == null) {
            try {
                familyModel = FamilyModel.fromJSON(new JSONObject());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return familyModel;
    }

    public boolean isUserFamilyOwner() {
        // Not synchronized. It reads the model current at this call, which a concurrent update may
        // then replace.
        Vector<FamilyModel.FamilyItem> items = getFamilyModel().getAllFamilyItems();
        for (FamilyModel.FamilyItem item : items) {
            if (item instanceof FamilyModel.Member) {
                FamilyModel.Member member = (FamilyModel.Member) item;
                if (member.isOwner && isMe(member)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getPendingFamilyInviteToken() {
        Object token = Controller.getGlobalProperties().get(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
        // Any stored object is accepted and returned as its toString().
        return token != null ? token.toString() : null;
    }

    /**
     * @return the path of a local copy of the member's profile picture, or null when none is
     * available (only the user's own picture is kept on the device)
     */
    public String getFamilyMemberProfilePicturePath(String userId) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        byte[] picture = configuration.getUserPicture();
        // Only the signed-in user's picture is stored. A picture of 1 byte or less counts as none.
        if (userId == null || !userId.equals(configuration.getUserId()) || picture == null || picture.length <= 1) {
            return null;
        }
        // The name comes from the user id's hashCode in the temp directory. Each call overwrites
        // the same file.
        File file = new File(System.getProperty("java.io.tmpdir"), "profile_picture_" + userId.hashCode());
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(picture);
            } finally {
                // Closed even when the write fails; any failure returns null.
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot write the profile picture", e);
            return null;
        }
    }

    /**
     * Reads the family from the server; announces a change on the bus. Failures keep the last
     * known state.
     */
    public void updateFamilyMembersAndEnabledStatus() {
        try {
            Configuration configuration = Controller.getInstance().getConfiguration();
            JSONObject family;
            try {
                JSONObject response = PropertiesHandler.query(configuration, "family", "get", null, null, "GET");
                JSONObject data = response != null ? response.optJSONObject("data") : null;
                family = data != null ? data.optJSONObject("family") : null;
            } catch (SapiException e) {
                // Only NOT_IN_FAMILY means "no family". Other server errors reach the outer catch
                // and keep the last state.
                if (!NOT_IN_FAMILY.equals(e.getCode())) {
                    throw e;
                }
                family = null;
            }
            // The three fields change together under the lock, so synchronized readers never see a
            // mix of old and new state.
            synchronized (this) {
                familyExists = family != null;
                // Enabled once the server has answered, even when the user has no family.
                familyEnabled = true;
                familyModel = FamilyModel.fromJSON(family != null ? family : new JSONObject());
            }
            // Sent outside the lock, so handlers may call back into the synchronized getters.
            Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage());
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read the family", e);
        }
    }

    /** Joins the family of the invite, then refreshes the family state and items. */
    public void joinFamilyAndTriggerRefresh(String token) throws SapiException, Exception {
        JSONObject invite = new JSONObject();
        invite.put("token", token);
        JSONObject body = new JSONObject();
        body.put("data", invite);
        // If accepting the invite fails, the exception is thrown and nothing is refreshed. The
        // update below swallows its own errors, so the refresh runs even when the read fails.
        PropertiesHandler.query(Controller.getInstance().getConfiguration(), "family/invite", "accept", null, body, "POST");
        updateFamilyMembersAndEnabledStatus();
        Controller controller = Controller.getInstance();
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(controller.getSourcePluginManager().getFamilyPlugin());
        controller.getRefreshTrigger().start(RefreshTrigger.MANUAL, plugins);
    }

    /** @return the message for a failed join: the one for the error code, else the generic one */
    public String getJoinigFamilyUserMessageFromException(SapiException e) {
        Localization localization = Controller.getInstance().getLocalization();
        if (e.getCode() != null) {
            // E.g. code FAM-1001 gives "user_message_for_error__FAM_1001__joiningfamily".
            String key = "user_message_for_error__" + e.getCode().replace('-', '_') + "__joiningfamily";
            String message = localization.getLanguage(key);
            // An empty text, or the key returned as-is, counts as having no specific message.
            if (StringUtil.isNotNullNorEmpty(message) && !key.equals(message)) {
                return message;
            }
        }
        return localization.getLanguage("user_message_for_error__generic__joiningfamily");
    }
}
