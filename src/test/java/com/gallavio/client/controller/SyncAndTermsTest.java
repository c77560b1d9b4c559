/*
 * Runs the controller's sync paths end to end against the stub server. It covers the
 * RefreshTrigger's manual sync of source plugin 16, the query behind the bandwidth saver's largest
 * pending item, a media-store scan feeding an upload, the terms check on login, and the profile
 * edit. syncPictures is the shared driver. It stores credentials, listens on the BusService for
 * this plugin's end messages, starts a manual refresh, and waits until an end message has arrived
 * and the trigger is idle. names, at and addRow read and write the plugin's metadata Table and
 * walk the server's map-shaped replies. The class runs under Robolectric's default application,
 * not the switchable one.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidTermsOfServiceScreen;
import com.gallavio.android.activities.SimpleEditProfileActivity;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.test.AppHost;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.telus.cloudapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/** Sync through the RefreshTrigger, the media-store scan, the terms check and the profile edit. */
@RunWith(RobolectricTestRunner.class)
public class SyncAndTermsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fetched through AppInitializer on each call, so every helper works on the application's
     * current controller.
     */
    private Controller controller() {
        return AppInitializer.i(app).getController();
    }

    private SourcePlugin pictures() {
        return controller().getSourcePluginManager().getSourcePlugin(16);
    }

    /**
     * Reads the NAME column of every row the query returns. Being a set, it drops duplicate names
     * and ignores order.
     */
    private static Set<String> names(Table table) {
        Set<String> names = new HashSet<String>();
        QueryResult rows = table.query(null, -1, true);
        while (rows.hasMoreElements()) {
            Tuple row = rows.nextElement();
            names.add(row.getStringField(row.getColIndexOrThrow(MediaMetadata.NAME)));
        }
        // Closes the result after the full walk so the table's cursor is released before the next
        // query.
        rows.close();
        return names;
    }

    /**
     * Walks nested maps one key at a time. For example, at(reply, "data", "item", "id") returns
     * reply.data.item.id. A missing key yields null, and one more step past that throws
     * NullPointerException.
     */
    private static Object at(Object json, String... path) {
        for (String key : path) {
            json = ((Map<?, ?>) json).get(key);
        }
        return json;
    }

    /**
     * Sets only the four columns the largest-pending-item query looks at and leaves every other
     * column at the row's defaults.
     */
    private static void addRow(Table table, long dirty, long status, long size, long deleted) {
        Tuple row = table.createNewRow();
        row.setField(table.getColIndexOrThrow(MediaMetadata.DIRTY_CONTENT), dirty);
        row.setField(table.getColIndexOrThrow(MediaMetadata.UPLOAD_CONTENT_STATUS), status);
        row.setField(table.getColIndexOrThrow(MediaMetadata.SIZE), size);
        row.setField(table.getColIndexOrThrow(MediaMetadata.DELETED), deleted);
        table.insert(row);
    }

    /** The bandwidth saver's largest pending item: filtered, ordered, projected queries on the items table. */
    @Test
    public void largestPendingItemComesFromFilteredOrderedQueries() {
        Table table = pictures().getMetadataTable();
        // Rows are (dirty, status, size, deleted). 800 can only be the answer if the query leaves
        // out the 900 row (deleted), the 5000 row (not dirty) and the 7000 row (status 2). It then
        // takes the largest of what remains, where 800 beats 500, 200 and 100.
        addRow(table, 1, 1, 500, 0);
        addRow(table, 1, 1, 900, 1);
        addRow(table, 0, 3, 5000, 0);
        addRow(table, 1, 2, 7000, 0);
        addRow(table, 1, 3, 200, 0);
        addRow(table, 1, 3, 800, 0);
        addRow(table, 1, 0, 100, 0);
        assertEquals(800, controller().getRefreshTrigger().getMaxItemSizeForPluginIncludingUploadContentStatusField(table));
    }

    /** Signs "demo" in through the configuration and asks the RefreshTrigger for a manual sync of pictures. */
    private Vector<RefreshMessage> syncPictures(String password) {
        Configuration configuration = controller().getConfiguration();
        // Stores the credentials and clears the pending-check flag before saving, so the refresh
        // starts with these credentials already in place.
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("demo", password));
        configuration.setCredentialsCheckPending(false);
        configuration.save();
        final Vector<RefreshMessage> ends = new Vector<RefreshMessage>();
        final RefreshablePlugin plugin = pictures();
        BusMessageHandler handler = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                RefreshMessage m = (RefreshMessage) message;
                // Counts only messages for this exact plugin instance whose code is at or below
                // SOURCE_FAILED, which the tests treat as the end of a sync.
                if (m.getRefreshablePlugin() == plugin && m.getCode() <= RefreshMessage.SOURCE_FAILED) {
                    ends.add(m);
                }
            }

            // Returns false, so the bus is not asked to run this handler on a separate thread.
            public boolean runOnSeparateThread() {
                return false;
            }
        };
        BusService.registerMessageHandler(RefreshMessage.class, handler);
        try {
            controller().getRefreshTrigger().start(RefreshTrigger.MANUAL, new Vector<RefreshablePlugin>(Arrays.asList(plugin)));
            // Waits first for an end message, then for the trigger to report no refresh in
            // progress. A following sync would otherwise start while this one still runs.
            AppHost.idleUntil(() -> !ends.isEmpty(), 20000);
            AppHost.idleUntil(() -> !controller().getRefreshTrigger().isRefreshInProgress(), 20000);
        } finally {
            // Unregistered in finally so a failed wait cannot leave the handler counting messages
            // in later calls.
            BusService.unregisterMessageHandler(RefreshMessage.class, handler);
        }
        return ends;
    }

    private static String upload(SyncServer server, String name) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "picture");
        params.put("name", name);
        // The body is the text "bytes of <name>". The server's new item id is read from
        // data.item.id.
        return (String) at(server.call("demo", "media", "upload", params, "bytes of " + name), "data", "item", "id");
    }

    @Test
    public void manualSyncBringsTheServerItemsIntoTheTable() throws Exception {
        SyncServer server = AppHost.freshServer();
        String sea = upload(server, "sea.jpg");
        upload(server, "hill.jpg");
        Vector<RefreshMessage> ends = syncPictures("demo1234");
        // One manual sync must end exactly once, with SOURCE_FINISHED, and bring both server items
        // into the table.
        assertEquals(1, ends.size());
        assertEquals(RefreshMessage.SOURCE_FINISHED, ends.get(0).getCode());
        assertEquals(new HashSet<String>(Arrays.asList("sea.jpg", "hill.jpg")), names(pictures().getMetadataTable()));

        // Between syncs one item is added and one deleted on the server. The second sync must add
        // lake.jpg and drop sea.jpg, leaving two rows.
        upload(server, "lake.jpg");
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", sea);
        server.call("demo", "media", "delete", params, null);
        assertEquals(RefreshMessage.SOURCE_FINISHED, syncPictures("demo1234").get(0).getCode());
        assertEquals(new HashSet<String>(Arrays.asList("lake.jpg", "hill.jpg")), names(pictures().getMetadataTable()));
    }

    @Test
    public void syncWithARefusedPasswordFailsAndBringsNothing() throws Exception {
        upload(AppHost.freshServer(), "sea.jpg");
        // A refused password must produce a single SOURCE_FAILED end and leave the table empty.
        Vector<RefreshMessage> ends = syncPictures("wrong");
        assertEquals(1, ends.size());
        assertEquals(RefreshMessage.SOURCE_FAILED, ends.get(0).getCode());
        assertTrue(names(pictures().getMetadataTable()).isEmpty());
    }

    @Test
    public void mediaStoreScanRecordsTheImagesItHolds() throws Exception {
        SyncServer server = AppHost.freshServer();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "a.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        // Inserts an image row into the media store, reads back the file path it assigned, and
        // writes three bytes there.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        File camera = file.getParentFile();
        camera.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        // b.jpg goes into the same folder with no media-store row.
        try (OutputStream out = new FileOutputStream(new File(camera, "b.jpg"))) {
            out.write(new byte[] {4, 5});
        }

        MediaScannerOptions options = new MediaScannerOptions();
        options.scanFromMediaProvider = true;
        options.fallbackToFileSystem = true;
        // The scan must record exactly one item, the media-store image, even with file-system
        // fallback on, so b.jpg is not counted. A second scan finds nothing new and returns 0.
        assertEquals(1, pictures().getMediaScanner().scanNow(options));
        assertEquals(new HashSet<String>(Arrays.asList(file.getName())), names(pictures().getMetadataTable()));
        assertEquals(0, pictures().getMediaScanner().scanNow(options));

        // The sync must upload that one image, and downloading it from the server must return the
        // same three bytes.
        assertEquals(RefreshMessage.SOURCE_FINISHED, syncPictures("demo1234").get(0).getCode());
        Object items = at(server.call("demo", "media", "get", null, null), "data", "items");
        assertEquals(1, ((List<?>) items).size());
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", (String) at(((List<?>) items).get(0), "id"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) server.call("demo", "media", "download", params, null));
    }

    /** Types the credentials into the login screen and returns the screen the app shows next. */
    private Activity login(String user, String password) throws Exception {
        // setup() takes the login screen through create, start and resume before the fields are
        // filled in.
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btnsignin).performClick();
        return AppHost.startNext(10000);
    }

    @Test
    public void termsAreAskedUntilAcceptedOnTheServer() throws Exception {
        SyncServer server = AppHost.freshServer();
        // Grants every permission that PermissionUtil reports as missing.
        shadowOf(app).grantPermissions(PermissionUtil.getPermissionsNotGranted(app).toArray(new String[0]));
        Configuration configuration = controller().getConfiguration();
        // Marks the intro as already shown.
        configuration.setIntroAlreadyShown(true);
        configuration.save();

        Activity terms = login("demo", "demo1234");
        assertEquals(AndroidTermsOfServiceScreen.class, terms.getClass());
        // Cancelling finishes the terms screen without accepting. The flow navigator must still
        // put the terms screen right after the splash screen.
        terms.findViewById(R.id.terms_btncancel).performClick();
        assertTrue(terms.isFinishing());
        assertEquals(AppFlowNavigator.TERMS_SCREEN_ID,
                controller().getAppFlowNavigator().getNextScreenInFlow(AppFlowNavigator.SPLASH_SCREEN_ID));

        terms = login("demo", "demo1234");
        assertEquals(AndroidTermsOfServiceScreen.class, terms.getClass());
        // Accepting leads to the main screen. Reaching the server is asynchronous, so the test
        // waits until the server holds the accepted-terms property.
        terms.findViewById(R.id.terms_btnaccept).performClick();
        assertEquals(AndroidMainScreen.class, AppHost.startNext(10000).getClass());
        Map<String, String> names = new HashMap<String, String>();
        names.put("names", "accepted-terms-and-conditions");
        AppHost.idleUntil(() -> at(server.call("demo", "property", "get", names, null), "data", "properties",
                "accepted-terms-and-conditions") != null, 10000);

        // Clears acceptance only locally and asks for a credentials check. Because the server
        // still holds the property, the next login must skip the terms screen and set the local
        // flag again.
        configuration.setTermsAndConditionsAccepted(false);
        configuration.setCredentialsCheckPending(true);
        configuration.save();
        assertEquals(AndroidMainScreen.class, login("demo", "demo1234").getClass());
        assertTrue(configuration.getTermsAndConditionsAccepted());
    }

    @Test
    public void profileEditIsCheckedThenSavedOnTheServer() throws Exception {
        SyncServer server = AppHost.freshServer();
        AppHost.signInToMain("demo", "demo1234");
        SimpleEditProfileActivity edit = Robolectric.buildActivity(SimpleEditProfileActivity.class).setup().get();
        ViewGroup fields = (ViewGroup) edit.findViewById(R.id.edit_personal_info_property_container);
        // The first two children of the container are the first-name and last-name fields, and the
        // first one opens with the account's current first name.
        TextInputLayout first = (TextInputLayout) fields.getChildAt(0);
        TextInputLayout last = (TextInputLayout) fields.getChildAt(1);
        assertEquals("Dana", first.getEditText().getText().toString());

        // A first name of one space must be refused: the field shows an error, the screen stays
        // open, and the server's last name is still "Demo".
        first.getEditText().setText(" ");
        last.getEditText().setText("Rivers");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_edit_account_details_confirm));
        AppHost.idle();
        assertNotNull(first.getError());
        assertFalse(edit.isFinishing());
        assertEquals("Demo", at(server.call("demo", "profile", "get", null, null), "data", "user", "lastname"));

        // With a valid first name the confirm action saves and finishes the screen. Both names
        // must then be on the server and come back through a ProfileHelper read.
        first.getEditText().setText("Alex");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_edit_account_details_confirm));
        AppHost.idleUntil(edit::isFinishing, 10000);
        Object user = at(server.call("demo", "profile", "get", null, null), "data", "user");
        assertEquals("Alex", at(user, "firstname"));
        assertEquals("Rivers", at(user, "lastname"));
        assertEquals("Alex", new ProfileHelper(controller(), controller().getConfiguration()).getUserProfile().firstname);
    }
}
