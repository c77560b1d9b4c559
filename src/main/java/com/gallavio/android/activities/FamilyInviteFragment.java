package com.gallavio.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.ContactPickerAdapter;
import com.gallavio.android.ContactUtil;
import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.localization.Localization;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

import java.util.HashMap;
import java.util.HashSet;

/**
 * This class implements the form for inviting people to the family.
 *
 */
public class FamilyInviteFragment extends BasicFragment {

    private final String TAG_LOG = FamilyInviteFragment.class.getSimpleName();

    private final String INVITE_STRINGS = TAG_LOG + "_family_invite_strings";

    private static final int ACTION_PICK_EMAIL_ADDRESS = 5;

    private ListView emailsListView;
    private ImageButton addButton;
    private ImageButton pickFromAddressbookButton;
    private AutoCompleteTextView inviteEditText;

    private ProgressDialog createFamilyDialog;
    private boolean createFamilyDialogPending;

    private HashMap<String, String> displayNamesCache;
    private HashSet<String> currentEmails;
    Localization localization;

    @Override
    public void onStart() {
        super.onStart();
        // The list is refilled on every start so emails kept by the retained instance reappear in
        // the recreated list view.
        updateEmailsAdapter();
        if (createFamilyDialogPending) {
            createFamilyDialogPending = false;
            showFamilyCreationProgressDialog();
        }
    }

