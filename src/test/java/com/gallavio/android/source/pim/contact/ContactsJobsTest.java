/*
 * Tests the contacts source and the contacts settings page against contacts providers registered
 * on Robolectric's content resolver, plus an account manager holding one device account.
 * PhoneContacts records every batch and delete so tests can read back what the sync wrote, and the
 * reset tests fill its tables by hand. AddressBook keeps real SQLite tables for the import test,
 * which has to read back its own writes. Every test starts a new stub server in setUp, signs in
 * and triggers a refresh or a page action. It then polls until the provider or the server reflects
 * the change and compares the two.
 */
package com.gallavio.android.source.pim.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.RefreshablePluginMonitor;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.gallavio.test.SwitchableApp;
import com.microsoft.azure.engagement.EngagementAgent;
import com.telus.cloudapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The contacts card and the contacts source, on Robolectric's content resolver with a plain
 * contacts provider registered (rows a test sets, batches it keeps) and account manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SwitchableApp.class)
public class ContactsJobsTest {

    /**
     * Robolectric's application, used for AppInitializer lookups and the account manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Provider created in setUp. Its applied and deleted lists are what the sync assertions read.
     */
    private PhoneContacts contacts;
    /**
     * Stub server of the current test, used for uploads and by serverContactField.
     */
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.freshServer();
        // Registered before sign-in under the contacts authority, so the contacts sync talks to
        // this provider.
        contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // Gives the sync a device account of type com.google to store contacts under.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
    }

    @Test
    public void importDeviceContactsIntoTheAccountOnce() throws Exception {
        // Turns the import switch on before sign-in.
        SwitchableApp.setBoolean(R.bool.contacts_import_enabled, true);
        // Registers AddressBook under the same authority after setUp's PhoneContacts. This test
        // therefore reads and writes SQLite tables rather than the recording provider.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        // three contacts under another account of the phone
        String[] names = { "Ann Lee", "Bo Ray", "Cy Wu" };
        for (int i = 0; i < names.length; i++) {
            ContentValues raw = new ContentValues();
            // The account differs from the device account added in setUp, so these contacts belong
            // to another account, which the import copies from.
            raw.put(RawContacts.ACCOUNT_NAME, "me@work.example");
            raw.put(RawContacts.ACCOUNT_TYPE, "com.example.work");
            // Inserts without the sync-adapter parameter, so AddressBook marks each raw contact
            // dirty. The returned row id links the data rows below to it.
            long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
            ContentValues name = new ContentValues();
            name.put(Data.RAW_CONTACT_ID, id);
            name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            name.put(StructuredName.DISPLAY_NAME, names[i]);
            resolver.insert(Data.CONTENT_URI, name);
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, id);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            // The numbers end in the loop index, giving three distinct numbers.
            phone.put(Phone.NUMBER, "+1555010" + i);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, phone);
        }
        Activity main = AppHost.signInToMain("demo", "demo1234");
        // A first refresh lets the contacts sync finish before the page is opened.
        refresh(main);
        // Menu item 1 opens the page that holds the import and reset buttons.
        shadowOf(main).clickMenuItem(1);
        AppHost.idle();
        // Imports twice: the first tap must copy three contacts and the second must find none to
        // copy.
        for (int imported : new int[] { 3, 0 }) {
            // Cleared so the wait below sees this round's toast rather than the previous one.
            ShadowToast.reset();
            main.findViewById(R.id.sourcebasicsettings_importbtn).performClick();
            AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
            // Expects the localized done message with this round's count filled in.
            assertEquals(AppInitializer.i(app).getLocalization().getLanguageWithNumber("import_contacts_done", imported),
                    ShadowToast.getTextOfLatestToast());
            // A refresh after each import sends the copies to the server before the next round.
            refresh(main);
        }
        // the three and one copy of each in the app's account, which the server has
        try (Cursor raw = resolver.query(RawContacts.CONTENT_URI, null, RawContacts.DELETED + "<>1", null, null)) {
            assertEquals(6, raw.getCount());
        }
        // The server holds one card per imported contact, each named after the display name and
        // returned sorted.
        assertEquals(List.of("Ann Lee.vcf", "Bo Ray.vcf", "Cy Wu.vcf"), serverContacts());
    }

    /** Taps refresh and waits for the contacts sync to end. */
    private static void refresh(Activity main) throws Exception {
        // Reads plugin 1's monitor so the wait can tell a sync that started and ended from one
        // that has not begun.
        RefreshablePluginMonitor contactsSync = AppInitializer.i(main).getSourcePluginManager().getSourcePlugin(1).getMonitor();
        // init is called before the refresh is tapped; the wait below needs hasStarted to turn
        // true and isRunning to turn false.
        contactsSync.init();
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> contactsSync.hasStarted() && !contactsSync.isRunning(), 20000);
        // After the contacts sync ends, waits for the remaining syncs as well.
        AppHost.idleUntilSynced();
    }

    @Test
    public void serverContactsStoredUnderTheDeviceAccount() throws Exception {
        // Uploads a vCard 3.0 card straight to the server. The response carries the new item's id.
        Object item = server.call("demo", "media", "upload", java.util.Map.of("type", "contact", "name", "bo.vcf"),
                "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Ray;Bo;;;\r\nFN:Bo Ray\r\nTEL;TYPE=CELL:+15550199\r\nEND:VCARD\r\n");
        // Takes data.item.id from the upload response as text, so it can be compared with the
        // values the sync writes.
        String id = String.valueOf(((java.util.Map<?, ?>) ((java.util.Map<?, ?>) ((java.util.Map<?, ?>) item).get("data")).get("item")).get("id"));
        Activity main = AppHost.signInToMain("demo", "demo1234");
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        // Polls the provider's recorded batches until one of their values is that server id.
        AppHost.idleUntil(() -> values(contacts.applied).contains(id), 20000);
        List<String> values = values(contacts.applied);
        // The device account name, the display name and the number must all appear among the
        // written values.
        assertTrue(values.contains("me@example.com"));
        assertTrue(values.contains("Bo Ray"));
        assertTrue(values.contains("+15550199"));
    }

    /** A server card with vCard's escapes is stored as the text they stand for. */
    @Test
    public void serverContactsEscapedTextStoredPlain() throws Exception {
        Object item = server.call("demo", "media", "upload", java.util.Map.of("type", "contact", "name", "lee.vcf"),
                "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Ann;;;\r\nFN:Lee\\, Ann\r\nEND:VCARD\r\n");
        String id = String.valueOf(((java.util.Map<?, ?>) ((java.util.Map<?, ?>) ((java.util.Map<?, ?>) item).get("data")).get("item")).get("id"));
        shadowOf(AppHost.signInToMain("demo", "demo1234")).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> values(contacts.applied).contains(id), 20000);
        // The written display name has the backslash removed.
        assertTrue(values(contacts.applied).contains("Lee, Ann"));
    }

    @Test
    public void refreshShowsTheSpinnerOnTheContactsPageUntilTheContactsSyncEnds() throws Exception {
        Activity main = AppHost.signInToMain("demo", "demo1234");
        // a first sync of every source: the contacts sync alone runs only after a media source synced
        RefreshablePluginMonitor contactsSync = AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(1).getMonitor();
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> contactsSync.hasStarted() && !contactsSync.isRunning(), 20000);
        AppHost.idleUntilSynced();
        android.view.View spinner = main.findViewById(R.id.toolbar_progress_spinner);
        // holdSyncEnd(1) returns a latch, which the test counts down only after it has seen the
        // spinner visible.
        java.util.concurrent.CountDownLatch spinnerSeen = AppHost.holdSyncEnd(1);
        // Opens the contacts page first, then refreshes from there.
        shadowOf(main).clickMenuItem(1);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> spinner.getVisibility() == android.view.View.VISIBLE, 20000);
        spinnerSeen.countDown();
        // After the latch is released, the spinner must hide once the sync ends.
        AppHost.idleUntil(() -> spinner.getVisibility() != android.view.View.VISIBLE, 20000);
    }

    @Test
    public void addressBookAccountTypesReportedToAnalytics() throws Exception {
        // Turns on the azure monitor framework and monitor status 1 before the manager runs.
        SwitchableApp.setString(R.string.monitor_framework, "azure");
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        configuration.setMonitorStatus(1);
        // Replaces setUp's account with two accounts of different types.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        shadowOf(AccountManager.get(app)).addAccount(new Account("chat", "org.example.chat"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        int mark = EngagementAgent.getInstance(app).getEntries().size();
        // The manager is built directly, outside any screen, with true as its second argument.
        GallavioNativeContactManager manager = new GallavioNativeContactManager(app, true);
        manager.loadNativeContactsAccount();
        // Of the two accounts, com.google is the one picked as the contacts account.
        assertEquals("com.google", manager.getAccountType());
        List<EngagementAgent.Entry> all = EngagementAgent.getInstance(app).getEntries();
        // Keeps entries logged since the mark whose name is the localized address-book tag. It
        // reads the account type from the extra named by the localized name tag and sorts the
        // types, so both are expected whatever order they were logged in.
        List<String> types = all.subList(mark, all.size()).stream()
                .filter(e -> e.name.equals(AppInitializer.i(app).getLocalization().getLanguage("monitor_tag_addressbook_type")))
                .map(e -> e.extras.getString(AppInitializer.i(app).getLocalization().getLanguage("monitor_tag_name"))).sorted().collect(Collectors.toList());
        assertEquals(List.of("com.google", "org.example.chat"), types);
    }

    @Test
    public void contactsSyncTurnsOffAndOn() throws Exception {
        Activity main = contactsPage();
        CompoundButton onOff = main.findViewById(R.id.sourcebasicsettings_btnOnOff);
        // Flips the switch from its current state and back, checking each time that the plugin
        // config follows.
        boolean on = onOff.isChecked();
        onOff.setChecked(!on);
        AppHost.idle();
        assertEquals(!on, AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(1).getConfig().getEnabled());
        onOff.setChecked(on);
        // No idle runs before this check, so the config must already have changed when setChecked
        // returns.
        assertEquals(on, AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(1).getConfig().getEnabled());
    }

    @Test
    public void resetServerToDeviceRewritesTheAddressBook() throws Exception {
        // Starts with the server's card synced to the phone and a phone-only contact as raw
        // contact 7.
        Activity reset = resetScreenAfterSync();
        // Cy Wu deleted on the phone too (raw contact 8), the delete not sent yet
        String cy = serverContactField("id").get(0);
        // Adds raw contact 8, holding the server card's id with deleted set to 1, to the table
        // that phoneOnlyContact set. The values follow the columns _ID, SOURCE_ID, DELETED.
        contacts.tables.get(RawContacts.CONTENT_URI.getPath()).addRow(new Object[] { 8, cy, 1 });
        // The reset screen's title names the contacts source.
        assertEquals(AppInitializer.i(app).getLocalization().getLanguageWithSource("reset_screen_title", "contacts"),
                reset.getTitle().toString());
        // Pressing reset with no direction chosen only shows a toast asking for one.
        reset.findViewById(R.id.resetButton).performClick();
        AppHost.idle();
        assertEquals(AppInitializer.i(app).getLocalization().getLanguage("reset_choose_direction"),
                ShadowToast.getTextOfLatestToast());
        ((RadioButton) reset.findViewById(R.id.radioServerToDevice)).setChecked(true);
        reset.findViewById(R.id.resetButton).performClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the server card's name appears twice among batch values, from the first sync
        // and the reset, and raw contact 7 has been deleted.
        AppHost.idleUntil(() -> Collections.frequency(values(contacts.applied), "Cy Wu") == 2
                && contacts.deleted.stream().anyMatch(u -> ContentUris.parseId(u) == 7), 20000);
        assertTrue(reset.isFinishing());
        // The server keeps only its own card, since data went from the server to the device.
        assertEquals(List.of("cy.vcf"), serverContacts());
        // the deleted raw contact went for good and the server's copy came as a new one, under its id
        assertTrue(contacts.deleted.stream().anyMatch(u -> ContentUris.parseId(u) == 8));
        // The server id appears twice among batch values: once from the first sync and once from
        // the new raw contact the reset wrote.
        assertEquals(2, Collections.frequency(values(contacts.applied), cy));
    }

    @Test
    public void resetDeviceToServerRewritesTheServersContacts() throws Exception {
        Activity reset = resetScreenAfterSync();
        ((RadioButton) reset.findViewById(R.id.radioDeviceToServer)).setChecked(true);
        reset.findViewById(R.id.resetButton).performClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server must end with only the phone's contact, named after its display name; the
        // server's own card is removed.
        AppHost.idleUntil(() -> serverContacts().equals(List.of("Ann Lee.vcf")), 20000);
    }

    /**
     * Signs in with a contact on the server (Cy Wu) that the sync brings to the phone, adds a
     * phone-only contact and opens the reset screen from the contacts page's reset button.
     */
    private Activity resetScreenAfterSync() throws Exception {
        // The reset command is switched on before sign-in.
        SwitchableApp.setBoolean(R.bool.reset_pim_command_enabled, true);
        server.call("demo", "media", "upload", Map.of("type", "contact", "name", "cy.vcf"),
                "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Wu;Cy;;;\r\nFN:Cy Wu\r\nEND:VCARD\r\n");
        Activity main = AppHost.signInToMain("demo", "demo1234");
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        // The server card has reached the phone once its name shows up among the batch values.
        AppHost.idleUntil(() -> values(contacts.applied).contains("Cy Wu"), 20000);
        // The phone-only contact is added only after the first sync has written the server card.
        phoneOnlyContact();
        shadowOf(main).clickMenuItem(1);
        main.findViewById(R.id.sourcebasicsettings_resetbtn).performClick();
        // The reset button starts the reset activity, which this helper returns.
        return AppHost.startNext(5000);
    }

    /** A contact only the phone has: raw contact 7, with no server id. */
    private void phoneOnlyContact() {
        // The columns are in the order PhoneContacts.query copies them by index: id, server id,
        // deleted.
        MatrixCursor raw = new MatrixCursor(new String[] { RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.DELETED });
        // A null SOURCE_ID with deleted 0 marks a live contact that has no server copy.
        raw.addRow(new Object[] { 7, null, 0 });
        // Replaces any raw contacts table, so raw contact queries return only this row and
        // whatever a test adds after it.
        contacts.tables.put(RawContacts.CONTENT_URI.getPath(), raw);
        MatrixCursor data = new MatrixCursor(new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3 });
        // For the structured-name mimetype, DATA1 to DATA3 hold the display name, the given name
        // and the family name.
        data.addRow(new Object[] { StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", "Ann", "Lee" });
        contacts.tables.put(Data.CONTENT_URI.getPath(), data);
    }

    private List<String> serverContacts() {
        return serverContactField("name");
    }

    @SuppressWarnings("unchecked")
    private List<String> serverContactField(String field) {
        // Lists every contact on the server through the media get call and maps each to the given
        // field's text. Sorting keeps comparisons independent of server order, and a missing field
        // becomes "null".
        Map<String, Object> a = (Map<String, Object>) server.call("demo", "media", "get", Map.of("type", "contact"), null);
        return ((List<Map<String, Object>>) ((Map<String, Object>) a.get("data")).get("items")).stream()
                .map(i -> String.valueOf(i.get(field))).sorted().collect(Collectors.toList());
    }

    @Test
    public void resetNeedsANetwork() throws Exception {
        // The reset command is enabled so the button's click gets as far as the network check.
        SwitchableApp.setBoolean(R.bool.reset_pim_command_enabled, true);
        Activity main = contactsPage();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityManager report the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.sourcebasicsettings_resetbtn).performClick();
        AppHost.idle();
        assertEquals(AppInitializer.i(app).getLocalization().getLanguage("no_connection_toast"),
                ShadowToast.getTextOfLatestToast());
        // No activity was started, so the reset screen does not open without a network.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private Activity contactsPage() throws Exception {
        Activity main = AppHost.signInToMain("demo", "demo1234");
        shadowOf(main).clickMenuItem(1);
        AppHost.idle();
        return main;
    }

    /** Every value the operations put, as text. */
    private static List<String> values(List<ContentProviderOperation> ops) {
        // A null list reads as no values.
        if (ops == null) {
            return Collections.emptyList();
        }
        return ops.stream().flatMap(op -> {
            // Back references are resolved against one result per operation, each with count 0.
            // Every reference to an earlier insert's id therefore resolves to 0 instead of
            // failing.
            ContentProviderResult[] none = new ContentProviderResult[ops.size()];
            Arrays.fill(none, new ContentProviderResult(0));
            // Operations that carry no values, such as deletes, resolve to null and add nothing.
            ContentValues v = op.resolveValueBackReferences(none, none.length);
            // Every value becomes text through String.valueOf, so numbers compare as strings and
            // null becomes "null".
            return v == null ? java.util.stream.Stream.<String>empty() : v.keySet().stream().map(k -> String.valueOf(v.get(k)));
        }).collect(Collectors.toList());
    }

    /** The phone's contacts provider as far as a test needs it: set rows per table, batches kept. */
    public static final class PhoneContacts extends ContentProvider {
        /**
         * Rows per URI path. Tests put MatrixCursors here, and query returns them.
         */
        final Map<String, MatrixCursor> tables = new HashMap<String, MatrixCursor>();
        /**
         * Every operation of every applyBatch, in order. Copy-on-write lists let the test's
         * polling read while another thread adds.
         */
        final List<ContentProviderOperation> applied = new CopyOnWriteArrayList<ContentProviderOperation>();
        /**
         * One entry for each URI passed to delete.
         */
        final List<Uri> deleted = new CopyOnWriteArrayList<Uri>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * The returned id is the number of applied operations so far, not a count of inserts. For
         * example, after 5 applied operations an insert gets id 5.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, applied.size()); }
        /**
         * Every delete reports one row removed, whether or not a row matched.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { deleted.add(uri); return 1; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Tables are keyed by the whole URI path, so a URI with an appended id finds no table.
            MatrixCursor rows = tables.get(uri.getPath());
            if (rows == null) {
                // When no table is set, an empty cursor with the asked columns, or just _id, is
                // returned.
                return new MatrixCursor(projection != null ? projection : new String[] { "_id" });
            }
            // The stored cursor is shared by every query, so it is rewound before use and again
            // before a filtered result is returned.
            rows.moveToPosition(-1);
            // A selection containing SOURCE_ID=? filters on the last argument. Any other selection
            // is ignored and the whole table is returned.
            if (selection != null && selection.contains(RawContacts.SOURCE_ID + "=?")) {
                // only the raw contacts with the asked server id
                MatrixCursor match = new MatrixCursor(rows.getColumnNames());
                while (rows.moveToNext()) {
                    if (args[args.length - 1].equals(rows.getString(rows.getColumnIndex(RawContacts.SOURCE_ID)))) {
                        // Builds each row from columns 0 and 2 plus the argument, which relies on
                        // the raw contacts column order id, server id, deleted.
                        match.addRow(new Object[] { rows.getLong(0), args[args.length - 1], rows.getInt(2) });
                    }
                }
                rows.moveToPosition(-1);
                return match;
            }
            return rows;
        }

        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) {
            // The batch is recorded before the results are numbered.
            applied.addAll(ops);
            ContentProviderResult[] results = new ContentProviderResult[ops.size()];
            for (int i = 0; i < results.length; i++) {
                // Result ids start from the list size after adding, so a first batch of 3 gets ids
                // 3, 4 and 5.
                results[i] = new ContentProviderResult(ContentUris.withAppendedId(RawContacts.CONTENT_URI, applied.size() + i));
            }
            return results;
        }
    }

    /**
     * The phone's contacts provider kept in SQLite, for jobs that read back what they wrote: raw
     * contacts (dirty when not written by a sync adapter) and their data rows; other views are empty.
     */
    public static final class AddressBook extends ContentProvider {
        /**
         * In-memory database created in onCreate, living as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path creates an in-memory database.
            db = SQLiteDatabase.create(null);
            // Column names match the ContactsContract names, so values written through the
            // resolver map straight onto them.
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                    + " sourceid TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1, data2, data3)");
            return true;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!known(uri)) {
                return new MatrixCursor(projection != null ? projection : new String[] { "_id" });
            }
            // The first path segment is used as the table name, either raw_contacts or data.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Values are copied, so the dirty flag is not written into the caller's object.
            ContentValues row = new ContentValues(values);
            // Raw contacts written without the caller_is_syncadapter parameter are marked dirty,
            // as the platform provider does for edits that do not come from a sync adapter.
            if (uri.getPathSegments().get(0).equals("raw_contacts") && uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER) == null) {
                row.put(RawContacts.DIRTY, 1);
            }
            // The new row id returned by db.insert is appended to the URI.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, row));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // A second path segment means a single-row URI such as raw_contacts/5. It targets _id
            // 5 and ignores the selection.
            boolean one = uri.getPathSegments().size() > 1;
            return !known(uri) ? 0 : db.update(uri.getPathSegments().get(0), values, one ? "_id=?" : selection,
                    one ? new String[] { uri.getLastPathSegment() } : args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            boolean one = uri.getPathSegments().size() > 1;
            // Deletes remove rows outright rather than setting the deleted flag.
            return !known(uri) ? 0 : db.delete(uri.getPathSegments().get(0), one ? "_id=?" : selection,
                    one ? new String[] { uri.getLastPathSegment() } : args);
        }

        private static boolean known(Uri uri) {
            // Any first segment other than these two tables is unknown: queries return empty
            // cursors, and updates and deletes report 0.
            return List.of("raw_contacts", "data").contains(uri.getPathSegments().get(0));
        }
    }
}
