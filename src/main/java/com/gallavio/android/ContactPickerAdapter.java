/*
 * Feeds an autocomplete field with the device's contact e-mail rows. Each typed constraint runs a
 * new query on the filter's background thread, each row shows the name over the address, and a
 * picked row turns into its address alone.
 */
package com.gallavio.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Suggests the device's contacts' e-mail addresses as the user types (rows of
 * ContactUtil.getEmailAddressList); a picked row puts its address in the field.
 */
public class ContactPickerAdapter extends CursorAdapter {

    /**
     * Kept so that runQueryOnBackgroundThread, which receives no context, can run the query.
     */
    private final Context context;

    public ContactPickerAdapter(Context context, Cursor cursor) {
        // Flags 0 means no auto-requery or content observer; new cursors come only from the
        // filter.
        super(context, cursor, 0);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(
                cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
        ((TextView) view.findViewById(android.R.id.text2)).setText(
                cursor.getString(cursor.getColumnIndexOrThrow(Email.DATA)));
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // This is the text the field receives when a row is picked: the address without the name.
        return cursor.getString(cursor.getColumnIndexOrThrow(Email.DATA));
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint queries every e-mail row.
        return ContactUtil.getEmailAddressList(context, constraint == null ? null : constraint.toString());
    }
}
