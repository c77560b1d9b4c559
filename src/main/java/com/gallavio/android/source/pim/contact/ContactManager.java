package com.gallavio.android.source.pim.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.source.AbstractDataManager;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps contacts in the device's address book, under the account the subclass chooses. Added
 * contacts are queued as content provider operations and written in batches.
 */
public abstract class ContactManager extends AbstractDataManager<Contact> {

    private static final String TAG_LOG = ContactManager.class.getSimpleName();

    static final Uri RAW_CONTACT_URI = RawContacts.CONTENT_URI;

    protected Context context;
    protected ContentResolver resolver;
    protected AndroidCustomization customization;
    protected ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    /** Positions in ops of the raw contact inserts not committed yet. */
    protected List<Integer> rawContactIdx = new ArrayList<Integer>();
    /**
     * Index in ops of the raw contact insert that data rows with no raw contact id point back to.
     * It must be set before prepareAllFields is called with a null id, e.g. 0 when the insert is
     * the first operation.
     */
    protected int lastAddBackReferenceId;
    /** The cached number of contacts; Integer.MIN_VALUE when it must be counted again. */
    protected int allItemsCount = Integer.MIN_VALUE;

    private final boolean callerIsSyncAdapter;

    public ContactManager(Context context) {
        this(context, false);
    }

    public ContactManager(Context context, boolean callerIsSyncAdapter) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.callerIsSyncAdapter = callerIsSyncAdapter;
    }

    public abstract String getAccountType();

    public abstract String getAccountName();

    /** The raw contacts this manager keeps (an _ID column). */
    protected abstract Cursor getContactsCursor();

    /** Marks the uri as used by the sync adapter, if this manager is one (no dirty flags then). */
    protected Uri addCallerIsSyncAdapterFlag(Uri uri) {
        if (!callerIsSyncAdapter) {
            return uri;
        }
        // With this flag the provider sets no DIRTY flag on writes, and a delete removes the raw
        // contact at once instead of marking it DELETED.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /** Writes the queued operations, if any, in one batch. */
    public void commitSingleBatch() throws IOException {
        // With nothing to write there is no provider call, and the cached count stays valid.
        if (ops.isEmpty()) {
            return;
        }
        try {
            // Back references resolve only inside one batch, so a raw contact insert and its data
            // rows must be committed together.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot write contacts", e);
            throw new IOException("Cannot write contacts: " + e.getMessage());
        } finally {
            // This runs on failure too: a failed batch is dropped rather than kept for a retry,
            // and the count is invalidated either way.
            ops.clear();
            rawContactIdx.clear();
            allItemsCount = Integer.MIN_VALUE;
        }
    }

    /**
     * Queues the data rows (name, phones, e-mails) of the contact, for the raw contact with the
     * given id or, if it is null, for the raw contact insert at lastAddBackReferenceId.
     */
    protected void prepareAllFields(Contact contact, Long rawContactId, ArrayList<ContentProviderOperation> ops) {
        // The name row is always written, even when every name field is null.
        ops.add(dataRow(rawContactId, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName())
                .withValue(StructuredName.GIVEN_NAME, contact.getFirstName())
                .withValue(StructuredName.FAMILY_NAME, contact.getLastName()).build());
        for (Contact.Field phone : contact.getPhones()) {
            ops.add(dataRow(rawContactId, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone.value).withValue(Phone.TYPE, phone.type).build());
        }
        for (Contact.Field email : contact.getEmails()) {
            ops.add(dataRow(rawContactId, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email.value).withValue(Email.TYPE, email.type).build());
        }
    }

    private ContentProviderOperation.Builder dataRow(Long rawContactId, String mimeType) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(addCallerIsSyncAdapterFlag(Data.CONTENT_URI));
        if (rawContactId == null) {
            b.withValueBackReference(Data.RAW_CONTACT_ID, lastAddBackReferenceId);
        } else {
            b.withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        return b.withValue(Data.MIMETYPE, mimeType);
    }
}
