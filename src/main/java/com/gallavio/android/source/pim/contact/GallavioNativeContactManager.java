package com.gallavio.android.source.pim.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GallavioNativeContactManager extends ContactManager {

    // Use this to log into the Log system
    private static final String TAG_LOG = "GallavioNativeContactManager";

    private static final String PLACEHOLDER_USER = "abc123$FunUser$321cba";

    private Controller controller;
	private Context appContext = null;

    private Set<String> analyticsAccountSet;

	private String[] accountDetails = {null, null};

	public GallavioNativeContactManager(Context context) {
		super(context);
		appContext = context;
		customization = AppInitializer.i(context).getCustomization();
		controller = AppInitializer.i(context).getController();
		analyticsAccountSet = new HashSet<String>();

		loadNativeInfo();
	}

	public GallavioNativeContactManager(Context context, boolean callerIsSyncAdapter) {
		super(context, callerIsSyncAdapter);
		appContext = context;
		customization = AppInitializer.i(context).getCustomization();
		controller = AppInitializer.i(context).getController();
		analyticsAccountSet = new HashSet<String>();

		loadNativeInfo();
	}

	private void loadNativeInfo() {
		// When the native address book is not available both entries stay null and the account is
		// looked up later on demand.
		if (AppInitializer.i(context).getConfiguration()
				.isNativeAddressBookAvailable()) {
			accountDetails[0] = AppInitializer.i(context).getConfiguration()
					.getNativeAddressBookName();
			accountDetails[1] = AppInitializer.i(context).getConfiguration()
					.getNativeAddressBookType();
		}
	}


    /**
     * When there are no registered contact accounts on the device, the name
     * and type of a raw contact must be set to null. We use this redirect when
     * loading the account details (type and name) and then revert the previous
     * changes.
     */
    public void loadNativeContactsAccount() {

        if (accountDetails[0] == null || accountDetails[1] == null) {
            try {
                // This replaces the whole array, so a name or type loaded from the configuration
                // in the constructor is overwritten even if only one of them was missing.
                accountDetails = getAccountDetailsFromMostProbableAccount();

                // Analytics is reported only after the first lookup, so account types added by the
                // second lookup below are not sent.
                if (controller != null && customization != null) {
                    reportAccountsToAnalytics();
                }

                if (Log.isLoggable(Log.TRACE) && accountDetails[0] != null && accountDetails[1] != null) {
                    Log.trace(TAG_LOG, "c " + accountDetails[1]);
                }

                if (accountDetails[0] == null || accountDetails[1] == null) {

                    /*
                     * Insert a placeholder contact without account name and
                     * account type, look up the account details again and
                     * then remove the placeholder contact.
                     */
                    insertContactWithoutAccountType(PLACEHOLDER_USER);

                    accountDetails = getAccountDetailsFromMostProbableAccount();

                    if (Log.isLoggable(Log.TRACE) && accountDetails[0] != null && accountDetails[1] != null) {
                        Log.trace(TAG_LOG, "Using Account type: "
                                + accountDetails[1]);
                    }
                }
            } finally {
                // This runs even when no placeholder was inserted or the lookup throws; the delete
                // then matches nothing, so no placeholder row is left behind either way.
                deleteContactWithoutAccountType(PLACEHOLDER_USER);
            }
        }
    }

    /**
     * Chooses the account with the highest probability to be the device
     * account: the first supported account registered on the device or,
     * failing that, a supported account found only on the existing raw
     * contacts.
     */
    public String[] getAccountDetailsFromMostProbableAccount() {
		String[] accountDetails = { null, null };
		List<String> supportedAccounts = new ArrayList<String>();

		for (String supportedAccount : customization
				.getSupportedNativeAccounts()) {
			supportedAccounts.add(supportedAccount);
		}

		/*
		 * The key is the account and the value contains the number of
		 * contacts added under that particular account.
		 */
		HashMap<Account, Integer> contactCountsByAccount = new HashMap<Account, Integer>();

		// All accounts we have on the device
		List<Account> deviceAccounts = getAccountList();

		if (!deviceAccounts.isEmpty()) {

			// Get the details of any supported account that is found in the
			// device
			for (Account deviceAccount : deviceAccounts) {

				// Every device account type is recorded for analytics, supported or not, before
				// the support check can return early.
				analyticsAccountSet.add(deviceAccount.type);

				accountDetails = getSupportedAccountStatus(
						supportedAccounts, deviceAccount);

				// The first supported device account wins, in the order AccountManager returns
				// them, and raw contacts are not counted at all in that case.
				if (accountDetails[0] != null && accountDetails[1] != null) {

					// The account is supported and we will use it without
					// doing additional checks
					return accountDetails;
				}
                // At this stage we know that the deviceAccounts scrolled so far
                // are not supported
                contactCountsByAccount.put(deviceAccount, 0); // initialize
            }
        }

        // No supported account is registered on the device: count the
        // accounts used by the existing raw contacts
        contactCountsByAccount = getAccountsFromContactsQuery(contactCountsByAccount);

        // Remove the accounts registered on the device
        contactCountsByAccount = removeSetOfAccounts(contactCountsByAccount, deviceAccounts);

        /*
         * Loop through all remaining accounts to find a supported one.
         */
        Set<Map.Entry<Account, Integer>> entrySet = contactCountsByAccount
                .entrySet();

        // HashMap order is unspecified, so when several contact-only accounts are supported the
        // chosen one is arbitrary; the contact counts are not used to pick it.
        for (Map.Entry<Account, Integer> userAccount : entrySet) {
            accountDetails = getSupportedAccountStatus(
                    supportedAccounts, userAccount.getKey());
            if (accountDetails[0] != null && accountDetails[1] != null) {
                break;
            }
        }

        // If nothing is supported this holds the nulls from the last check, or from the initial
        // value when the map is empty.
        return accountDetails;
    }


    /**
	 * Reports to the monitor the accounts discovered on the device,
	 * no matter they appear on the white-list or not.
	 */
	private void reportAccountsToAnalytics() {

		String monitorItem = controller.getLocalization().getLanguage(
				"monitor_tag_addressbook_type");

		// Nothing is sent when no account types were collected.
		if (analyticsAccountSet != null && !analyticsAccountSet.isEmpty()) {

			for (String accountType : analyticsAccountSet) {
				Bundle params = new Bundle();
				params.putString(controller.getLocalization().getLanguage(
						"monitor_tag_name"), accountType);
				this.reportToMonitor(monitorItem, params);
			}
		}
	}


	public boolean isNativeContactsAvaliable() {
		// Both name and type must be known; one of them alone does not count as available.
		if (getAccountName() != null && getAccountType() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Inserts a raw contact with null account name and type, whose display
	 * name is the given user.
	 */
	private void insertContactWithoutAccountType(String user) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// Both values are put explicitly as null so the raw contact has no account.
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, user).build());

		try {
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.error(TAG_LOG, "Error inserting contact without accounttype ",
					e);
		}
	}

	private void deleteContactWithoutAccountType(String user)
    {
        Cursor c = null;
        try
        {
            StringBuffer whereClause = new StringBuffer();
            whereClause.append(ContactsContract.Contacts.DISPLAY_NAME);
            whereClause.append(" LIKE '").append(user).append("'");
            c = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, whereClause.toString(), null, null);
            while (c.moveToNext())
            {
                String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                resolver.delete(uri, null, null);
            }
        }
        finally
        {
            // The cursor is closed even when the delete loop throws.
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
    }

	@Override
	public String getAccountType() {
		return accountDetails[1];
	}

	@Override
	public String getAccountName() {
		return accountDetails[0];
	}

	private List<Account> getAccountList() {
        List<Account> accounts = new ArrayList<Account>();
        AccountManager acm = AccountManager.get(appContext);
        Account[] acs = acm.getAccounts();

        for (Account ac : acs) {
            accounts.add(ac);
        }

        return accounts;
    }

	/**
	 * Returns the name and type of the given account if its type is
	 * supported, nulls otherwise.
	 */
	protected String[] getSupportedAccountStatus(List<String> supportedAccounts,
			Account account) {
		// Index 0 holds the account name and index 1 the type; both stay null when the type is not
		// in the supported list.
		String[] accountDetails = { null, null }; // first 0 - account, type - 1
		// if the account type is supported
		if (supportedAccounts.contains(account.type)) {
			accountDetails = new String[] { "", "" };
			accountDetails[0] = account.name;
			accountDetails[1] = account.type;
		}
		return accountDetails;
	}


	/**
	 * Counts the raw contacts stored under each account, adding the accounts
	 * found on the contacts to the given map.
	 *
	 * These accounts might be of any type and are not compared with the given
	 * list of supported accounts.
	 */
	public HashMap<Account, Integer> getAccountsFromContactsQuery(
			HashMap<Account, Integer> contactCountsByAccount) {

		Cursor c = null;

        try {
            String[] projection = new String[] { RawContacts.ACCOUNT_TYPE,
                    RawContacts.ACCOUNT_NAME };

            c = appContext.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI, projection, null,
                    null, null);

            if (c != null && c.moveToFirst()) {
                do {
                    String accountName = c.getString(c
                            .getColumnIndex(RawContacts.ACCOUNT_NAME));
                    String accountType = c.getString(c
                            .getColumnIndex(RawContacts.ACCOUNT_TYPE));

                    // Raw contacts without a full account, such as the placeholder, are skipped,
                    // so they never get an Account key.
                    if (accountName != null && accountType != null) {
                        Account contactAccount = new Account(accountName,
                                accountType);
                        if (!contactCountsByAccount.containsKey(contactAccount)) {
                            contactCountsByAccount.put(contactAccount, 0); // initialize
                        }

                        // Increase the count for this account
                        int contactsNumber = contactCountsByAccount
                                .get(contactAccount) + 1;
                        contactCountsByAccount.put(contactAccount, contactsNumber);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        // Record every account found for analytics
        Set<Account> foundAccounts = contactCountsByAccount.keySet();
        // The key set also holds the device accounts passed in, so their types are added to the
        // analytics set a second time, which the set ignores.
        for (Account account : foundAccounts) {
            analyticsAccountSet.add(account.type);
        }

		return contactCountsByAccount;
	}


	/**
	 * Determines if there are any contacts stored under the app account.
	 */
	public boolean hasContactsOnAppAccount(){

	    Cursor c = null;
	    String[] projection = new String[] { RawContacts.ACCOUNT_TYPE };
	    boolean hasAppContacts = false;
	    try
	    {
	        try
	        {
	            String where = "account_type='"+appContext.getString(R.string.account_type)+"'";
	            c = appContext.getContentResolver().query(
	                    ContactsContract.RawContacts.CONTENT_URI, projection, where,
	                      null, null);

	            // Any row, deleted-flagged or not, counts, since only the account type is
	            // filtered.
	            if(c != null && (c.getCount() > 0))
	            {
	                hasAppContacts = true;
	            }
	        } catch (Exception e)
	        {
	            // Query errors are logged and reported as no app contacts rather than thrown.
	            Log.error(TAG_LOG, "Error checking number of omh contacts  ", e);
	        }
	    } finally
	    {
	        if (c != null && !c.isClosed())
	        {
	            c.close();
	        }
	    }

	    return hasAppContacts;
	}


	/**
	 * Removes the accounts registered on the device from the given map, in
	 * order to keep only the accounts found on the contacts alone.
	 */
	private HashMap<Account, Integer> removeSetOfAccounts(
			HashMap<Account, Integer> contactCountsByAccount,
			List<Account> deviceAccounts) {

		// Only exact name and type matches are removed; a contact-only account of a registered
		// type with another name stays in the map.
		if (!deviceAccounts.isEmpty()) {
			for (Account account : deviceAccounts) {
				if (contactCountsByAccount.containsKey(account)) {
					contactCountsByAccount.remove(account);
				}
			}
		}

		return contactCountsByAccount;
	}

	@Override
	protected Cursor getContactsCursor() {
		Cursor peopleCur = null;
        String[] cols = {RawContacts._ID};
        StringBuffer whereClause = new StringBuffer();
        if (getAccountName() == null && getAccountType() == null)
        {
            loadNativeContactsAccount();
        }
        // With no account name the sync sees an empty cursor with the same single _ID column
        // instead of querying the provider.
        if (getAccountName() == null)
        {
            peopleCur = new MatrixCursor(cols);
        }
        else
        {
            if (getAccountName() == null && getAccountType() == null)
            {
                loadNativeContactsAccount();
            }

            whereClause.append(RawContacts.ACCOUNT_NAME).append("=?");
            whereClause.append(" AND ");
            whereClause.append(RawContacts.ACCOUNT_TYPE).append("=?");
            whereClause.append(" AND ");
            // Rows flagged deleted but not yet removed by the provider are left out of the count
            // and the sync.
            whereClause.append(RawContacts.DELETED).append("<>1");

            // String.valueOf turns a null type into the text "null", so the query then matches no
            // real rows instead of failing.
            String[] whereArgs = {String.valueOf(getAccountName()), String.valueOf(getAccountType())};
            peopleCur = resolver.query(RawContacts.CONTENT_URI, cols, whereClause.toString(), whereArgs, null);
        }
		return peopleCur;

	}

	public void reportToMonitor(String monitorItem,	Bundle monitorParams) {
		// Events are sent only when the monitor framework is enabled and the user allowed it;
		// otherwise the call does nothing.
		if (controller != null
				&& controller
						.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "Monitor enabled: " + monitorItem
						+ ", parameters: " + monitorParams.toString());
			}
			MonitorHelper monitorHelper = new MonitorHelper(
					controller.getCustomization());
			Monitor monitor = monitorHelper.getMonitor();
			monitor.sendEvent(context, monitorItem,
					monitorParams);
		}
	}

	/**
	 * Queues the insert of a raw contact under the native account, loading
	 * the account details first if none are known.
	 *
	 * @throws IOException
	 */
	@Override
	public String add(Contact item) throws IOException {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "Saving contact");
		}
		// Once 419 operations are pending, the batch is committed before this contact is queued,
		// so one batch never grows past that count plus the operations of a single contact.
		if(ops.size() >= 419) {
			commitSingleBatch();
		}
		Uri rawContactUri = addCallerIsSyncAdapterFlag(RAW_CONTACT_URI);

		// The account is only looked up when both name and type are unknown; the lookup result is
		// kept in accountDetails for the next calls.
		if (accountDetails[0] == null && accountDetails[1] == null) {
			loadNativeContactsAccount();
		}
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "Using Account: " + accountDetails[0] + ":"
					+ accountDetails[1]);
		}

		ContentProviderOperation insertOp = ContentProviderOperation
				.newInsert(rawContactUri)
				.withValue(RawContacts.ACCOUNT_NAME, accountDetails[0])
				.withValue(RawContacts.ACCOUNT_TYPE, accountDetails[1]).build();
		ops.add(insertOp);
		// Later data rows of this contact point back to this index, so it must be taken right
		// after the insert is appended and before prepareAllFields adds more operations.
		lastAddBackReferenceId = ops.size() - 1;
		rawContactIdx.add(new Integer(lastAddBackReferenceId));

		prepareAllFields(item, null, ops);

		return null;
	}

	/**
	 * get number of contacts according to the cursor
	 *
	 * @return the number of contacts
	 * @throws IOException
	 *             in case of error reading keys
	 */
	@Override
	public int getAllCount() throws IOException {
		// Integer.MIN_VALUE marks that no count has been cached yet; any other value is returned
		// without a query.
		if (Integer.MIN_VALUE != allItemsCount) {
			return allItemsCount;
		}

		Cursor peopleCur = getContactsCursor();

		try {
			return peopleCur.getCount();
		} catch (Exception e) {
			Log.error(TAG_LOG, "Cannot get all items keys: ", e);
			throw new IOException("Cannot get all items keys");
		} finally {
			// The cursor is closed on both the success and the error path, after getCount has
			// produced the return value.
			peopleCur.close();
		}
	}

	@Override
	public void deleteAll() throws IOException {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "Deleting all contacts");
		}
		Uri rawContactUri = addCallerIsSyncAdapterFlag(RAW_CONTACT_URI);

		int numdel = 0;
		// Deletion is by account type and name, so only raw contacts of the chosen account are
		// removed, and nothing is deleted while the type or name is unknown.
		if (getAccountType() != null && getAccountName() != null) {
			String selection = "account_type=? AND account_name=?";
			numdel = resolver.delete(rawContactUri, selection, new String[] { getAccountType(), getAccountName() });
		}
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG_LOG, "Deleted contacts count: " + numdel);
		}
		// A negative count is treated as failure; zero deleted rows is a normal result.
		if (numdel < 0) {
			Log.error(TAG_LOG, "Cannot delete all contacts");
			throw new IOException("Cannot delete contacts");
		}
	}
}
