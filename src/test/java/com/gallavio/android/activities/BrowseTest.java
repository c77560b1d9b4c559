/*
 * Tests how the items of each source are browsed on the main screen. The server is filled through
 * server.call or a raw HTTP upload, and device pictures are written into the camera folder. Most
 * tests sign in, refresh, open a source by sending its id as an options item, then lay out the
 * grid at 1080 by 1800. Once laid out, the grid's tiles exist and can be read, clicked and
 * searched for their state layers. Item counts come from AndroidFullSourceQueryResultProvider, and
 * waits go through AppHost's polling helpers. The main screen and the server are fields shared by
 * these helpers, so each test sets them before calling count, open or grid.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.SectionedAdapter;
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.android.source.media.DeviceThumbnailView;
import com.gallavio.android.source.media.FolderThumbnailView;
import com.gallavio.android.source.media.ServiceThumbnailView;
import com.gallavio.android.source.media.file.FileThumbnailView;
import com.gallavio.android.source.media.music.MusicRowThumbnailView;
import com.gallavio.android.source.media.picture.PictureThumbnailView;
import com.gallavio.android.source.media.video.VideoThumbnailView;
import com.gallavio.android.widget.statelayer.CustomStatesLayer;
import com.gallavio.android.widget.statelayer.ThumbnailState;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Browsing the items of each source: grids, folders, search, source selection. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private SyncServer server;
    private AndroidMainScreen main;

    /** Items on the server, signed in and synced; returns the main screen. */
    private AndroidMainScreen signInWithItems() throws Exception {
        server = AppHost.freshServer();
        // Forty days back always falls in an earlier calendar month than today, because no month
        // has more than 31 days. So the pictures span two month sections.
        upload("picture", "beach.jpg", null, null, System.currentTimeMillis() - 40 * DAY);
        upload("picture", "taxes.jpg", "2", null, System.currentTimeMillis());
        // taxes.jpg is placed in a server folder and party.jpg is given an origin service; the
        // folder and service tests filter on these.
        upload("picture", "party.jpg", null, "facebook", System.currentTimeMillis());
        upload("video", "clip.mp4", null, null, 0);
        upload("music", "song.mp3", null, null, 0);
        upload("file", "report.pdf", null, null, 0);
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        // The files source holds only report.pdf, and the helper returns once that source counts
        // one item after the refresh.
        AppHost.idleUntil(() -> count(256) == 1, 10000);
        return main;
    }

    private void upload(String type, String name, String folder, String origin, long date) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("type", type);
        p.put("name", name);
        if (folder != null) {
            p.put("folder", folder);
        }
        if (origin != null) {
            p.put("origin", origin);
        }
        // A date of 0 or less sends no modification date at all.
        if (date > 0) {
            p.put("modificationdate", String.valueOf(date));
        }
        server.call("demo", "media", "upload", p, "bytes of " + name);
    }

    private int count(int sourceId) {
        // The result is closed in finally, so a failing count does not leave the query open.
        com.gallavio.storage.QueryResult result = new AndroidFullSourceQueryResultProvider(sourceId).provideQueryResult(main);
        try {
            return result.getCount();
        } finally {
            result.close();
        }
    }

    /** Opens a source from the drawer's public path and returns its grid, laid out. */
    private GridView open(int sourceId) {
        // The source id doubles as the options item id that onOptionsItemSelected maps to the
        // source.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().add(0, sourceId, 0, "source"));
        AppHost.idle();
        return grid();
    }

    private AndroidFullSourceView source() {
        return (AndroidFullSourceView) main.getCurrentWidget();
    }

    private GridView grid() {
        GridView grid = (GridView) source().getView().findViewById(R.id.fullsource_gridview);
        // getChildAt returns tiles only once the grid has been measured and laid out, so every
        // lookup lays it out again first.
        layout(grid);
        return grid;
    }

    private static void layout(View view) {
        // Exact specs of 1080 by 1800 give the grid the same size on every run.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1800);
    }

    /** Lets the refresh the test started end before the next test. */
    @After
    public void tearDown() throws Exception {
        AppHost.idleUntilSynced();
    }

    @Test
    public void picturesShowAsTimelineGrid() throws Exception {
        signInWithItems();
        GridView grid = open(16);
        // The three pictures are two from this month and beach.jpg from forty days back. So
        // position 0 is in the current month's section and position 2 in the older one.
        AppHost.idleUntil(() -> grid().getAdapter().getCount() == 3, 5000);
        assertTrue(grid.getChildAt(0) instanceof PictureThumbnailView);
        SectionedAdapter sections = (SectionedAdapter) grid().getAdapter();
        java.text.SimpleDateFormat month = new java.text.SimpleDateFormat("MMMM yyyy");
        assertEquals(month.format(new java.util.Date()), sections.getSectionForPosition(0).getTitle());
        String older = month.format(new java.util.Date(System.currentTimeMillis() - 40 * DAY));
        assertEquals(older, sections.getSectionForPosition(2).getTitle());
        // the user drags the grid down to the oldest picture: the date bucket names its month
        android.widget.AbsListView.OnScrollListener scroll = org.robolectric.util.ReflectionHelpers.getField(grid(), "mOnScrollListener");
        scroll.onScrollStateChanged(grid(), android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(grid(), 2, 1, 3);
        TextView bucket = (TextView) source().getView().findViewById(R.id.timeframebucket_lbltitle);
        assertEquals(View.VISIBLE, bucket.getVisibility());
        assertEquals(older, bucket.getText().toString());
    }

    /** A JPEG of one colour, as a camera would write it. */
    private static byte[] jpeg(int colour) {
        // A 64 by 48 bitmap filled with one colour and compressed at quality 90 gives a small,
        // real JPEG the app can decode.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The colour in the middle of the image of each picture tile shown ("red", "blue" or "other"). */
    private static Set<String> tileColours(View v, Set<String> colours) {
        if (v instanceof PictureThumbnailView && v.isShown()) {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) v.findViewById(R.id.picturethumbnail_imgthumb)).getDrawable();
            // The colour is sampled at (8, 8) inside the tile's image. A drawable that is not a
            // bitmap counts as colour 0, which lands in "other".
            int c = d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d)
                    .getBitmap().getPixel(8, 8) : 0;
            // A strong red with little blue counts as "red", and the reverse as "blue". The ranges
            // leave room for JPEG's changes to the exact colour.
            colours.add(android.graphics.Color.red(c) > 200 && android.graphics.Color.blue(c) < 60 ? "red"
                    : android.graphics.Color.blue(c) > 200 && android.graphics.Color.red(c) < 60 ? "blue" : "other");
        }
        // Recurses into every child of a ViewGroup, so the whole window can be searched from its
        // decor view.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            tileColours(((android.view.ViewGroup) v).getChildAt(i), colours);
        }
        return colours;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pictureTilesShowTheUsersOwnPictures() throws Exception {
        server = AppHost.freshServer();
        // The blue picture is sent as a raw POST to the server's HTTP API with Basic auth for
        // demo:demo1234, because its body is JPEG bytes, not the text bodies given to server.call.
        java.net.HttpURLConnection upload = (java.net.HttpURLConnection) new java.net.URL(server.getSapiUrl()
                + "/media?action=upload&type=picture&name=sky.jpg").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("demo:demo1234".getBytes()));
        upload.setRequestProperty("Content-Type", "image/jpeg");
        upload.getOutputStream().write(jpeg(android.graphics.Color.BLUE));
        // The regex is greedy, so it keeps the digits of the last "id" field in the JSON answer.
        // That id is then posted to the family wall.
        String sky = new String(upload.getInputStream().readAllBytes()).replaceAll("(?s).*\"id\":\"(\\d+)\".*", "$1");
        server.call("demo", "family", "save", null, "{\"data\":{\"name\":\"Demos\"}}");
        FamilyJobsTest.post(server, "demo", sky);
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        // With automatic import on, the red camera photo written next is expected to reach the
        // main screen beside the server's blue one.
        AppInitializer.i(main).getController().getConfiguration().setAutomaticImportItemsIntoDigitalLife(true);
        java.nio.file.Files.write(SyncJobsTest.photo("rose.jpg").toPath(), jpeg(android.graphics.Color.RED));
        org.robolectric.Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        View screen = main.getWindow().getDecorView();
        AppHost.idleUntilSynced();
        layout(screen);
        // Both red and blue must show, first on the screen as it opens and then in the pictures
        // grid.
        AppHost.idleUntil(() -> tileColours(screen, new HashSet<String>()).equals(Set.of("red", "blue")), 20000);
        open(16);
        AppHost.idleUntil(() -> tileColours(screen, new HashSet<String>()).equals(Set.of("red", "blue")), 20000);
        AndroidFamilyView wall = FamilyJobsTest.openFamily(main);
        AppHost.idleUntilSynced();
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> wall.getAdapter() != null && wall.getAdapter().getCount() == 1, 10000);
        AppHost.idleUntilSynced();
        layout(screen);
        // After the refresh, the family wall shows only the picture posted to it, so only blue may
        // be seen.
        AppHost.idleUntil(() -> tileColours(screen, new HashSet<String>()).equals(Set.of("blue")), 20000);
    }

    @Test
    public void videoDurationsAndTrackArtistsFromTheServer() throws Exception {
        server = AppHost.freshServer();
        // Durations are in milliseconds: 83000 ms is 83 seconds, shown as "1:23". The track row
        // shows the artist with the album in brackets.
        server.call("demo", "media", "upload", Map.of("type", "video", "name", "clip.mp4", "duration", "83000"), "a clip");
        server.call("demo", "media", "upload", Map.of("type", "music", "name", "song.mp3", "artist", "The Band",
                "album", "Firsts", "duration", "200000"), "a song");
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        // The test waits for the music item, then opens sources 128 and 512 and reads the first
        // tile of each.
        AppHost.idleUntil(() -> count(512) == 1, 10000);
        assertEquals("1:23", ((TextView) open(128).getChildAt(0).findViewById(R.id.videothumbnail_lblduration)).getText().toString());
        assertEquals("The Band (Firsts)", ((TextView) open(512).getChildAt(0).findViewById(R.id.musictrack_lblartist)).getText().toString());
    }

    /** The camera folder's files in the media store, with the tags the device read from them. */
    public static class TaggedMediaStore extends ThisDeviceTest.CameraMediaStore {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every row of the camera folder's cursor is copied with the same duration, artist,
            // album, title and track. A query on a genres URI gets an empty cursor.
            android.database.Cursor files = super.query(uri, projection, selection, args, order);
            android.database.MatrixCursor tagged = new android.database.MatrixCursor(new String[] {"_id", "_data",
                    "duration", "artist", "album", "title", "track"});
            while (!uri.getPath().contains("genres") && files.moveToNext()) {
                tagged.addRow(new Object[] {files.getLong(0), files.getString(1), 83000L, "The Band", "Firsts", "Song", "1"});
            }
            return tagged;
        }
    }

    @Test
    public void deviceVideoDurationsAndTrackArtists() throws Exception {
        server = AppHost.freshServer();
        // The provider is registered under MediaStore.AUTHORITY, so the app's media store queries
        // reach the tagged cursor.
        org.robolectric.Robolectric.buildContentProvider(TaggedMediaStore.class).create(android.provider.MediaStore.AUTHORITY);
        java.io.File dir = SyncJobsTest.photo("clip.mp4").getParentFile();
        // A file starting with "ID3" is placed next to the clip, so the folder holds one video and
        // one song.
        java.nio.file.Files.write(new java.io.File(dir, "song.mp3").toPath(), "ID3 tune".getBytes());
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        AppInitializer.i(main).getController().getConfiguration().setAutomaticImportItemsIntoDigitalLife(true);
        org.robolectric.Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        // Both items come from the device scan, not the server, so the wait allows 20 seconds.
        AppHost.idleUntil(() -> count(128) == 1 && count(512) == 1, 20000);
        assertEquals("1:23", ((TextView) open(128).getChildAt(0).findViewById(R.id.videothumbnail_lblduration)).getText().toString());
        assertEquals("The Band (Firsts)", ((TextView) open(512).getChildAt(0).findViewById(R.id.musictrack_lblartist)).getText().toString());
    }

    @Test
    public void emptySourceShowsPlaceholder() throws Exception {
        server = AppHost.freshServer();
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        // On a fresh server the source has no items, so the adapter is empty and the empty view
        // shows.
        GridView grid = open(128);
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, source().getView().findViewById(R.id.fullsource_emptyview).getVisibility());
    }

    @Test
    public void videosShowAsVideoTiles() throws Exception {
        signInWithItems();
        GridView grid = open(128);
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(grid.getChildAt(0) instanceof VideoThumbnailView);
        assertNotNull(grid.getChildAt(0).findViewById(R.id.videothumbnail_lblduration));
    }

    @Test
    public void musicShowsTrackRowsAndOpensThePlayer() throws Exception {
        signInWithItems();
        GridView grid = open(512);
        assertTrue(grid.getChildAt(0) instanceof MusicRowThumbnailView);
        // The title is the file name without its extension, "song" for song.mp3.
        assertEquals("song", ((TextView) grid.getChildAt(0).findViewById(R.id.musictrack_lbltitle)).getText().toString());
        grid.getChildAt(0).performClick();
        Activity player = AppHost.startNext(5000);
        assertEquals(AndroidOpenTrackScreen.class, player.getClass());
    }

    @Test
    public void filesShowNameAndExtension() throws Exception {
        signInWithItems();
        GridView grid = open(256);
        assertTrue(grid.getChildAt(0) instanceof FileThumbnailView);
        // The extension is shown in capitals and the name without it: "PDF" and "report" for
        // report.pdf.
        assertEquals("PDF", ((TextView) grid.getChildAt(0).findViewById(R.id.filethumbnail_lblfileextension)).getText().toString());
        assertEquals("report", ((TextView) grid.getChildAt(0).findViewById(R.id.filethumbnail_lblfilename)).getText().toString());
    }

    /** Taps the cell of the source-selection grid for which the test holds. */
    private void tapSelection(java.util.function.Predicate<View> which) {
        SourceSelectionFragment selection = source().getSourceSelectionFragment();
        // Cells appear as the selection grid loads, so the grid is laid out and searched again on
        // every poll. The click is made on a fresh search after the wait.
        AppHost.idleUntil(() -> {
            GridView g = (GridView) selection.getView().findViewById(R.id.sourceselection_gridview);
            layout(g);
            for (int i = 0; i < g.getChildCount(); i++) {
                if (which.test(g.getChildAt(i))) {
                    return true;
                }
            }
            return false;
        }, 5000);
        GridView g = (GridView) selection.getView().findViewById(R.id.sourceselection_gridview);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (which.test(g.getChildAt(i))) {
                g.getChildAt(i).performClick();
                AppHost.idle();
                return;
            }
        }
    }

    private static java.util.function.Predicate<View> service(String name) {
        // Matches a service cell only by its exact service name.
        return v -> v instanceof ServiceThumbnailView && name.equals(((ServiceThumbnailView) v).getService().getServiceName());
    }

    @Test
    public void deviceFoldersFilterTheGrid() throws Exception {
        signInWithItems();
        open(16);
        source().showSourceSelectionFragment();
        AppHost.idle();
        // Picking the device cell must filter by device. The first folder is "Documents", and
        // inside it "Taxes" holds the one picture. Back must step out to "Documents" again.
        tapSelection(v -> v instanceof DeviceThumbnailView);
        assertTrue(source().getController().isFilteredByDevice());
        AppHost.idleUntil(() -> firstFolder() != null, 5000);
        firstFolder().performClick();
        AppHost.idleUntil(() -> firstFolder() != null && source().getController().getFolderFilter() != null, 5000);
        assertEquals("Documents", source().getController().getFolderFilter().getName());
        firstFolder().performClick();
        AppHost.idleUntil(() -> grid().getAdapter().getCount() == 1 && grid().getChildAt(0) instanceof PictureThumbnailView, 5000);
        assertEquals("Taxes", source().getController().getFolderFilter().getName());
        main.onBackPressed();
        AppHost.idle();
        assertEquals("Documents", source().getController().getFolderFilter().getName());
    }

    private View firstFolder() {
        GridView g = grid();
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof FolderThumbnailView) {
                return g.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void searchFiltersTheGrid() throws Exception {
        signInWithItems();
        open(16);
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menuid_search).getActionView();
        // setQuery with submit false filters as the user types. "beach" matches one picture, and a
        // string that matches nothing leaves none.
        search.setQuery("beach", false);
        AppHost.idleUntil(() -> grid().getAdapter().getCount() == 1, 5000);
        search.setQuery("nothing like this", false);
        AppHost.idleUntil(() -> grid().getAdapter().getCount() == 0, 5000);
    }

    @Test
    public void importedServiceFiltersAndOtherOpensItsConnection() throws Exception {
        signInWithItems();
        open(16);
        source().showSourceSelectionFragment();
        AppHost.idle();
        tapSelection(service("facebook"));
        assertTrue(source().getController().isFilteredByService());
        AppHost.idleUntil(() -> grid().getAdapter().getCount() == 1, 5000);
        // The options menu is rebuilt, so the view-connection item reflects the service filter now
        // in place.
        main.supportInvalidateOptionsMenu();
        AppHost.idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menuid_viewconnection).isVisible());
        shadowOf(main).clickMenuItem(R.id.menuid_viewconnection);
        Activity connection = AppHost.startNext(5000);
        assertEquals(AndroidServiceSettingsScreen.class, connection.getClass());
        assertEquals("facebook", connection.getIntent().getStringExtra("SERVICE_NAME_PARAM"));

        source().showSourceSelectionFragment();
        AppHost.idle();
        // A service with no imported items opens its connection screen instead of filtering the
        // grid.
        tapSelection(service("dropbox"));
        Activity connect = AppHost.startNext(5000);
        assertEquals("dropbox", connect.getIntent().getStringExtra("SERVICE_NAME_PARAM"));
    }

    @Test
    public void longPressStartsMultiSelect() throws Exception {
        signInWithItems();
        GridView grid = open(16);
        // A long press starts action mode with one item selected. A plain tap then adds a second,
        // and selecting all gives the three pictures.
        grid.getChildAt(0).performLongClick();
        AppHost.idle();
        assertNotNull(source().getController().getActionMode());
        assertEquals(1, source().getController().getSelectedItemsCount());
        grid.getChildAt(1).performClick();
        assertEquals(2, source().getController().getSelectedItemsCount());
        source().getController().selectAllItems();
        assertEquals(3, source().getController().getSelectedItemsCount());
    }

    @Test
    public void tapOpensTheItem() throws Exception {
        signInWithItems();
        GridView grid = open(16);
        grid.getChildAt(0).performClick();
        assertEquals(AndroidOpenItemScreen.class, AppHost.startNext(5000).getClass());
    }

    @Test
    public void cloudItemsAreMarkedOnTheirTiles() throws Exception {
        signInWithItems();
        GridView grid = open(16);
        // An item that came from the server carries the cloud state on its tile's state layer.
        CustomStatesLayer states = findStates(grid.getChildAt(0));
        assertTrue(states.getStateValue(ThumbnailState.CLOUD_ITEM));
    }

    @Test
    public void uploadRefusedForSpaceIsMarkedOverQuota() throws Exception {
        server = AppHost.freshServer();
        // The quota of 4 is set small enough that the camera photo's upload is refused, so its
        // tile must turn over quota.
        server.setQuota("demo", 4);
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        AppInitializer.i(main).getController().getConfiguration().setAutomaticImportItemsIntoDigitalLife(true);
        SyncJobsTest.photo("IMG_9.jpg");
        org.robolectric.Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        GridView grid = open(16);
        AppHost.idleUntil(() -> grid.getChildCount() == 1 && findStates(grid.getChildAt(0)).isOverQuota(), 20000);
    }

    /** A camera picture of the given size: a JPEG header and zeros. */
    private static void cameraPicture(String name, int bytes) throws Exception {
        byte[] content = new byte[bytes];
        content[0] = (byte) 0xFF;
        content[1] = (byte) 0xD8;
        java.nio.file.Files.write(SyncJobsTest.photo(name).toPath(), content);
    }

    /** The names of the user's pictures on the server. */
    @SuppressWarnings("unchecked")
    private Set<String> serverPictures() {
        Map<String, Object> a = (Map<String, Object>) server.call("demo", "media", "get", Map.of("type", "picture"), null);
        Set<String> names = new HashSet<String>();
        for (Map<String, Object> item : (java.util.List<Map<String, Object>>) ((Map<String, Object>) a.get("data")).get("items")) {
            names.add((String) item.get("name"));
        }
        return names;
    }

    @Test
    public void uploadRefusedForSpaceLetsTheOtherChangesThrough() throws Exception {
        server = AppHost.freshServer();
        // The quota of 100 * 1024 and the picture sizes are set so the 206 * 1024-byte IMG_1 is
        // refused for space and the 2 * 1024-byte IMG_2 later gets through.
        server.setQuota("demo", 100 * 1024);
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        AppInitializer.i(main).getController().getConfiguration().setAutomaticImportItemsIntoDigitalLife(true);
        cameraPicture("IMG_1.jpg", 206 * 1024);
        org.robolectric.Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        GridView grid = open(16);
        AppHost.idleUntil(() -> grid.getChildCount() == 1 && findStates(grid.getChildAt(0)).isOverQuota(), 20000);
        AppHost.idleUntilSynced();
        // the camera takes a small picture and another one reaches the server
        cameraPicture("IMG_2.jpg", 2 * 1024);
        // The media store change is signalled by hand, so the app notices the new camera picture.
        main.getContentResolver().notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        upload("picture", "sky.jpg", null, null, 0);
        AppHost.idleUntil(() -> serverPictures().contains("IMG_2.jpg"), 20000);
        AppHost.idleUntilSynced();
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntilSynced();
        // The three tiles are the refused picture, IMG_2 and sky.jpg. None may still be in
        // progress, and exactly one may be over quota.
        AppHost.idleUntil(() -> grid().getChildCount() == 3, 20000);
        int overQuota = 0;
        for (int i = 0; i < grid().getChildCount(); i++) {
            CustomStatesLayer states = findStates(grid().getChildAt(i));
            assertFalse(states.isOngoing());
            overQuota += states.isOverQuota() ? 1 : 0;
        }
        assertEquals(1, overQuota);
        assertEquals(Set.of("IMG_2.jpg", "sky.jpg"), serverPictures());
    }

    /**
     * Searches the view tree depth first and returns the first state layer found, or null when
     * there is none.
     */
    static CustomStatesLayer findStates(View v) {
        if (v instanceof CustomStatesLayer) {
            return (CustomStatesLayer) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                CustomStatesLayer found = findStates(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void contactsPageShowsItsSourceCard() throws Exception {
        server = AppHost.freshServer();
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        // Showing the main screen with source 1 as its argument starts a new main screen, whose
        // widget must be the PIM view.
        AppInitializer.i(main).getDisplayManager().showScreen(AppFlowNavigator.MAIN_SCREEN_ID,
                AppInitializer.i(main).getSourcePluginManager().getSourcePlugin(1));
        AndroidMainScreen shown = (AndroidMainScreen) AppHost.startNext(5000);
        assertTrue(shown.getCurrentWidget() instanceof com.gallavio.android.source.pim.PimView);
    }

    @Test
    public void familyWallOpensFromTheDrawer() throws Exception {
        server = AppHost.freshServer();
        server.call("demo", "family", "save", null, "{\"data\":{\"name\":\"Demos\"}}");
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        // FAMILY_ID is sent as an options item, the same way open sends source ids, and the family
        // view must become the current widget.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().add(0, AndroidMainScreen.FAMILY_ID, 0, "family"));
        AppHost.idle();
        assertTrue(main.getCurrentWidget() instanceof AndroidFamilyView);
    }
}
