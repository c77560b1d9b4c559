package com.gallavio.android.source.pim.contact;

import android.content.Context;

/**
 * Gives the process's manager of the contacts kept in the device's address book.
 */
public class ContactManagerFactory {

    private static ContactManager instance;

    public static synchronized ContactManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the process-wide instance holds no activity.
            instance = new GallavioNativeContactManager(context.getApplicationContext());
        }
        return instance;
    }
}
