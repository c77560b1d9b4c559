/*
 * Two-way sync between the server and the raw contacts of one address book account. Local changes
 * are found through the DIRTY and DELETED flags. Each live contact is written to a temporary vCard
 * file for upload; once the server accepts it, its server id goes into SOURCE_ID and DIRTY is
 * cleared. Incoming items are downloaded, parsed from vCard and written as one batch. The batch
 * either inserts a new raw contact or replaces all data rows of the one with that SOURCE_ID. Every
 * query goes through queryRawContacts, which first loads the account from the lazily made contact
 * manager.
 */
package com.gallavio.android.source.pim.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.client.ChangesTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Syncs the contacts of the address book account the contact manager uses: each contact travels
 * as a vCard (name, phones, e-mails). A raw contact keeps the server's id in its SOURCE_ID; its
 * DIRTY and DELETED flags tell the local changes.
 */
public class ContactSyncSource extends SapiSyncSource {

    /**
     * Pairs of a vCard TYPE name and an Android type (as text), searched both ways; the last pair
     * is the fallback. Example: a work fax phone is written as VOICE and read back as TYPE_OTHER.
     */
    private static final String[][] PHONE_TYPES = {
            { "CELL", String.valueOf(Phone.TYPE_MOBILE) }, { "HOME", String.valueOf(Phone.TYPE_HOME) },
            { "WORK", String.valueOf(Phone.TYPE_WORK) }, { "VOICE", String.valueOf(Phone.TYPE_OTHER) } };
    /**
     * Same layout for e-mails; INTERNET is the fallback both ways.
     */
    private static final String[][] EMAIL_TYPES = {
            { "HOME", String.valueOf(Email.TYPE_HOME) }, { "WORK", String.valueOf(Email.TYPE_WORK) },
            { "INTERNET", String.valueOf(Email.TYPE_OTHER) } };

    private final Context context;
    private final ContentResolver resolver;
    private GallavioNativeContactManager manager;

    public ContactSyncSource(Context context, SourceConfig config, SapiSyncHandler sapiSyncHandler) {
        super(config, null, sapiSyncHandler);
        this.context = context;
        this.resolver = context.getContentResolver();
        setTracker(new ChangesTracker() {
            public boolean hasChanges() {
                // Counts the dirty or deleted raw contacts of the account; a null cursor counts as
                // no changes.
                Cursor c = queryRawContacts(RawContacts.DIRTY + "=1 OR " + RawContacts.DELETED + "=1", null);
                try {
                    return c != null && c.getCount() > 0;
                } finally {
                    close(c);
                }
            }
        });
    }

    @Override
    protected Vector<LocalChange> getLocalChanges() throws Exception {
        return localChanges(RawContacts.DIRTY + "=1 OR " + RawContacts.DELETED + "=1");
    }

    /** Every raw contact of the account: the deleted ones as deletes, the others to upload. */
    @Override
    protected Vector<LocalChange> getAllLocalItems() throws Exception {
        return localChanges("1=1");
    }

    /** Deletes the raw contacts of the account that carry none of the given server ids. */
    @Override
    protected void removeLocalItemsNotIn(Vector<String> remoteIds) throws Exception {
        // Column 0 is _ID and column 1 is SOURCE_ID. A contact not yet uploaded has no SOURCE_ID,
        // so it matches none of the ids unless the vector holds null, and it is deleted as well.
        Cursor c = queryRawContacts("1=1", null);
        try {
            while (c != null && c.moveToNext()) {
                if (!remoteIds.contains(c.getString(1))) {
                    resolver.delete(rawContactUri(c.getLong(0)), null, null);
                }
            }
        } finally {
            close(c);
        }
    }

