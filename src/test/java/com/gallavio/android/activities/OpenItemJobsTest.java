/*
 * Exercises the item screen end to end for pictures, videos and files. openFromGrid uploads items
 * as "demo" to a fresh server, signs in, refreshes and waits until the local source holds them
 * all. It then switches the main screen to that source's grid, lays the grid out, taps its last
 * cell and returns the item screen that starts. page() finds the pager page currently showing and
 * name() reads that page's item name from metadata. Each test drives menus or buttons on that page
 * and checks the server, the files on disk or the started intent. tearDown waits for sync so every
 * test ends with it settled.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Open an item full screen, play a video, share an item and open a file from its page. */
@RunWith(RobolectricTestRunner.class)
public class OpenItemJobsTest {

    private SyncServer server;
    /**
     * Set by openFromGrid before count() polls, because count() queries through this activity.
     */
    private AndroidMainScreen main;

    /** The user's items on the server, signed in and synced; the tapped item's page screen. */
    private AndroidOpenItemScreen openFromGrid(int sourceId, String type, String... names) throws Exception {
        server = AppHost.freshServer();
        for (String name : names) {
            Map<String, String> p = new HashMap<String, String>();
            p.put("type", type);
            p.put("name", name);
            // Each upload's body is "bytes of " plus its name, which later tests compare against
            // downloaded files.
            server.call("demo", "media", "upload", p, "bytes of " + name);
        }
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        // Polls the local source until it holds one entry per uploaded name, then waits for sync
        // as well.
        AppHost.idleUntil(() -> count(sourceId) == names.length, 10000);
        AppHost.idleUntilSynced();
        // A menu item is added with the source id as its item id, so selecting it switches the
        // main screen to that source.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().add(0, sourceId, 0, "source"));
        AppHost.idle();
        GridView grid = (GridView) ((AndroidFullSourceView) main.getCurrentWidget()).getView().findViewById(R.id.fullsource_gridview);
        // The grid creates its children only on layout, so it is measured and laid out by hand at
        // 1080x1800; otherwise getChildAt would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1800);
        // The last cell is tapped: index 1 when two names were uploaded.
        grid.getChildAt(names.length - 1).performClick();
        return (AndroidOpenItemScreen) AppHost.startNext(5000);
    }

    private int count(int sourceId) {
        com.gallavio.storage.QueryResult result = new AndroidFullSourceQueryResultProvider(sourceId).provideQueryResult(main);
        // The query result is closed in finally even if getCount throws.
        try {
            return result.getCount();
        } finally {
            result.close();
        }
    }