    @Override
    public synchronized void onDestroyView() {
        if (createFamilyDialog != null) {
            createFamilyDialog.dismiss();
            createFamilyDialog = null;
            createFamilyDialogPending = true;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vwfamilyviewinvite, container, false);
        emailsListView = (ListView) view.findViewById(R.id.familyinvite_emails_listview);

        addButton = (ImageButton) view.findViewById(R.id.familyinvite_add_button);
        pickFromAddressbookButton = (ImageButton) view.findViewById(R.id.familyinvite_pick_from_addressbook);
        inviteEditText = (AutoCompleteTextView) view.findViewById(R.id.familyinviteedittext);

        // Setting callbacks for pressing on add button
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                appendCurrentAddress();
            }
        });
        // Setting callbacks for pressing on the "+" button (add participants from addressbook)
        pickFromAddressbookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openEmailAddressBookActivity();
            }
        });


        Context context = getContainerActivity();
        // The suggestions are loaded once, when the view is created; contacts added later appear
        // only after the view is rebuilt.
        inviteEditText.setAdapter(new ContactPickerAdapter(context,
                ContactUtil.getEmailAddressList(context, null)));
        inviteEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                appendCurrentAddress();
            }
        });
        inviteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Other editor actions return false so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    appendCurrentAddress();
                    handled = true;
                }
                return handled;
            }
        });


        localization = Controller.getInstance().getLocalization();

        return view;
    }

    private void openEmailAddressBookActivity() {

        Intent selectContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        try {
            startActivityForResult(selectContact, ACTION_PICK_EMAIL_ADDRESS);
        } catch (ActivityNotFoundException e) {
            Log.debug(TAG_LOG, "Cannot open adderssbook activity.");
            Toast.makeText(getContainerActivity(), R.string.cannot_open_addressbook_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Cancelled picks return another result code and are ignored, so the data intent is only
        // read on success.
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case ACTION_PICK_EMAIL_ADDRESS:
                    Log.debug(TAG_LOG, data.toString());
                    // The picked row may carry no address; null leads to the error toast instead
                    // of an add.
                    String email = ContactUtil.getSingleEmailAddress(getContainerActivity(), data.getData());
                    if (email != null) {
                        // The picked address goes through the silent add, so an invalid one is
                        // dropped with no toast.
                        appendAddress(email);
                    } else {
                        Toast.makeText(getContainerActivity(),
                                R.string.family_invite_issue_retrieving_email_address, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    // Ignore result
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps the selected emails and the display name cache across
        // configuration changes; the views are rebuilt in onCreateView.
        setRetainInstance(true);
        // Both collections are created here, before onCreateView and onStart, which use them.
        displayNamesCache = new HashMap<String, String>();
        currentEmails = new HashSet<String>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_invite_ok:
                onMenuInviteSelected();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Gets invoked when on invite menu item is pressed.
     * It finalizes the current email address and start the share (invite) procedure.
     */
    private void onMenuInviteSelected() {
        // The typed address is added first so it is included in the array that invite() reads.
        appendCurrentAddress();
        invite();
        // The monitor event is reported even when invite() stopped early for no network or no
        // addresses.
        reportInviteToMonitor();

    }

    /**
     * Reports the invite event to the monitor.
     */
    private void reportInviteToMonitor() {

        String monitorTag = localization.getLanguage("monitor_tag_family_hub");

        Bundle value = createReportInviteToMonitorBundle();
        MonitorReporter.reportEvent(getContainerActivity(), monitorTag, value);

    }

    /**
     * Generates the invite event bundle for the monitor.
     */
    private Bundle createReportInviteToMonitorBundle() {
        Bundle result = new Bundle();

        String key = localization.getLanguage("monitor_tag_action");
        String value = localization.getLanguage("monitor_tag_family_invite");
        result.putString(key, value);

        return result;
    }


    /**
     * Converts the client emails list set into an array so that it can be dumped
     * into the adapter of the list view.
     */
    private String[] getCurrentEmailsArray() {
        String[] emailsArray = new String[currentEmails.size()];
        currentEmails.toArray(emailsArray);
        return emailsArray;
    }

    /**
     * Updates the content of the list of participants and displays it.
     */
    private void updateEmailsAdapter() {
        EmailsListAdapter adapter = new EmailsListAdapter(getContainerActivity(), getCurrentEmailsArray());
        emailsListView.setAdapter(adapter);
    }


    /**
     * Removes a participant email address from the list of selected contacts.
     *
     * @param address
     */
    private void removeAddress(String address) {
        currentEmails.remove(address);
        updateEmailsAdapter();
    }

    /**
     * Appends the contents of the edittext in the list of email addresses.
     * If such contents is not a valid address, it reports a specific error message.
     */
    private void appendCurrentAddress() {
        // This runs from the add button, from picking a suggestion, from the keyboard Done action
        // and from the invite menu item, so an address still in the field is not lost when
        // inviting.
        String currentAddress = inviteEditText.getText().toString();
        // Avoid adding empty values.
        if (currentAddress.equals("")) {
            return;
        }
        // Clear the field once the address has been added.
        if (appendAddressShowError(currentAddress)) {
            inviteEditText.setText("");
        }
    }

    /**
     * Appends the emailAddress to the list of destination email addresses without
     * displaying any error.
     *
     * @param emailAddress the email address to be added.
     * @return true if the address was valid, false otherwise.
     */
    private boolean appendAddress(String emailAddress) {
        boolean valid = true;
        if (validateEmailAddress(emailAddress)) {
            // The set ignores duplicates.
            currentEmails.add(emailAddress);
            updateEmailsAdapter();
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * Appends the emailAddress to the list of destination email addresses.
     *
     * @param emailAddress the email address to be added.
     * @return true if added successfully, false otherwise.
     */
    private boolean appendAddressShowError(String emailAddress) {
        boolean added = appendAddress(emailAddress);
        if (!added) {
            // The email address is not valid, display an error message.
            Toast.makeText(getContainerActivity(), R.string.family_invite_email_address_not_valid,
                    Toast.LENGTH_SHORT).show();
        }
        return added;
    }

    /**
     * Checks that email matches a regular expression for its validity.
     *
     * @param email the email to be validated.
     * @return true if the address is valid, false otherwise.
     */
    private boolean validateEmailAddress(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Checks whether phone is connected to Internet.
     * @return true if phone has Internet connection or false otherwise.
     */
    private boolean isNetworkConnected() {
        NetworkStatus status = PlatformFactory.createNetworkStatus();
        return status.isConnected();
    }

    /**
     * Performs the family creation if needed and then invites the selected addresses.
     */
    private void invite() {
        // Hide soft keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Invite has been requested.");
        }
        // With no connection nothing is sent and the selection is kept, so the user can retry.
        if (!isNetworkConnected()) {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        } else {

            String[] addressesArray = getCurrentEmailsArray();

            if (addressesArray.length == 0) {
                Toast.makeText(getContainerActivity(),
                        R.string.family_invite_no_addresses_selected, Toast.LENGTH_SHORT).show();
            } else {
                // With an existing family the invite goes straight out; otherwise the family is
                // saved first and the invite only follows a successful save.
                if (FamilyHelper.getInstance().familyExists()) {
                    fireInviteTask(addressesArray);
                    // Success is reported as soon as the invite task starts, not when it finishes.
                    notifyCreateSuccess();
                } else {
                    showFamilyCreationProgressDialog();
                    executeSaveAndInvite(addressesArray);
                }
            }
        }
    }

    /**
     * Shows the progress dialog for family creation
     */
    private synchronized void showFamilyCreationProgressDialog() {
        if (createFamilyDialog == null) {
            String wait = Controller.getInstance().getLocalization().getLanguage("message_please_wait");
            createFamilyDialog = ProgressDialog.show(getContainerActivity(), null, wait);
        }
    }

    /**
     * Hide the progress dialog for family creation
     */
    private synchronized void hideFamilyCreationProgressDialog() {
        createFamilyDialogPending = false;
        if (createFamilyDialog != null) {
            createFamilyDialog.dismiss();
            // Resetting to null lets the next creation attempt show a new dialog.
            createFamilyDialog = null;
        }
    }


    /**
     * Executes the Save operation and then the Invite operation
     */
    private void executeSaveAndInvite(final String[] addresses) {
        AndroidFamilyAsyncTasks.FamilyOperationCallback callback = new AndroidFamilyAsyncTasks.FamilyOperationCallback() {

            @Override
            public void onFamilyOperationSuccess() {
                hideFamilyCreationProgressDialog();
                // Invite contacts using a background task
                fireInviteTask(addresses);
                notifyCreateSuccess();
            }

            @Override
            public void onFamilyOperationFailure(String errorMessage) {
                hideFamilyCreationProgressDialog();
                notifyCreateFailure(errorMessage);
            }
        };

        AndroidFamilyAsyncTasks.Save saveAndInvite = new AndroidFamilyAsyncTasks.Save(getContainerActivity(), callback) {

            @Override
            protected String getFamilyOpName() {
                return "invitefamily";
            }
        };
        saveAndInvite.execute();
    }

    /**
     * Starts a thread in background that invites the contacts specified
     */
    private void fireInviteTask(String[] addresses) {
        AndroidFamilyAsyncTasks.Invite inviteTask = new AndroidFamilyAsyncTasks.Invite(getContainerActivity());
        inviteTask.execute(addresses);
    }

    /**
     * Shows the error with a retry action and notifies it to the callback
     */
    private void notifyCreateFailure(String errorMessage) {

        String retryButtonTitle = Controller.getInstance().getLocalization().getLanguage("retry_button");
        AndroidDisplayManager displayManager = (AndroidDisplayManager) Controller.getInstance().getDisplayManager();
        // Retry calls invite() again, which reads the current selection rather than the one that
        // failed.
        displayManager.showSnackBar(getView(), errorMessage, retryButtonTitle, new Runnable() {
            @Override
            public void run() {
                invite();
            }
        });

        // The listener is optional; with none set, only the snackbar reports the failure.
        if (callback != null) {
            callback.onCreateFailure(errorMessage);
        }
    }

    /**
     * Notifies success to the callback
     */
    private void notifyCreateSuccess() {
        if (callback != null) {
            callback.onCreateSuccess();
        }
    }

    public void setCallbackListener(CreateCallback callback) {
        this.callback = callback;
    }

    private CreateCallback callback;

    public interface CreateCallback {
        public void onCreateSuccess();

        public void onCreateFailure(String errorMessage);
    }

    /**
     * An array adapter for showing simply the list of emails.
     *
     */
    private class EmailsListAdapter extends ArrayAdapter<String> {

        public EmailsListAdapter(Context context, String[] emails) {
            super(context, R.layout.vwfamilyinvite_email_view, emails);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {

            View v = convertView;
            // Recycled row views are reused; only new rows are inflated.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContainerActivity());
                v = vi.inflate(R.layout.vwfamilyinvite_email_view, null);

            }
            final String s = getItem(position);
            if (s != null) {
                final TextView itemTextView = (TextView) v.findViewById(R.id.vwfamilyinvite_email_textview);
                ImageButton removeButton = (ImageButton) v.findViewById(R.id.vwfamilyinvite_email_remove);
                String displayName = getDisplayNameFromEmailWithCache(v.getContext(), s);
                itemTextView.setText(displayName);
                // The listener is replaced on each bind so a recycled row removes the address it
                // now shows, not an earlier one.
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeAddress(s);
                    }
                });
            }
            return v;
        }
    }

    /**
     * Returns the display name for a certain email address, caching the result.
     *
     * @param context the current context.
     * @param email   the email address.
     * @return the (display) name related to the current e-mail address or the passed e-mail address
     * if the contact name is not found.
     */
    private String getDisplayNameFromEmailWithCache(Context context, String email) {
        String name = displayNamesCache.get(email);
        // Entries stay for the fragment's lifetime, so a contact renamed later keeps the old name
        // here; looking up once per address avoids a contacts query on every row bind.
        if (name == null) {
            name = ContactUtil.getDisplayNameFromEmail(context, email, email);
            displayNamesCache.put(email, name);
        }
        return name;
    }
}
