/*
 * Copies contacts from other accounts into the contact source's account on a worker thread.
 * importAll lists the raw contacts outside that account, reads each one, adds those whose key
 * (name, phones, e-mails) is not already present, and commits them in one batch. The progress
 * dialog is shown before the thread starts; it is dismissed and the result message shown back on
 * the UI thread. A PimChangedMessage for source 1 is posted only after a successful import.
 */
package com.gallavio.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.source.pim.contact.Contact;
import com.gallavio.android.source.pim.contact.ContactManager;
import com.gallavio.android.source.pim.contact.ContactManagerFactory;
import com.gallavio.android.source.pim.contact.GallavioNativeContactManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PimChangedMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Copies the device's contacts kept under other accounts into the account of the app's contact
 * source, so that they are synced with it; a contact already copied there is not copied again.
 */
public class ContactsImporter {

    private static final String TAG_LOG = ContactsImporter.class.getSimpleName();

    private final Activity activity;

    public ContactsImporter(Activity activity) {
        this.activity = activity;
    }

    /** Imports in the background with a progress dialog on the screen, then tells the result. */
    public void importContacts(final Screen screen) {
        // All parts come from the app graph; the localization and display manager are captured so
        // the worker thread can use them.
        final Controller controller = AppInitializer.i(activity).getController();
        final DisplayManager displayManager = controller.getDisplayManager();
        final Localization localization = controller.getLocalization();
        // The returned id is needed to dismiss this exact dialog later.
        final int dialogId = displayManager.showProgressDialog(screen, localization.getLanguage("import_contacts_progress"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                try {
                    // Runs on the worker thread because it reads and writes the contacts provider.
                    int count = importAll(ContactManagerFactory.getInstance(activity));
                    // Reached only when importAll returned without an exception; tells the contact
                    // source (id 1) that its data changed.
                    BusService.sendMessage(new PimChangedMessage(controller.getSourcePluginManager().getSourcePlugin(1)));
                    message = localization.getLanguageWithNumber("import_contacts_done", count);
                } catch (Exception e) {
                    // Any exception, including one thrown by the batch commit, produces the single
                    // failure message.
                    Log.error(TAG_LOG, "Cannot import contacts", e);
                    message = localization.getLanguage("import_contacts_failed");
                }
                final String result = message;
                // The dialog and the message are touched only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayManager.dismissProgressDialog(screen, dialogId);
                        displayManager.showMessage(screen, result);
                    }
                });
            }
        }).start();
    }

    private int importAll(ContactManager manager) throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // Gives this manager type the chance to load its account before the account name and type
        // are read.
        if (manager instanceof GallavioNativeContactManager) {
            ((GallavioNativeContactManager) manager).loadNativeContactsAccount();
        }
        // String.valueOf turns a null name or type into the text "null", so the query arguments
        // are never null.
        String name = String.valueOf(manager.getAccountName());
        String type = String.valueOf(manager.getAccountType());
        // Selects rows that are not deleted and have either account column null or not both equal
        // to the app's account; e.g. with app account (a, x), a contact in account (a, t) is
        // included.
        List<String> ids = rawContactIds(resolver, RawContacts.DELETED + "<>1 AND (" + RawContacts.ACCOUNT_NAME + " IS NULL OR "
                        + RawContacts.ACCOUNT_TYPE + " IS NULL OR NOT (" + RawContacts.ACCOUNT_NAME + "=? AND "
                        + RawContacts.ACCOUNT_TYPE + "=?))", new String[] { name, type });
        // a contact whose copy (same name, phones and e-mails) is in the app's account already is not copied again
        Set<String> copied = new HashSet<String>();
        // The keys of contacts already in the app's account seed the set, so their copies are
        // skipped.
        for (String id : rawContactIds(resolver, RawContacts.DELETED + "<>1 AND " + RawContacts.ACCOUNT_NAME + "=? AND "
                + RawContacts.ACCOUNT_TYPE + "=?", new String[] { name, type })) {
            copied.add(key(Contact.read(resolver, id)));
        }
        int count = 0;
        for (String id : ids) {
            Contact contact = Contact.read(resolver, id);
            // Set.add returns false for a key already seen, so identical contacts from several
            // other accounts are also copied only once.
            if (copied.add(key(contact))) {
                manager.add(contact);
                count++;
            }
        }
        // All additions are committed together, and the commit runs even when nothing was added.
        manager.commitSingleBatch();
        return count;
    }

    /**
     * The ids of raw contacts matching the selection; the list is empty when the query returns
     * null.
     */
    private static List<String> rawContactIds(ContentResolver resolver, String selection, String[] args) {
        List<String> ids = new ArrayList<String>();
        Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, selection, args, null);
        try {
            while (raw != null && raw.moveToNext()) {
                ids.add(raw.getString(0));
            }
        } finally {
            if (raw != null) {
                raw.close();
            }
        }
        return ids;
    }

    /** What tells a copy of a contact: its name, phone numbers and e-mail addresses. */
    private static String key(Contact contact) {
        // A null display name becomes "null". Phones and e-mails are added in the order the
        // contact returns them, so the same values in another order give a different key.
        StringBuilder key = new StringBuilder(String.valueOf(contact.getDisplayName()));
        for (Contact.Field phone : contact.getPhones()) {
            key.append("\ntel:").append(phone.value);
        }
        for (Contact.Field email : contact.getEmails()) {
            key.append("\nemail:").append(email.value);
        }
        return key.toString();
    }
}
