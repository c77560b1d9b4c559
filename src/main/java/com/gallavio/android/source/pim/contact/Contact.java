package com.gallavio.android.source.pim.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact: its name, and its phone numbers and e-mail addresses, each with its
 * ContactsContract type (e.g. Phone.TYPE_MOBILE).
 */
public class Contact {

    public static class Field {
        public final int type;
        public final String value;

        public Field(int type, String value) {
            this.type = type;
            this.value = value;
        }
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

    public List<Field> getPhones() {
        return phones;
    }

    public List<Field> getEmails() {
        return emails;
    }
}
