/*
 * Exercises the multiselect menu of a source's grid on the main screen against a fresh server.
 * picturesGrid uploads pictures, signs in, refreshes, and waits until the grid holds one cell per
 * upload. select long-taps the first cell, taps the rest, and returns the controller's action
 * mode. Tests delete with confirmation, save into a folder picked on the save-to screen, and check
 * the to-download mark while the transfer threads are busy. They also check that the picked folder
 * is returned, remembered, and refused once deleted. The server field lets items query what the
 * server still holds.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.view.ActionMode;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;

import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The multiselect actions of a source's grid on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GridJobsTest {

    private SyncServer server;
    private AndroidMainScreen main;
    private GridView grid;

    /** The user's server pictures, synced and shown in the pictures grid. */
    private void picturesGrid(String... names) throws Exception {
        server = AppHost.freshServer();
        for (String name : names) {
            Map<String, String> p = new HashMap<String, String>();
            p.put("type", "picture");
            p.put("name", name);
            // The body is what the saved file must contain later, e.g. "bytes of a.jpg".
            server.call("demo", "media", "upload", p, "bytes of " + name);
        }
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        main.showWidget(16);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        grid = (GridView) main.findViewById(R.id.fullsource_gridview);
        // Refresh syncs asynchronously, so the wait ends only when the adapter exists and its
        // count equals the number of uploads.
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == names.length, 20000);
    }

    /** Long-taps the first cell and taps the others to select them all; returns the action mode. */
    private ActionMode select(int count) {
        // Views come fresh from the adapter rather than from the grid's children. The long click
        // starts multiselect, and each later click adds one more item.
        grid.getAdapter().getView(0, null, grid).performLongClick();
        for (int i = 1; i < count; i++) {
            grid.getAdapter().getView(i, null, grid).performClick();
        }
        AppHost.idle();
        return (ActionMode) ((AndroidFullSourceView) main.getCurrentWidget()).getController().getActionMode();
    }

    @After
    public void leaveApp() {
        // Closes the activities started in the test so the next test starts from nothing.
        AppHost.closeStarted();
    }

    @Test
    public void deleteSelectedPicturesAfterConfirm() throws Exception {
        picturesGrid("a.jpg", "b.jpg", "c.jpg");
        // Two of three pictures are selected, so after confirming, both the server and the grid
        // must be down to 3 - 2 = 1.
        select(2).getMenu().performIdentifierAction(R.id.menuid_multiselect_delete, 0);
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> items("picture").size() == 1 && grid.getAdapter().getCount() == 1, 20000);
    }

    /** The device's media provider, so that the media scanner can be reached. */
    public static class MediaProvider extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(android.net.Uri u) { return null; }
        public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void saveSelectedPictureIntoTheChosenFolderForTheGallery() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
        picturesGrid("a.jpg");
        File pics = saveSelectedInto("Pics");
        File saved = new File(pics, "a.jpg");
        // The gallery part is done once the media scanner has been asked to scan the saved file's
        // absolute path.
        AppHost.idleUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()), 20000);
        // The content must match the upload body, which shows the file was downloaded from the
        // server.
        assertEquals("bytes of a.jpg", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pictureWaitingToBeSavedIsMarkedToDownload() throws Exception {
        picturesGrid("a.jpg");
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            // both transfer threads take longer work first
            AppInitializer.i(main).getController().getNetworkTaskExecutor().scheduleTaskWithPriority(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, 100, 0);
        }
        File pics = saveSelectedInto("Pics");
        // While the workers are held, the first cell must show the to-download state.
        AppHost.idleUntil(() -> BrowseTest.findStates(grid.getChildAt(0)).isToDownload(), 5000);
        busy.countDown();
        File saved = new File(pics, "a.jpg");
        // After release, the file must appear and the mark must clear; both conditions are
        // required.
        AppHost.idleUntil(() -> saved.isFile() && !BrowseTest.findStates(grid.getChildAt(0)).isToDownload(), 20000);
    }

    /** Saves the selected items from the grid's menu into the folder chosen on the save-to screen. */
    private File saveSelectedInto(String folder) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        select(1).getMenu().performIdentifierAction(R.id.menuid_multiselect_fullsource_download, 0);
        AndroidSaveToScreen screen = enter((AndroidSaveToScreen) AppHost.startNext(5000), folder);
        shadowOf(screen).clickMenuItem(R.id.menuid_save);
        // Robolectric does not route the save screen's result back by itself, so its result code
        // and intent are handed to main as the answer to the screen's starting intent.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return dir;
    }

    /** Opens the save-to folder picker (screen 21) for pictures and enters the folder named, if any. */
    private AndroidSaveToScreen saveTo(String folder) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SOURCE_PLUGIN_ID_PARAM", Integer.valueOf(16));
        AppInitializer.i(main).getController().getDisplayManager().showScreen(21, params);
        return enter((AndroidSaveToScreen) AppHost.startNext(5000), folder);
    }

    static AndroidSaveToScreen enter(AndroidSaveToScreen screen, String folder) {
        ListView list = (ListView) screen.findViewById(R.id.frafilebrowser_list);
        // With a folder to enter, waits until the list has rows to match against; with null, waits
        // only until the adapter is set.
        AppHost.idleUntil(() -> list.getAdapter() != null && (folder == null || list.getAdapter().getCount() > 0), 5000);
        // Every row whose File name equals the folder is clicked. A null folder skips the loop and
        // leaves the picker on its starting directory.
        for (int i = 0; folder != null && i < list.getAdapter().getCount(); i++) {
            if (folder.equals(((File) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        AppHost.idle();
        return screen;
    }

    @Test
    public void chosenSaveFolderIsReturnedAndRemembered() throws Exception {
        server = AppHost.freshServer();
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        File pics = new File(Environment.getExternalStorageDirectory(), "Pics");
        pics.mkdirs();
        AndroidSaveToScreen screen = saveTo("Pics");
        shadowOf(screen).clickMenuItem(R.id.menuid_save);
        assertTrue(screen.isFinishing());
        // The picked directory comes back as a File in the result extra.
        assertEquals(pics, shadowOf(screen).getResultIntent().getSerializableExtra(AndroidSaveToScreen.RESULT_PATH_SELECTED));
        AndroidSaveToScreen again = saveTo(null);
        // A second opening with no folder entered starts in the folder saved before, shown as its
        // absolute path.
        assertEquals(pics.getAbsolutePath(), ((TextView) again.findViewById(R.id.frafilebrowser_path)).getText().toString());
    }

    @Test
    public void folderGoneMeanwhileIsRefused() throws Exception {
        server = AppHost.freshServer();
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        File pics = new File(Environment.getExternalStorageDirectory(), "Pics");
        pics.mkdirs();
        AndroidSaveToScreen screen = saveTo("Pics");
        // The folder is deleted after being entered but before save, so the picker must stay open
        // and show the invalid-folder toast.
        pics.delete();
        shadowOf(screen).clickMenuItem(R.id.menuid_save);
        assertFalse(screen.isFinishing());
        assertEquals(AppInitializer.i(main).getLocalization().getLanguage("save_to_toast_invalid_folder"),
                ShadowToast.getTextOfLatestToast());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> items(String type) {
        // Asks the server for the user's media of the given type; the reply nests the list under
        // data, then under items.
        Map<String, Object> a = (Map<String, Object>) server.call("demo", "media", "get", Collections.singletonMap("type", type), null);
        return (List<Map<String, Object>>) ((Map<String, Object>) a.get("data")).get("items");
    }
}