    private Vector<LocalChange> localChanges(String selection) throws Exception {
        Vector<LocalChange> changes = new Vector<LocalChange>();
        Cursor c = queryRawContacts(selection, null);
        try {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                // DELETED is column 2. A deleted contact carries only its key and SOURCE_ID, with
                // no content.
                LocalChange change = new LocalChange(id, c.getString(1), c.getInt(2) == 1);
                if (!change.deleted) {
                    Contact contact = Contact.read(resolver, String.valueOf(id));
                    // The vCard goes to a temp file in the cache directory; localChangeSent
                    // deletes it once the server has the item.
                    change.content = File.createTempFile("contact", ".vcf", context.getCacheDir());
                    FileOutputStream out = new FileOutputStream(change.content);
                    try {
                        out.write(toVCard(contact).getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    // Example: a contact shown as "Ann Lee" uploads as "Ann Lee.vcf", and one with
                    // no display name as "contact.vcf".
                    change.name = (contact.getDisplayName() != null ? contact.getDisplayName() : "contact") + ".vcf";
                    change.mimeType = "text/vcard";
                    // The query reads no change time, so the current time is sent as the
                    // modification date.
                    change.modificationDate = System.currentTimeMillis();
                }
                changes.addElement(change);
            }
        } finally {
            close(c);
        }
        return changes;
    }

    @Override
    protected void localChangeSent(LocalChange change, JSONObject remoteItem) throws Exception {
        // The key is the raw contact _ID that localChanges stored.
        Uri uri = rawContactUri(((Long) change.key).longValue());
        if (change.deleted) {
            // A sent delete removes the row itself, so it no longer shows up as DELETED.
            resolver.delete(uri, null, null);
            return;
        }
        change.content.delete();
        // Storing the server id lets later incoming items find this row through findBySourceId.
        // Clearing DIRTY drops the row from getLocalChanges and hasChanges.
        ContentProviderOperation op = ContentProviderOperation.newUpdate(uri)
                .withValue(RawContacts.SOURCE_ID, remoteItem.getString("id"))
                .withValue(RawContacts.DIRTY, 0).build();
        apply(op);
    }

    @Override
    protected void applyRemoteItem(JSONObject item) throws Exception {
        String remoteId = item.getString("id");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The whole vCard is buffered in memory before parsing.
        downloadItemContent(remoteId, content);
        Contact contact = fromVCard(content.toString("UTF-8"));
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Long rawId = findBySourceId(remoteId);
        if (rawId == null) {
            // A new raw contact is inserted in the manager's account with the server id already
            // set, so the next update for that id finds it.
            ops.add(ContentProviderOperation.newInsert(manager().addCallerIsSyncAdapterFlag(RawContacts.CONTENT_URI))
                    .withValue(RawContacts.ACCOUNT_NAME, manager().getAccountName())
                    .withValue(RawContacts.ACCOUNT_TYPE, manager().getAccountType())
                    .withValue(RawContacts.SOURCE_ID, remoteId).build());
            // 0 is the index of that insert in ops; the field inserts that prepareAllFields adds
            // after it can refer back to it.
            manager().lastAddBackReferenceId = 0;
        } else {
            // For an existing contact all its data rows are deleted first, so the vCard's fields
            // replace the old ones rather than add to them. The delete and the re-inserts go in
            // one batch.
            ops.add(ContentProviderOperation.newDelete(manager().addCallerIsSyncAdapterFlag(Data.CONTENT_URI))
                    .withSelection(Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawId) }).build());
        }
        manager().prepareAllFields(contact, rawId, ops);
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    @Override
    protected void applyRemoteDelete(String remoteId) throws Exception {
        Long rawId = findBySourceId(remoteId);
        // No local row with that id means there is nothing to delete.
        if (rawId != null) {
            resolver.delete(rawContactUri(rawId), null, null);
        }
    }

