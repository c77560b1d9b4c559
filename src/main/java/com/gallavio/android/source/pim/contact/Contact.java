/*
 * Holds one contact as the device's contacts provider gives it: a name in three parts, and lists
 * of typed phone numbers and e-mail addresses. read fills a new Contact from the data rows of one
 * raw contact. ContactManager.prepareAllFields turns the same fields back into data-row inserts.
 */
package com.gallavio.android.source.pim.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact: its name, and its phone numbers and e-mail addresses, each with its
 * ContactsContract type (e.g. Phone.TYPE_MOBILE).
 */
public class Contact {

    /**
     * One typed value: type is the ContactsContract type constant, and value is the number or
     * address.
     */
    public static class Field {
        public final int type;
        public final String value;

        public Field(int type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    /** Reads a raw contact's name, phones and e-mails from the contacts provider. */
    public static Contact read(ContentResolver resolver, String rawContactId) {
        Contact contact = new Contact();
        // The loop reads these columns by position: 0 is the mimetype, and what 1 to 3 mean
        // depends on it. For a name row they are display, given and family name. For phones and
        // e-mails, DATA1 is the value and DATA2 the type.
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3 },
                Data.RAW_CONTACT_ID + "=?", new String[] { rawContactId }, null);
        try {
            // A null cursor gives back a contact with no name and empty lists.
            while (c != null && c.moveToNext()) {
                String mimeType = c.getString(0);
                // Each name row overwrites all three name fields, so with several name rows the
                // last one read wins.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.setDisplayName(c.getString(1));
                    contact.setFirstName(c.getString(2));
                    contact.setLastName(c.getString(3));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.getPhones().add(new Contact.Field(c.getInt(2), c.getString(1)));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Rows of any other mimetype are skipped.
                    contact.getEmails().add(new Contact.Field(c.getInt(2), c.getString(1)));
                }
            }
        } finally {
            // The cursor is closed in finally, so it is freed even when a getter throws.
            if (c != null) {
                c.close();
            }
        }
        return contact;
    }

    private String displayName;
    private String firstName;
    private String lastName;
    private final List<Field> phones = new ArrayList<Field>();
    private final List<Field> emails = new ArrayList<Field>();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * The list itself is returned, not a copy, so read and other callers add fields to it
     * directly.
     */
    public List<Field> getPhones() {
        return phones;
    }

    public List<Field> getEmails() {
        return emails;
    }
}
