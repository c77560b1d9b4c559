/*
 * Shows the list of family members and offers only the actions the current user may take: a family
 * owner gets an invite button and a delete-family menu entry, any other member gets an exit-family
 * menu entry. The choice is made by swapping between two MembersViewState objects, recomputed from
 * FamilyHelper whenever the view is created or refreshed, and menu and button handling is
 * delegated to whichever state is current. Delete and exit follow the same path: network check,
 * OK/Cancel question, progress dialog, background task, then a callback that closes the dialog,
 * shows a toast and, on success, asks the MembersFragmentManager to dismiss the fragment. While
 * attached, the fragment listens on the shared Bus for invite results, family model changes and
 * profile updates, and moves the resulting UI work onto the main thread.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.telus.cloudapp.R;

import java.util.Vector;

/**
 * This class is responsible for the fragment that allows to manage the family
 * members. Managing family members includes showing the family members and, if
 * the user is the family owner, to invite new people, delete the family, etc.
 *
 */
public class FamilyMembersFragment extends BasicFragment implements
        BusMessageHandler {

    private static final String TAG_LOG = FamilyMembersFragment.class
            .getSimpleName();
    /**
     * Sentinel for "no progress dialog showing", progressDialogId's starting value;
     * dismissProgressDialog() compares progressDialogId against it and resets to it.
     */
    private static final int NO_PROGRESS_DIALOG = Integer.MIN_VALUE;

    /**
     * The listener. The classes that use this fragment must implement this
     * interface.
     */
    public interface MembersFragmentManager {
        /**
         * Called only from requestFragmentDismiss, after a delete or exit task reports success.
         */
        void dismissFamilyMembersFragment();
    }

    /**
     * Set by the host through setMembersFragmentManager and null until then;
     * requestFragmentDismiss checks for null before calling it.
     */
    MembersFragmentManager membersFragmentManager;

    ListView mListView;
    /**
     * Both are filled in onCreateView from the Controller singleton; the dialog, toast and monitor
     * methods read them, so those methods must not run before the view has been created.
     */
    Localization localization;
    Controller controller;

    // ------------------------------------------------------------------------
    //  Views
    // ------------------------------------------------------------------------
    private final MembersViewState STATE_NOT_OWNER = new NonOwnerViewState();
    /**
     * The two state objects are created once per fragment and reused; as inner classes they reach
     * the fragment's button and dialog methods directly.
     */
    private final MembersViewState STATE_OWNER = new OwnerViewState();
    /**
     * Starts as the non-owner state and is replaced by updateMembersViewState;
     * onCreateOptionsMenu, onOptionsItemSelected and refreshFamilyViews all act through whatever
     * state is current.
     */
    MembersViewState membersViewState = STATE_NOT_OWNER;
    /**
     * Looked up in onCreateView; the current state sets its visibility and click listener, and
     * onFamilyInviteFailure anchors the snackbar on it while it is visible.
     */
    FloatingActionButton floatingInviteButton;
    private View floatingInviteButtonContainer;

    // This is used to know if there is a delete/exit progress dialog being displayed
    int progressDialogId = NO_PROGRESS_DIALOG;


    /**
     * Sets the object that will be notified when the user performs operations
     * in this fragment.
     *
     * @param membersFragmentManager
     */
    public void setMembersFragmentManager(MembersFragmentManager membersFragmentManager) {
        this.membersFragmentManager = membersFragmentManager;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
                            ) {
        View v = inflater.inflate(R.layout.frafamilymembers, container, false);

        mListView = (ListView) v.findViewById(R.id.frafamilymembers_list);
        // Without this call, onCreateOptionsMenu would not be invoked for this fragment, and
        // neither the owner nor the non-owner menu entries would appear.
        setHasOptionsMenu(true);

        floatingInviteButton = (FloatingActionButton) v.findViewById(R.id.frafamilymembers_invite_fab);
        floatingInviteButtonContainer = v.findViewById(R.id.frafamilymembers_fab_container);

        controller = Controller.getInstance();
        localization = controller.getLocalization();

        // Picks the state before the first onResume; the button and the list themselves are only
        // updated later by refreshFamilyViews, which onResume reaches through refreshAllViews.
        updateMembersViewState();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The purpose of this method is to keep the instance of the fragment when the
        // configuration changes. This is needed to avoid having to reinitialize the
        // view when the user phone is rotated.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh all the views based on data that might have change while this view
        // was paused.
        refreshAllViews();
    }

    /**
     * Refreshes all the views controlled by this fragment. Use this method when
     * the data may have changed while the view was not visible and it may be
     * out of sync with the actual data model.
     */
    public void refreshAllViews() {
        // Ownership is read again before the views are redrawn, so the list, the invite button and
        // the menu all reflect a change of owner that happened since the last pass.
        updateMembersViewState();
        refreshFamilyViews();

        // This method is needed to force the menu options to be redrawn when this
        // view is shown after a paused state
        getContainerActivity().invalidateOptionsMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add an additional element at the end of the list to avoid that the invite button
        // can hide the last value
        View footer = LayoutInflater.from(mListView.getContext()).inflate(R.layout.vwlistfooter, mListView, false);
        // Added here in onViewCreated, before onResume calls refreshFamilyViews and sets the first
        // adapter on the list.
        mListView.addFooterView(footer);
    }

    private void refreshFamilyViews() {
        // Update the list of family members
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        FamilyModel familyModel = familyHelper.getFamilyModel();
        Vector<FamilyModel.FamilyItem> familyItems = familyModel.getAllFamilyItems();

        // A new adapter is built on every refresh from the full item list of the family model,
        // replacing the previous adapter instead of updating it.
        mListView.setAdapter(new FamilyItemsListAdapter(familyItems, (Screen) getContainerActivity()));

        // The current state shows or hides the invite button to match the ownership found by
        // updateMembersViewState.
        getMembersViewState().updateViews();
    }

    protected void updateMembersViewState() {
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        boolean userIsOwner = familyHelper.isUserFamilyOwner();

        // For example, if FamilyHelper reports that the user owns the family, STATE_OWNER is
        // chosen, and the next refresh shows the invite button and inflates the menu that holds
        // the delete entry.
        membersViewState = userIsOwner ? STATE_OWNER : STATE_NOT_OWNER;
    }

    protected MembersViewState getMembersViewState() {
        return membersViewState;
    }

    //----------------------------------------------------------------------------------
    // Options Menu
    //----------------------------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The state inflates its own menu resource, so the entries follow the state chosen at the
        // last refresh; refreshAllViews invalidates the menu so that this method runs again.
        membersViewState.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = membersViewState.onOptionsItemSelected(item);

        // An item id that the current state does not match returns false and falls back to the
        // superclass handling.
        return result || super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------
    // Delete family logic
    //----------------------------------------------------------------------------------
    private void onDeleteFamilyMenuClicked() {
        // The network is checked before asking, so when offline the user sees only the toast and
        // no confirmation dialog.
        if (isNetworkConnected()) {
            showDeleteFamilyConfirmationDialog();
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void showDeleteFamilyConfirmationDialog() {
        // The OK runnable starts the delete flow; the cancel runnable is empty, so cancelling
        // leaves the family and the screen unchanged.
        controller
                .getDisplayManager()
                .askOkCancelQuestion(
                        (Screen)getContainerActivity(),
                        localization.getLanguage("family_delete_dialog_message"),
                        new Runnable() {
                            @Override
                            public void run() {
                                onDeleteFamilyConfirmationOk();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to do
                            }
                        }, 0);
    }

    //----------------------------------------------------------------------------------
    // Exit family logic
    //----------------------------------------------------------------------------------
    private void onExitFamilyMenuClicked() {
        if (isNetworkConnected()) {
            showExitFamilyConfirmationDialog();
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void showExitFamilyConfirmationDialog() {
        // Same question flow as for delete, with the exit message, and onLeaveFamilyConfirmationOk
        // runs on OK.
        controller.getDisplayManager().askOkCancelQuestion(
                (Screen) getContainerActivity(),
                localization.getLanguage("family_exit_dialog_message"),
                new Runnable() {
                    @Override
                    public void run() {
                            onLeaveFamilyConfirmationOk();
                        }
                    },
                new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to do
                    }
                }, 0);
    }

    //----------------------------------------------------------------------------------
    // Progress dialog logic
    //----------------------------------------------------------------------------------
    private void showDeleteFamilyProgressDialog() {
        showProgressDialog(localization.getLanguage("family_delete_progress_message"));
    }

    private void showExitFamilyProgressDialog() {
        showProgressDialog(localization.getLanguage("family_exit_progress_message"));
    }

    private void showProgressDialog(String message) {
        DisplayManager displayManager = controller.getDisplayManager();
        // The returned id is kept so that dismissProgressDialog can later close this specific
        // dialog.
        progressDialogId = displayManager.showProgressDialog((Screen) getContainerActivity(), message);
    }

    private void dismissProgressDialog() {
        // Does nothing when no id is stored; resetting the id to the sentinel afterwards makes a
        // repeated call harmless.
        if(progressDialogId != NO_PROGRESS_DIALOG) {
            controller.getDisplayManager().dismissProgressDialog((Screen) getContainerActivity(), progressDialogId);
            progressDialogId = NO_PROGRESS_DIALOG;
        }
    }

    //----------------------------------------------------------------------------------
    // Family tasks
    //----------------------------------------------------------------------------------
    private void fireLeaveFamilyTask() {
        // The callback from createExitFamilyCallback closes the progress dialog that
        // onLeaveFamilyConfirmationOk opened just before this task starts.
        AndroidFamilyAsyncTasks.Exit exitTask = new AndroidFamilyAsyncTasks.Exit(getContainerActivity(), createExitFamilyCallback());
        exitTask.execute();
    }

    private void fireDeleteFamilyTask() {
        // The callback from createDeleteFamilyCallback closes the progress dialog that
        // onDeleteFamilyConfirmationOk opened just before this task starts.
        AndroidFamilyAsyncTasks.Delete deleteTask = new AndroidFamilyAsyncTasks.Delete(getContainerActivity(), createDeleteFamilyCallback());
        deleteTask.execute();
    }

    //----------------------------------------------------------------------------------
    // Monitor reporting
    //----------------------------------------------------------------------------------
    private void onLeaveFamilyConfirmationOk() {
        // The dialog is shown before the task is started, so its id is already stored when the
        // task callback calls dismissProgressDialog.
        showExitFamilyProgressDialog();

        fireLeaveFamilyTask();

        // Reports a family-hub event whose action is the localized leave tag; both the tag and the
        // action text come from localization keys.
        MonitorReporter.reportEvent(getActivity(), localization.getLanguage("monitor_tag_family_hub"), createBundleWithActionName("monitor_tag_family_leave"));
    }

    private void onDeleteFamilyConfirmationOk() {
        showDeleteFamilyProgressDialog();

        fireDeleteFamilyTask();

        // Same event as for leaving, but with the localized delete action.
        MonitorReporter.reportEvent(getActivity(), localization.getLanguage("monitor_tag_family_hub"), createBundleWithActionName("monitor_tag_family_delete"));
    }

    private Bundle createBundleWithActionName(String actionTagName) {
        final Bundle result = new Bundle();
        // Both the bundle key and its value are looked up through localization: the key from
        // monitor_tag_action and the value from the given key, such as monitor_tag_family_delete.
        result.putString(localization.getLanguage("monitor_tag_action"), localization.getLanguage(actionTagName));
        return result;
    }

    //----------------------------------------------------------------------------------
    // Utils
    //----------------------------------------------------------------------------------
    private boolean isNetworkConnected() {
        // A new NetworkStatus is created for each check and asked for its current connection
        // state.
        return PlatformFactory.createNetworkStatus().isConnected();
    }

    //----------------------------------------------------------------------------------
    // Callback creation methods
    //----------------------------------------------------------------------------------
    private AndroidFamilyAsyncTasks.FamilyOperationCallback createExitFamilyCallback() {
        // On success the dialog closes, a localized success toast appears and the host is asked to
        // dismiss the fragment; on failure only the dialog closes and the task's error text is
        // shown, so the fragment stays open.
        return new AndroidFamilyAsyncTasks.FamilyOperationCallback() {
            @Override
            public void onFamilyOperationSuccess() {
                // Dismiss the progress dialog
                dismissProgressDialog();

                Toast.makeText(getContainerActivity(), localization.getLanguage("family_exit_success_message"), Toast.LENGTH_SHORT).show();

                requestFragmentDismiss();
            }

            @Override
            public void onFamilyOperationFailure(String errorMessage) {
                // Dismiss the progress dialog
                dismissProgressDialog();

                // Inform the user of the error
                Toast.makeText(getContainerActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private AndroidFamilyAsyncTasks.FamilyOperationCallback createDeleteFamilyCallback() {
        // Same shape as the exit callback, but with the delete success message; a failure again
        // keeps the fragment open and shows the task's error text.
        return new AndroidFamilyAsyncTasks.FamilyOperationCallback() {
            @Override
            public void onFamilyOperationSuccess() {
                // Dismiss the progress dialog
                dismissProgressDialog();

                Toast.makeText(getContainerActivity(), localization.getLanguage("family_delete_success_message"), Toast.LENGTH_SHORT).show();

                requestFragmentDismiss();
            }

            @Override
            public void onFamilyOperationFailure(String errorMessage) {
                // Dismiss the progress dialog
                dismissProgressDialog();

                Toast.makeText(getContainerActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        };
    }

    protected void requestFragmentDismiss() {
        // When no manager has been set, a successful operation leaves the fragment on screen.
        if (membersFragmentManager != null) {
            membersFragmentManager.dismissFamilyMembersFragment();
        }
    }

    /**
     * The different view states this view can have, between being or not owner
     * of the family.
     */
    private interface MembersViewState {
        /**
         * Each state implements the three operations that differ between owner and non-owner; the
         * fragment calls them only through membersViewState.
         */
        void updateViews();
        void onCreateOptionsMenu (Menu menu, MenuInflater inflater);
        boolean onOptionsItemSelected(MenuItem item);
    }

    private class NonOwnerViewState implements  MembersViewState {

        @Override
        public void updateViews() {
            // If the user is not the owner, hide the invite button
            floatingInviteButtonContainer.setVisibility(View.GONE);
            // The container and the button are both hidden, and the listener is cleared so that
            // the hidden button cannot open the invite screen.
            floatingInviteButton.setVisibility(View.GONE);
            floatingInviteButton.setOnClickListener(null);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_family_show_members_non_owner, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result;

            // Only the exit entry is handled here; any other id returns false so that the fragment
            // passes it to the superclass.
            switch (item.getItemId()) {
                case R.id.menu_exit_family:
                    onExitFamilyMenuClicked();
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }
    }

    private class OwnerViewState implements MembersViewState {

        @Override
        public void updateViews() {
            // If the user is the family owner, show the invite button
            floatingInviteButtonContainer.setVisibility(View.VISIBLE);
            floatingInviteButton.setVisibility(View.VISIBLE);
            // A new listener is attached on every refresh; it goes through showInviteView, which
            // checks the network before opening the invite screen.
            floatingInviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                        showInviteView();
                    }
            });
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_family_show_members_owner, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result;

            // Only the delete entry is handled here; any other id returns false and falls through
            // to the superclass.
            switch (item.getItemId()) {
                case R.id.menu_delete_family:
                    onDeleteFamilyMenuClicked();
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setUserVisibleHint(true);

        // These registrations pair with the unregistrations in onDetach, so bus messages reach
        // this fragment only while it is attached; receiveMessage dispatches them by message type.
        Bus.getInstance().registerMessageHandler(FamilyInvitesMessage.class, this);
        Bus.getInstance().registerMessageHandler(FamilyModelChangeBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setUserVisibleHint(false);

        Bus.getInstance().unregisterMessageHandler(FamilyInvitesMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(FamilyModelChangeBusMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // The invite and family-change handlers post their UI work with runOnUiThread; a profile
        // update only starts a background task.
        if (message instanceof FamilyInvitesMessage) {
            final FamilyInvitesMessage invitesMessage = (FamilyInvitesMessage) message;
            handleFamilyInvitesMessage(invitesMessage);
        } else if (message instanceof FamilyModelChangeBusMessage) {
            final FamilyModelChangeBusMessage changeMessage = (FamilyModelChangeBusMessage) message;
            handleFamilyChangeBusMessage(changeMessage);
        } else if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            handleProfileUpdateMessage();
        }
    }

    private void handleProfileUpdateMessage() {
        // Starts the family member update task with a null callback, so this fragment receives no
        // direct result from it.
        AndroidFamilyAsyncTasks.UpdateFamilyMembers updateTask = new AndroidFamilyAsyncTasks.UpdateFamilyMembers(getContainerActivity(), null);
        updateTask.execute();
    }

    private void handleFamilyChangeBusMessage(final FamilyModelChangeBusMessage message) {
        // runOnUiThread is used because refreshAllViews touches the list, the invite button and
        // the options menu.
        getContainerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAllViews();
            }
        });
    }

    private void handleFamilyInvitesMessage(final FamilyInvitesMessage invitesMessage) {

        // Only the FAILED and SENT codes are acted on; a message with any other code is ignored.
        if(invitesMessage.getCode() == FamilyInvitesMessage.FAILED) {
            final FamilyInvitesMessage finalMessage = invitesMessage;
            getContainerActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The failure text and the addresses from the message are passed on so that
                    // the snackbar can offer a retry for those same addresses.
                    onFamilyInviteFailure(finalMessage.getDescription(), finalMessage.getAddresses());
                }
            });
        } else if(invitesMessage.getCode() == FamilyInvitesMessage.SENT) {
            getContainerActivity().runOnUiThread(new Runnable() {
                public void run() {
                    onFamilyInviteSuccess();
                }
            });
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    private void onFamilyInviteFailure(String message, final String[] addresses) {
        String retry = Controller.getInstance().getLocalization().getLanguage("retry_button");
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        // The snackbar anchors on the list by default, and on the invite button when the button is
        // visible, which happens in the owner state.
        View snackBarRootView = mListView;

        if (floatingInviteButton.getVisibility() == View.VISIBLE) {
            snackBarRootView = floatingInviteButton;
        }

        ((AndroidDisplayManager) displayManager).showSnackBar(snackBarRootView, message, retry, new Runnable() {
            @Override
            public void run() {
                // Retry the invite for the same addresses
                AndroidFamilyAsyncTasks.Invite inviteTask = new AndroidFamilyAsyncTasks.Invite(getContainerActivity());
                // Resends to the addresses captured from the failed message; this invite task is
                // created without a callback.
                inviteTask.execute(addresses);
            }
        });
    }

    private void onFamilyInviteSuccess() {
        // Do nothing
    }

    protected void showInviteView() {
        // Offline, only a toast appears and the invite screen is not opened.
        if (isNetworkConnected()) {
            // Screen id of the family invite screen
            controller.getDisplayManager().showScreen(35);
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }
}
