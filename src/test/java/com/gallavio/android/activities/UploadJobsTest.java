/*
 * Tests the selective upload flows end to end against a stub server. Each test starts a new
 * server, signs in, writes device pictures, files or tracks, and selects them on the selective
 * upload screen. It then polls the server's media list and the main screen's grid until the upload
 * shows. One test instead delivers a share intent to the splash screen and expects the upload once
 * sign-in finishes. The server field holds the current test's server for items, and leaveApp
 * closes every started activity after each test.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.view.ActionMode;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Selective upload (screen 11) from the main screen's upload button. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    /**
     * Assigned at the start of every test. items reads it, so it must be set before items is
     * called.
     */
    private SyncServer server;

    @After
    public void leaveApp() {
        // Closes the activities the test left open, so the next test does not find them still
        // running.
        AppHost.closeStarted();
    }

    @Test
    public void pickDevicePictureAndUploadIt() throws Exception {
        server = AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        // Writes two device pictures, so the selective upload grid must show exactly 2 cells.
        SyncJobsTest.photo("IMG_2.jpg");
        SyncJobsTest.photo("IMG_3.jpg");
        // Shows widget 16 before the upload button is pressed. The selective upload screen opened
        // next is expected to list its two pictures.
        main.showWidget(16);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_upload);
        AndroidSelectiveUploadScreen screen = (AndroidSelectiveUploadScreen) AppHost.startNext(10000);
        GridView grid = (GridView) screen.findViewById(R.id.fullsource_gridview);
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 10000);
        // Clicks a cell built straight from the adapter rather than a laid-out child.
        grid.getAdapter().getView(0, null, grid).performClick();
        AppHost.idle();
        ActionMode mode = screen.getActionMode();
        // The action mode title counts the selection, so one tap gives "1 selected".
        assertEquals("1 selected", mode.getTitle());
        // Runs the upload action, after which the screen must be finishing.
        mode.getMenu().performIdentifierAction(R.id.menuid_selectiveupload_upload, 0);
        assertTrue(screen.isFinishing());
        AppHost.backTo(main);
        // Polls for up to 20 s until the server holds one picture and the main grid shows one
        // item.
        AppHost.idleUntil(() -> items("picture").size() == 1 && shows(main, 1), 20000);
    }

    /** A picture shared from another app reaches the splash; once the user signs in it is uploaded. */
    @Test
    public void sharedPictureIsUploadedAfterSignIn() throws Exception {
        server = AppHost.freshServer();
        AppHost.grantedApp();
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "beach.jpg");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 5, 6, 7, 8});
        // ACTION_SEND with EXTRA_STREAM pointing at the file is the standard way another app
        // shares a single item.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        Robolectric.buildActivity(AndroidSplashScreen.class, send).setup();
        // The user is not signed in yet, so the splash screen goes on to the intro screen.
        assertEquals(AndroidIntroScreen.class, AppHost.startNext(10000).getClass());
        // the main screen opens, and the shared items are received over it
        assertEquals(AndroidReceiveShare.class, AppHost.signInToMain("demo", "demo1234").getClass());
        AppHost.idleUntil(() -> items("picture").size() == 1, 20000);
        assertEquals("beach.jpg", items("picture").get(0).get("name"));
        // The latest toast announces the number of shared items being uploaded.
        assertEquals("Uploading 1 item...", ShadowToast.getTextOfLatestToast());
    }

    /** The files selective upload screen, opened from the files grid, after tapping the given file. */
    private AndroidSelectiveUploadScreen tapInFileUpload(AndroidMainScreen main, File file) throws Exception {
        // Widget 256's upload opens a file browser list rather than a grid.
        main.showWidget(256);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_upload);
        AndroidSelectiveUploadScreen screen = (AndroidSelectiveUploadScreen) AppHost.startNext(10000);
        ListView list = (ListView) screen.findViewById(R.id.frafilebrowser_list);
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are compared to the File itself, and every matching row is clicked. If
            // the file is not listed, nothing gets selected.
            if (file.equals(list.getAdapter().getItem(i))) {
                // The position is passed both as the position and as the row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Idles so the click's effects, such as the action mode or a toast, are in place before
        // the screen is returned.
        AppHost.idle();
        return screen;
    }

    @Test
    public void pickDeviceFileAndUploadIt() throws Exception {
        server = AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        File doc = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        Files.write(doc.toPath(), "my notes".getBytes(StandardCharsets.UTF_8));
        AndroidSelectiveUploadScreen screen = tapInFileUpload(main, doc);
        // The action mode exists only because tapInFileUpload selected the file; its upload action
        // is run directly.
        screen.getActionMode().getMenu().performIdentifierAction(R.id.menuid_selectiveupload_upload, 0);
        AppHost.backTo(main);
        AppHost.idleUntil(() -> items("file").size() == 1 && shows(main, 1), 20000);
        // The uploaded file keeps its device name on the server.
        assertEquals("notes.txt", items("file").get(0).get("name"));
    }

    @Test
    public void fileOverTheSizeLimitCannotBePicked() throws Exception {
        server = AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        File big = new File(Environment.getExternalStorageDirectory(), "big.bin");
        // Writes 11 MiB of zeros, so the file is larger than the limit of 10 that the toast is
        // expected to mention.
        Files.write(big.toPath(), new byte[11 * 1024 * 1024]);
        AndroidSelectiveUploadScreen screen = tapInFileUpload(main, big);
        // A null action mode means the tap selected nothing.
        assertEquals(null, screen.getActionMode());
        // The toast text is passed as the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("10"));
        // The large file is removed from external storage once the test ends.
        big.delete();
    }

    @Test
    public void pickDeviceTrackAndUploadIt() throws Exception {
        server = AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        // Reuses the folder that photo writes into, so the track sits beside a picture. Under
        // widget 512 only one item is expected.
        File dir = SyncJobsTest.photo("x.jpg").getParentFile();
        Files.write(new File(dir, "song.mp3").toPath(), "ID3 tune".getBytes(StandardCharsets.UTF_8));
        main.showWidget(512);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_upload);
        AndroidSelectiveUploadScreen screen = (AndroidSelectiveUploadScreen) AppHost.startNext(10000);
        GridView grid = (GridView) screen.findViewById(R.id.fullsource_gridview);
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 10000);
        grid.getAdapter().getView(0, null, grid).performClick();
        AppHost.idle();
        screen.getActionMode().getMenu().performIdentifierAction(R.id.menuid_selectiveupload_upload, 0);
        AppHost.backTo(main);
        // Waits until the server lists one music item and the main grid shows one item.
        AppHost.idleUntil(() -> items("music").size() == 1 && shows(main, 1), 20000);
    }

    /** Whether the main screen's grid shows that many items. */
    private static boolean shows(AndroidMainScreen main, int count) {
        GridView grid = (GridView) main.findViewById(R.id.fullsource_gridview);
        // A null adapter counts as not showing, so callers can poll before the grid is ready.
        return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> items(String type) {
        // Asks the server's media get call for one type of item. The response nests the list under
        // data, then items.
        Map<String, Object> a = (Map<String, Object>) server.call("demo", "media", "get", Collections.singletonMap("type", type), null);
        return (List<Map<String, Object>>) ((Map<String, Object>) a.get("data")).get("items");
    }
}