    /** The page on screen (the one whose menu shows). */
    private static SourceHolderFragment page(AndroidOpenItemScreen screen) {
        // ViewPager marks only its current page menu-visible, so that flag picks the showing page;
        // null comes back if no page matches.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof SourceHolderFragment && f.isMenuVisible()) {
                return (SourceHolderFragment) f;
            }
        }
        return null;
    }

    private static String name(SourceHolderFragment page) {
        long id = page.getArguments().getLong(SourceHolderFragment.ITEM_ID);
        // Names are always looked up in source plugin 16's metadata table, so this works only for
        // items held there.
        return com.gallavio.client.source.metadata.MediaMetadataUtils.getString(
                com.gallavio.client.source.metadata.MediaMetadataUtils.retrieveItemTuple(id,
                        AppInitializer.i(page.getActivity()).getSourcePluginManager().getSourcePlugin(16).getMetadataTable()),
                "name");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.idleUntilSynced();
    }

    @Test
    public void pictureOpensFullScreenWithItsDetails() throws Exception {
        AndroidOpenItemScreen screen = openFromGrid(16, "picture", "beach.jpg", "party.jpg");
        ViewPager pager = (ViewPager) screen.findViewById(R.id.openitem_pager);
        assertEquals(2, pager.getAdapter().getCount());
        SourceHolderFragment page = page(screen);
        String name = name(page);
        // The pager index is zero-based, so page index 1 gives the title "2 of 2".
        assertEquals((pager.getCurrentItem() + 1) + " of 2", screen.getTitle().toString());
        // the server's copy replaces the placeholder
        AppHost.idleUntil(() -> page.getResource() instanceof String, 5000);
        // The resource is a local file path whose content must equal the uploaded body.
        assertEquals("bytes of " + name, new String(Files.readAllBytes(new File((String) page.getResource()).toPath())));
        assertNotNull(page.getZoomableImageView().getDrawable());

        // The info item toggles the details panel's parent: one click shows it, the next hides it.
        shadowOf(screen).clickMenuItem(R.id.menuid_fragment_info);
        View panel = page.getView().findViewById(R.id.openitem_layitemdetails);
        assertEquals(View.VISIBLE, ((View) panel.getParent()).getVisibility());
        assertEquals(name, ((TextView) panel.findViewById(R.id.openitem_lblname)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.menuid_fragment_info);
        assertEquals(View.GONE, ((View) panel.getParent()).getVisibility());
    }

    @Test
    public void videoPagePlaysTheServerCopyInAPlayer() throws Exception {
        AndroidOpenItemScreen screen = openFromGrid(128, "video", "clip.mp4");
        SourceHolderFragment page = page(screen);
        assertTrue(page instanceof VideoSourceHolderFragment);
        page.getView().findViewById(R.id.openitem_btnplay).performClick();
        // Playback starts asynchronously. peek waits without consuming, and getNextStartedActivity
        // then takes the intent.
        AppHost.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The player is sent the server's download URL, not a local file.
        assertTrue(play.getDataString().contains("media?action=download&id="));
    }

    @Test
    public void sharingFromThePageSendsThatItem() throws Exception {
        AndroidOpenItemScreen screen = openFromGrid(16, "picture", "beach.jpg", "party.jpg");
        SourceHolderFragment page = page(screen);
        // The id is read before sharing so it can be compared with what the send screen holds.
        long id = page.getArguments().getLong(SourceHolderFragment.ITEM_ID);
        MenuItem share = shadowOf(screen).getOptionsMenu().findItem(R.id.menuid_share);
        // Share only opens a submenu; the email entry inside it starts the send screen.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, share);
        MenuItem mail = share.getSubMenu().findItem(R.id.menuid_share_via_email);
        assertNotNull(mail);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mail);
        Activity send = AppHost.startNext(5000);
        assertEquals(AndroidSendItemScreen.class, send.getClass());
        // The send screen must carry exactly one id, the page's item.
        assertEquals(java.util.Arrays.asList(id),
                AppInitializer.i(send).getController().getSendItemScreenController().getItemsIds());
    }

    @Test
    public void deletingFromThePageDeletesItsItem() throws Exception {
        AndroidOpenItemScreen screen = openFromGrid(16, "picture", "beach.jpg", "party.jpg");
        String name = name(page(screen));
        shadowOf(screen).clickMenuItem(R.id.menuid_delete);
        // Delete first shows a confirm dialog, so the test waits until one is showing before
        // pressing yes.
        AppHost.idleUntil(() -> AppHost.latestDialog() != null && AppHost.latestDialog().isShowing(), 5000);
        AppHost.latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(screen::isFinishing, 10000);
        // The server is asked for the remaining pictures: one should be left, and it must not be
        // the deleted one.
        java.util.List<?> left = (java.util.List<?>) ((Map<?, ?>) ((Map<?, ?>) server.call("demo", "media", "get",
                java.util.Collections.singletonMap("type", "picture"), null)).get("data")).get("items");
        assertEquals(1, left.size());
        assertTrue(!name.equals(((Map<?, ?>) left.get(0)).get("name")));
    }

    @Test
    public void savingFromThePageSavesItsItemIntoTheChosenFolder() throws Exception {
        AndroidOpenItemScreen screen = openFromGrid(16, "picture", "beach.jpg", "party.jpg");
        String name = name(page(screen));
        File pics = new File(android.os.Environment.getExternalStorageDirectory(), "Pics");
        // The folder is created first so the chooser can enter it.
        pics.mkdirs();
        shadowOf(screen).clickMenuItem(R.id.menuid_savetogallery);
        AndroidSaveToScreen saveTo = GridJobsTest.enter((AndroidSaveToScreen) AppHost.startNext(5000), "Pics");
        shadowOf(saveTo).clickMenuItem(R.id.menuid_save);
        // The save screen's result is handed back to the item screen by hand, as Robolectric does
        // not pass results between activities by itself.
        shadowOf(screen).receiveResult(saveTo.getIntent(), shadowOf(saveTo).getResultCode(), shadowOf(saveTo).getResultIntent());
        File saved = new File(pics, name);
        // The copy happens in the background, so the test polls until the file exists.
        AppHost.idleUntil(saved::isFile, 10000);
        assertEquals("bytes of " + name, new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void videoPlayWithoutNetworkSaysSo() throws Exception {
        AndroidOpenItemScreen screen = openFromGrid(128, "video", "clip.mp4");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) screen.getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network is how the item screen is made to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        page(screen).getView().findViewById(R.id.openitem_btnplay).performClick();
        AppHost.idle();
        assertEquals("No connection. Try again later.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Only a toast is shown; no player activity is started.
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void filePageDownloadsTheFileThenOpensItInAViewer() throws Exception {
        AndroidOpenItemScreen screen = openFromGrid(256, "file", "notes.txt");
        SourceHolderFragment page = page(screen);
        assertTrue(page instanceof FileSourceHolderFragment);
        // A tap on the file opens it only after the download; the intent's data path points at the
        // local copy.
        page.getView().findViewById(R.id.itemContainer).performClick();
        AppHost.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("bytes of notes.txt", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())));
    }

    @Test
    public void familyFilePageShowsSavingInItsInfoBarThenOpensTheFile() throws Exception {
        // In this setup "mia" uploads a file and posts it, and "demo" opens it from the family
        // wall.
        server = FamilyJobsTest.familyWithMember();
        Map<String, String> p = new HashMap<String, String>();
        p.put("type", "file");
        p.put("name", "notes.txt");
        // The new item's id comes from the upload reply's data.item and is used to post the file.
        Map<?, ?> item = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) server.call("mia", "media", "upload", p, "mia's notes")).get("data")).get("item");
        FamilyJobsTest.post(server, "mia", String.valueOf(item.get("id")));
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        AndroidOpenItemScreen screen = (AndroidOpenItemScreen) FamilyJobsTest.openWallItem(main, FamilyJobsTest.openFamily(main));
        SourceHolderFragment page = page(screen);
        assertTrue(page instanceof FileSourceHolderFragment);
        page.getView().findViewById(R.id.itemContainer).performClick();
        AppHost.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000);
        assertEquals("mia's notes", new String(Files.readAllBytes(
                new File(shadowOf(screen).getNextStartedActivity().getData().getPath()).toPath())));
        // After the file opens, the page's info bar still shows the saving message with its
        // progress spinner visible.
        View bar = page.getView().findViewById(R.id.info_bar_view_layout);
        assertEquals(FamilyJobsTest.text("open_item_infobar_saving"),
                ((TextView) bar.findViewById(R.id.info_bar_message)).getText().toString());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.info_bar_progress).getVisibility());
    }
}
