package com.gallavio.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.gallavio.client.services.ContactShareViaService;

import java.util.Vector;

/**
 * Reads e-mail addresses and names from the device's contacts.
 */
public class ContactUtil {

    /**
     * The _id column is required by CursorAdapter. The adapter reads the other two columns by
     * name.
     */
    private static final String[] EMAIL_PROJECTION = {
            Email._ID, ContactsContract.Contacts.DISPLAY_NAME, Email.DATA
    };

    /**
     * The e-mail rows (_id, display name, address) whose name or address contains the filter,
     * by name; all of them for a null filter.
     */
    public static Cursor getEmailAddressList(Context context, String filter) {
        String selection = null;
        String[] args = null;
        if (filter != null) {
            // Placeholders keep the filter out of the SQL text, but % and _ typed by the user
            // still act as LIKE wildcards.
            selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " + Email.DATA + " LIKE ?";
            // The filter "ab" becomes "%ab%" and is bound to both the name and the address test.
            args = new String[] { "%" + filter + "%", "%" + filter + "%" };
        }
        // The caller owns the returned cursor, which may be null, and must close it.
        return context.getContentResolver().query(Email.CONTENT_URI, EMAIL_PROJECTION, selection, args,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
    }

    /** The address of a picked e-mail row, or null. */
    public static String getSingleEmailAddress(Context context, Uri emailUri) {
        Cursor c = context.getContentResolver().query(emailUri, new String[] { Email.DATA }, null, null, null);
        try {
            // Only the first row is read. No row, or no cursor, gives null.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The name of the contact with this address, or the fallback if there is none. */
    public static String getDisplayNameFromEmail(Context context, String email, String fallback) {
        // A null address returns the fallback without querying.
        if (email == null) {
            return fallback;
        }
        Cursor c = context.getContentResolver().query(Email.CONTENT_URI,
                new String[] { ContactsContract.Contacts.DISPLAY_NAME }, Email.DATA + " = ?", new String[] { email }, null);
        try {
            String name = c != null && c.moveToFirst() ? c.getString(0) : null;
            // An empty name counts as no name.
            return name == null || name.length() == 0 ? fallback : name;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** One entry (name, address) per e-mail address of a picked contact. */
    public static Vector<ContactShareViaService> getEmailContact(Context context, Uri contactUri) {
        Vector<ContactShareViaService> result = new Vector<ContactShareViaService>();
        // The uri must be a contact row with _ID and DISPLAY_NAME columns; no row gives an empty
        // result.
        Cursor contact = context.getContentResolver().query(contactUri,
                new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
        try {
            if (contact == null || !contact.moveToFirst()) {
                return result;
            }
            // Every address of the contact gets the same name.
            String name = contact.getString(1);
            Cursor emails = context.getContentResolver().query(Email.CONTENT_URI, new String[] { Email.DATA },
                    Email.CONTACT_ID + " = ?", new String[] { contact.getString(0) }, null);
            try {
                // A null cursor or a contact without addresses adds nothing.
                while (emails != null && emails.moveToNext()) {
                    result.add(new ContactShareViaService(name, emails.getString(0)));
                }
            } finally {
                if (emails != null) {
                    emails.close();
                }
            }
        } finally {
            if (contact != null) {
                contact.close();
            }
        }
        return result;
    }
}