    private Uri rawContactUri(long rawId) {
        return manager().addCallerIsSyncAdapterFlag(android.content.ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId));
    }

    /** The manager is made on first use: it needs the app graph, which may still be in construction now. */
    private synchronized GallavioNativeContactManager manager() {
        if (manager == null) {
            manager = new GallavioNativeContactManager(context, true);
        }
        return manager;
    }

    private void apply(ContentProviderOperation op) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(op);
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** The raw contact with the server id; one the user deleted, its delete not sent, goes for good (null). */
    private Long findBySourceId(String remoteId) {
        Cursor c = queryRawContacts(RawContacts.SOURCE_ID + "=?", remoteId);
        try {
            // Only the first matching row is examined.
            if (c != null && c.moveToFirst() && c.getInt(2) == 1) {
                resolver.delete(rawContactUri(c.getLong(0)), null, null);
                return null;
            }
            return c != null && c.getCount() > 0 ? c.getLong(0) : null;
        } finally {
            close(c);
        }
    }

    /** The raw contacts (_ID, SOURCE_ID, DELETED) of the manager's account that match the selection. */
    private Cursor queryRawContacts(String selection, String arg) {
        // The account is loaded before every query, so the name and type read next are current.
        manager().loadNativeContactsAccount();
        String name = manager().getAccountName();
        String type = manager().getAccountType();
        ArrayList<String> args = new ArrayList<String>();
        // With no account name or type, the contacts that have no account at all are chosen, and
        // only the selection's own argument is bound.
        String account = name == null || type == null
                ? RawContacts.ACCOUNT_NAME + " IS NULL AND " + RawContacts.ACCOUNT_TYPE + " IS NULL"
                : RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?";
        if (name != null && type != null) {
            args.add(name);
            args.add(type);
        }
        if (arg != null) {
            args.add(arg);
        }
        // The selection is put in parentheses so an OR in it stays inside the account condition:
        // "DIRTY=1 OR DELETED=1" becomes "account AND (DIRTY=1 OR DELETED=1)". The account
        // arguments come first to match the order of the ? marks.
        return resolver.query(manager().addCallerIsSyncAdapterFlag(RawContacts.CONTENT_URI),
                new String[] { RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.DELETED },
                account + " AND (" + selection + ")", args.toArray(new String[args.size()]), null);
    }

    static String toVCard(Contact contact) {
        // Writes vCard 3.0 with CRLF line ends. N carries the last and first name in the first two
        // of its five components.
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        sb.append("N:").append(text(contact.getLastName())).append(';').append(text(contact.getFirstName())).append(";;;\r\n");
        sb.append("FN:").append(text(contact.getDisplayName())).append("\r\n");
        for (Contact.Field phone : contact.getPhones()) {
            // A phone or e-mail keeps its type only through the table, e.g. TYPE_MOBILE becomes
            // TYPE=CELL.
            sb.append("TEL;TYPE=").append(typeName(PHONE_TYPES, phone.type)).append(':').append(text(phone.value)).append("\r\n");
        }
        for (Contact.Field email : contact.getEmails()) {
            sb.append("EMAIL;TYPE=").append(typeName(EMAIL_TYPES, email.type)).append(':').append(text(email.value)).append("\r\n");
        }
        return sb.append("END:VCARD\r\n").toString();
    }

    static Contact fromVCard(String vcard) {
        Contact contact = new Contact();
        // Each physical line is parsed on its own. The value is everything after the first colon,
        // so colons inside it survive.
        for (String line : vcard.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] params = line.substring(0, colon).split(";");
            String value = line.substring(colon + 1);
            String property = params[0].toUpperCase();
            String type = "";
            // The last TYPE parameter wins. A list such as TYPE=WORK,VOICE matches no table name
            // and falls back to the last pair.
            for (String p : params) {
                if (p.toUpperCase().startsWith("TYPE=")) {
                    type = p.substring(5).toUpperCase();
                }
            }
            if ("N".equals(property)) {
                // splitComponents always returns at least one element, so parts[0] exists even for
                // an empty value.
                String[] parts = splitComponents(value);
                contact.setLastName(emptyToNull(parts[0]));
                contact.setFirstName(parts.length > 1 ? emptyToNull(parts[1]) : null);
            } else if ("FN".equals(property)) {
                contact.setDisplayName(emptyToNull(unescape(value)));
            } else if ("TEL".equals(property)) {
                contact.getPhones().add(new Contact.Field(typeValue(PHONE_TYPES, type), unescape(value)));
            } else if ("EMAIL".equals(property)) {
                contact.getEmails().add(new Contact.Field(typeValue(EMAIL_TYPES, type), unescape(value)));
            }
        }
        return contact;
    }

    private static String typeName(String[][] types, int type) {
        for (String[] t : types) {
            if (t[1].equals(String.valueOf(type))) {
                return t[0];
            }
        }
        // An unknown type falls back to the last pair's name.
        return types[types.length - 1][0];
    }

    private static int typeValue(String[][] types, String name) {
        for (String[] t : types) {
            if (t[0].equals(name)) {
                return Integer.parseInt(t[1]);
            }
        }
        return Integer.parseInt(types[types.length - 1][1]);
    }

    private static String text(String s) {
        // Backslashes are escaped first so the ones added for ; and , are not doubled. Line breaks
        // turn into spaces to keep each property on one line. Example: "Lee, Jr." becomes Lee\,
        // Jr. and null becomes an empty value.
        return s == null ? "" : s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r", " ").replace("\n", " ");
    }

    private static String[] splitComponents(String value) {
        ArrayList<String> parts = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // A backslash takes the next character literally, except n or N, which become a
            // newline; an unescaped ; ends a component. Example: Lee\;Ross;Ann gives ["Lee;Ross",
            // "Ann"]. A backslash at the very end is kept as it is.
            if (ch == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else if (ch == ';') {
                parts.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        parts.add(sb.toString());
        return parts.toArray(new String[parts.size()]);
    }

    private static String unescape(String value) {
        // Splits on unescaped semicolons and joins the parts back with ';', so escaped and plain
        // semicolons both come out as ';' and other escapes are removed: a\,b;c gives "a,b;c".
        return TextUtils.join(";", splitComponents(value));
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    private static void close(Cursor c) {
        // ContentResolver.query may return null, so every caller closes its cursor through here.
        if (c != null) {
            c.close();
        }
    }
}
