/*
 * Each nested task sends one family request through query. query wraps the data, posts it with a
 * SAPI handler, and turns an error in the response into a SapiException, so a server refusal takes
 * the same failure path as any other exception. After a successful request the task refreshes
 * members and enabled status through FamilyHelper. Callers pass the task's arguments, such as
 * addresses or a user id, as the execute parameters. Invite also posts the outcome and the
 * addresses on the bus.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

/**
 * The family operations, each run on the server off the UI thread; the family state is read
 * again afterwards and the callback (may be null) gets the outcome on the UI thread.
 */
public class AndroidFamilyAsyncTasks {

    private static final String TAG_LOG = AndroidFamilyAsyncTasks.class.getSimpleName();

    /**
     * Called from onPostExecute, with exactly one of the two methods called for each task that has
     * a callback.
     */
    public interface FamilyOperationCallback {
        void onFamilyOperationSuccess();

        void onFamilyOperationFailure(String errorMessage);
    }

    /** Runs the operation; the result is null on success, else the user message. */
    private abstract static class FamilyTask extends AsyncTask<String, Void, String> {

        protected final Context context;
        private final FamilyOperationCallback callback;

        FamilyTask(Context context, FamilyOperationCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        protected abstract void run(String... args) throws Exception;

        @Override
        protected String doInBackground(String... args) {
            // Fetched before the try block because the catch block needs its localization to build
            // the message.
            AppInitializer appInitializer = AppInitializer.i(context);
            try {
                run(args);
                // The refresh runs only after run succeeds; if the refresh itself throws, the task
                // reports failure even though the request went through.
                FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
                return null;
            } catch (Exception e) {
                Log.error(TAG_LOG, "Family operation failed", e);
                String message = LocalizationUtils.getMessageFromException(e, appInitializer.getLocalization());
                // Null means success, so a missing message is replaced by an empty string to keep
                // it a failure.
                return message != null ? message : "";
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // With no callback nothing more happens here, although Invite still posts its bus
            // message afterwards.
            if (callback == null) {
                return;
            }
            if (error == null) {
                callback.onFamilyOperationSuccess();
            } else {
                callback.onFamilyOperationFailure(error);
            }
        }

        /** A SAPI call; an error in the response is thrown as a SapiException. */
        protected JSONObject query(String name, String action, JSONObject data) throws Exception {
            Configuration configuration = AppInitializer.i(context).getConfiguration();
            SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
            // When there is no data no body is sent, as with leave and delete; otherwise the data
            // is wrapped as {"data": data}.
            JSONObject body = null;
            if (data != null) {
                body = new JSONObject();
                body.put("data", data);
            }
            JSONObject response = sapiHandler.query(name, action, null, null, body, "POST");
            SapiResultError.throwIfError(response);
            return response;
        }

        /**
         * For example, emails("one", "two") gives {"emails": ["one", "two"]}.
         */
        protected static JSONObject emails(String... addresses) throws Exception {
            JSONArray list = new JSONArray();
            for (String a : addresses) {
                list.put(a);
            }
            JSONObject data = new JSONObject();
            data.put("emails", list);
            return data;
        }
    }

    /** Creates the family. */
    public static class Save extends FamilyTask {
        public Save(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        /** The operation name the server records for the creation. */
        protected String getFamilyOpName() {
            // Protected and not final, so a subclass can send a different origin value.
            return "createfamily";
        }

        @Override
        protected void run(String... args) throws Exception {
            JSONObject data = new JSONObject();
            data.put("origin", getFamilyOpName());
            // Sends {"data": {"origin": "createfamily"}} for the save action.
            query("family", "save", data);
        }
    }

    /** Invites the given e-mail addresses; the outcome also goes on the bus as a FamilyInvitesMessage. */
    public static class Invite extends FamilyTask {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes values written in the
         * background visible to the UI-thread callbacks.
         */
        private String[] addresses;

        /**
         * With no callback, the bus message is the only way the outcome is reported.
         */
        public Invite(Context context) {
            this(context, null);
        }

        public Invite(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void run(String... addresses) throws Exception {
            this.addresses = addresses;
            query("family/invite", "send", emails(addresses));
        }

        @Override
        protected void onPostExecute(String error) {
            // The callback runs first, then the bus message is sent.
            super.onPostExecute(error);
            // Sends SENT with a null error on success, or FAILED with the message otherwise.
            Bus.getInstance().sendMessage(new FamilyInvitesMessage(error == null ? FamilyInvitesMessage.SENT
                    : FamilyInvitesMessage.FAILED, error, addresses));
        }
    }

    /** Cancels the invites of the given e-mail addresses. */
    public static class RemoveInvites extends FamilyTask {
        public RemoveInvites(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void run(String... addresses) throws Exception {
            query("family/invite", "delete", emails(addresses));
        }
    }

    /** Removes the member with the given user id. */
    public static class RemoveFamilyUser extends FamilyTask {
        public RemoveFamilyUser(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void run(String... userIds) throws Exception {
            JSONObject data = new JSONObject();
            // Only the first id is used; calling with no id throws, and the exception is reported
            // as a failure like any other.
            data.put("userid", userIds[0]);
            query("family/member", "delete", data);
        }
    }

    /** The signed-in member leaves the family. */
    public static class Exit extends FamilyTask {
        public Exit(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void run(String... args) throws Exception {
            query("family", "leave", null);
        }
    }

    /** The owner deletes the family. */
    public static class Delete extends FamilyTask {
        public Delete(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void run(String... args) throws Exception {
            query("family", "delete", null);
        }
    }

    /** Reads the members and invites again. */
    public static class UpdateFamilyMembers extends FamilyTask {
        public UpdateFamilyMembers(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void run(String... args) {
            // the refresh that follows every operation is all this task does
        }
    }
}
