/*
 * Drives the device-media screen end to end under Robolectric. Camera files are written to
 * external storage and exposed through a media-store provider that the test registers. A signed-in
 * main screen then opens the device screen, and the test checks its counters, its side-menu alert,
 * the media helpers and the item picker. Every test starts a new stub server and signs in again.
 * The only state passed between helpers and assertions is the fields main and screen, which
 * openThisDevice or openPickScreen set before the assertions read them.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExpandableMenuAdapter;
import com.gallavio.android.activities.view.NavigationList;
import com.gallavio.client.controller.UnprotectedItemsNotifier;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** This Device: the device's media not backed up, its alert, the media helpers, picking. */
@RunWith(RobolectricTestRunner.class)
public class ThisDeviceTest {

    /**
     * Main activity after sign-in. openThisDevice and openPickScreen set it, and thisDeviceBadge
     * reads its drawer, so it must be set before that helper runs.
     */
    private AndroidMainScreen main;
    /**
     * Activity under test: either the device screen or the pick screen. After a rotation it is
     * replaced by the recreated instance.
     */
    private Activity screen;

    /**
     * The device's media store as Robolectric lacks it: the camera folder's files, as rows of the
     * images, video or audio collection by their extension.
     */
    public static class CameraMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The second path segment names the collection, so a media-store URI such as
            // external/images/media gives "images". A URI with one segment gives an empty kind,
            // which falls through to the audio case.
            String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
            // Each collection matches one extension only: images match .jpg, video matches .mp4,
            // and anything else matches .mp3. A .png file therefore never appears in any
            // collection.
            String extensions = kind.equals("images") ? ".jpg" : kind.equals("video") ? ".mp4" : ".mp3";
            // The projection, selection and order are ignored, and every cursor has just the _ID
            // and DATA columns.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            // The folder is listed again on every query, so files written after the provider was
            // registered still show. listFiles gives null when the folder is missing, and the loop
            // guard turns that into an empty cursor.
            File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().endsWith(extensions)) {
                    // Ids are the file's index in the listing plus one. For example, a listing
                    // [a.jpg, b.mp4, c.jpg] queried as images yields ids 1 and 3.
                    cursor.addRow(new Object[] {Long.valueOf(i + 1), files[i].getPath()});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes to this media store are dropped: insert yields no URI, and delete and update
            // report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Camera files on the device's storage, seen by the media store. */
    private static void cameraFiles(String... names) throws Exception {
        // The provider is registered under the media store's authority before the files are
        // written. Queries list the folder each time, so the order of these steps does not change
        // what a query returns.
        Robolectric.buildContentProvider(CameraMediaStore.class).create(MediaStore.AUTHORITY);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // mkdirs does nothing when the folder already exists, so a second call in the same test
        // adds files beside the first ones.
        camera.mkdirs();
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(camera, name))) {
                // Each file's content is the bytes of its own name, so the files differ from each
                // other but are not real images, video or audio.
                out.write(("bytes of " + name).getBytes("UTF-8"));
            }
        }
    }

    private Activity openThisDevice() throws Exception {
        // Starts a new stub server before signing in. The main activity returned by signInToMain
        // receives the menu selection below.
        AppHost.freshServer();
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        // A menu item carrying the device screen's id is added to the shadow options menu and
        // handed to onOptionsItemSelected. The title is only a label on that item.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().add(0, R.id.menuid_mainscreen_this_device, 0, "this device"));
        // Waits up to 5000 ms for the activity that the menu action starts.
        screen = AppHost.startNext(5000);
        return screen;
    }

    /** Lets the refresh the test started end before the next test. */
    @After
    public void tearDown() throws Exception {
        AppHost.idleUntilSynced();
    }

    @Test
    public void thisDeviceCountsItemsNotBackedUp() throws Exception {
        // Two pictures, one video and no music are written, so the checks below expect 2, 1 and a
        // hidden music counter.
        cameraFiles("one.jpg", "two.jpg", "clip.mp4");
        openThisDevice();
        // The menu action must open the device screen and not some other activity.
        assertEquals(AndroidThisDeviceScreen.class, screen.getClass());
        View counter = screen.findViewById(R.id.thisdevice_row_lblcounter_pictures);
        // Waits up to 10 s for the pictures counter to become visible before any counts are read.
        AppHost.idleUntil(() -> counter.getVisibility() == View.VISIBLE, 10000);
        // A separate notifier on the same controller recounts per source. Source 16 is expected to
        // report the two .jpg files and source 128 the one .mp4.
        UnprotectedItemsNotifier notifier = new UnprotectedItemsNotifier(AppInitializer.i(screen).getController());
        assertEquals(2, notifier.computeUnprotectedItemsCount(plugin(16)));
        AppHost.idleUntil(() -> screen.findViewById(R.id.thisdevice_row_lblcounter_video).getVisibility() == View.VISIBLE, 5000);
        assertEquals(1, notifier.computeUnprotectedItemsCount(plugin(128)));
        // No .mp3 was written, so the music counter stays GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.thisdevice_row_lblcounter_music).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.thisdevice_selective_upload_pictures).getVisibility());
        // Clicking the pictures upload button must start the selective upload activity.
        screen.findViewById(R.id.thisdevice_selective_upload_pictures).performClick();
        Activity upload = AppHost.startNext(5000);
        assertEquals(AndroidSelectiveUploadScreen.class, upload.getClass());
    }

    @Test
    public void sideMenuAlertFollowsTheCheckbox() throws Exception {
        // One picture is written so the screen has an item that is not backed up.
        cameraFiles("three.jpg");
        openThisDevice();
        CheckBox alert = (CheckBox) screen.findViewById(R.id.thisdevice_sidemenu_alert_checkbox);
        // Waits for the counter so the screen has finished loading before the checkbox is touched.
        AppHost.idleUntil(() -> screen.findViewById(R.id.thisdevice_row_lblcounter_pictures).getVisibility() == View.VISIBLE, 10000);
        // The checkbox starts from whatever the stored configuration holds, so it is forced on
        // first. A single click then turns it off.
        if (!alert.isChecked()) {
            alert.performClick();
        }
        // Each click writes through to the configuration, and the drawer badge follows it: VISIBLE
        // when on, INVISIBLE when off.
        assertTrue(AppInitializer.i(screen).getConfiguration().isThisDeviceSidemenuAlertCheckBoxStatusEnabled());
        assertEquals(View.VISIBLE, thisDeviceBadge());
        alert.performClick();
        assertFalse(AppInitializer.i(screen).getConfiguration().isThisDeviceSidemenuAlertCheckBoxStatusEnabled());
        assertEquals(View.INVISIBLE, thisDeviceBadge());
    }

    /** Opens the main screen's drawer and reads the This Device badge once the drawer has checked it. */
    private int thisDeviceBadge() {
        ((DrawerLayout) main.findViewById(R.id.mainscreen_drawer)).closeDrawer(GravityCompat.START, false);
        // The drawer is closed, idled and reopened without animation, so each call reads the badge
        // from the same freshly opened state.
        AppHost.idle();
        ((DrawerLayout) main.findViewById(R.id.mainscreen_drawer)).openDrawer(GravityCompat.START, false);
        ExpandableListView list = ((NavigationList) main.findViewById(R.id.mainscreen_navigation)).getListView();
        AppHost.idle();
        try {
            // A short real sleep gives work started on other threads by the opening time to
            // finish. Idling the looper alone runs only main-thread tasks.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        AppHost.idle();
        // Robolectric performs no layout pass here, so the list is measured unbounded and placed
        // in a 1000x4000 box by hand. Without this, getChildAt would have no rows to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getGroup(i).getItemId() == R.id.menuid_mainscreen_this_device) {
                // The group's packed position is converted to a flat position. With nothing
                // scrolled and a tall box, that flat position is also the child index.
                View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)));
                return row.findViewById(R.id.sliding_menu_item_secondary_icon).getVisibility();
            }
        }
        // -1 matches no View visibility constant, so a comparison against VISIBLE or INVISIBLE
        // fails when no group carries the device menu id.
        return -1;
    }

    /**
     * Looks up a source plugin by its numeric id through the screen's app initializer.
     */
    private SourcePlugin plugin(int id) {
        return AppInitializer.i(screen).getSourcePluginManager().getSourcePlugin(id);
    }

    @Test
    public void mediaHelpersFindCameraFoldersAndFiles() throws Exception {
        // Only this one camera file exists, so itemExists must be true for it and false for a
        // sibling name.
        cameraFiles("four.jpg");
        AndroidMediaUtils utils = new AndroidMediaUtils(RuntimeEnvironment.getApplication());
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // The primary external storage must be among the storage cards, and its DCIM folder must
        // be among the DCIM paths.
        assertTrue(utils.getAllStorageCardsAvailable().contains(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(utils.getDCIMDirectoriesPath().contains(dcim.getPath()));
        assertTrue(utils.getDCIMBuckets().contains(new File(dcim, "Camera").getPath()));
        assertTrue(utils.itemExists("file://" + new File(dcim, "Camera/four.jpg").getPath()));
        assertFalse(utils.itemExists("file://" + new File(dcim, "Camera/none.jpg").getPath()));
    }

    @Test
    public void pickItemsReturnsTheSelectedIds() throws Exception {
        GridView grid = openPickScreen();
        // Pressing Done with nothing selected must keep the screen open.
        shadowOf(screen).clickMenuItem(R.id.menuid_pick_items_from_source_done);
        assertFalse(screen.isFinishing());
        // Taps the first laid-out grid cell to select one item.
        grid.getChildAt(0).performClick();
        AppHost.idle();
        shadowOf(screen).clickMenuItem(R.id.menuid_pick_items_from_source_done);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The selection comes back as a long array of item ids under RESULT_ITEM_IDS. One tap
        // gives length 1.
        long[] ids = shadowOf(screen).getResultIntent().getLongArrayExtra(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
        assertEquals(1, ids.length);
    }

    /** The device turns after an item is picked: Done still returns it. */
    @Test
    public void pickItemsKeepsThePickAcrossARotation() throws Exception {
        // Selects the second cell, then simulates a configuration change.
        openPickScreen().getChildAt(1).performClick();
        AppHost.idle();
        // recreate returns a new activity instance, so screen is reassigned before Done is clicked
        // on it.
        screen = AppHost.recreate(screen);
        shadowOf(screen).clickMenuItem(R.id.menuid_pick_items_from_source_done);
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultIntent().getLongArrayExtra(AndroidPickItemsFromSource.RESULT_ITEM_IDS).length);
    }

    /** Two pictures on the server, synced; screen 38 open on them, its grid laid out. */
    private GridView openPickScreen() throws Exception {
        // Two pictures are uploaded straight to the stub server before sign-in, so the first
        // refresh brings both down.
        SyncServer server = AppHost.freshServer();
        Map<String, String> p = new HashMap<String, String>();
        p.put("type", "picture");
        p.put("name", "pick.jpg");
        server.call("demo", "media", "upload", p, "jpeg");
        // The same map is reused for the second upload; only the name changes.
        p.put("name", "other.jpg");
        server.call("demo", "media", "upload", p, "jpeg");
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        Map<String, Object> params = new HashMap<String, Object>();
        // The pick screen reads its source id from this parameter.
        params.put(AndroidPickItemsFromSource.REQUEST_PICK_ITEMS_SOURCE_ID, 16);
        // Waits until source 16's last sync status is 128 before opening the screen, so the grid
        // reads items that have already synced.
        AppHost.idleUntil(() -> AppInitializer.i(main).getSourcePluginManager().getSourcePlugin(16).getConfig().getLastSyncStatus() == 128, 10000);
        AppInitializer.i(main).getDisplayManager().showScreen(38, params);
        screen = AppHost.startNext(5000);
        GridView grid = (GridView) screen.findViewById(R.id.fullsource_gridview);
        // The adapter must hold exactly the two uploaded pictures.
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 5000);
        // An exact 1080x1800 measure and layout creates the child cells that getChildAt and
        // performClick rely on.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1800);
        return grid;
    }
}
