/*
 * Checks opening and playing synced items from a source's page, with SwitchableApp as the
 * application. pageOf uploads items, signs in, refreshes, and keeps choosing the source's menu
 * item until one visible thumbnail per item is on screen. tapFirstItemOf then taps the first of
 * them, and find collects the visible thumbnails from the view tree. Tests cover the message shown
 * when no viewer can be started, and the track player opened by a tap or by the multiselect play
 * action. The last covers the question asked when remote and local tracks are mixed, answered with
 * local only.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.gallavio.test.SwitchableApp;
import com.telus.cloudapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Playing items from their source's page: the external viewer and the track player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SwitchableApp.class)
public class PlaybackJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leaveApp() {
        AppHost.closeStarted();
    }

    @Test
    public void noViewerInstalledSaysSo() throws Exception {
        // Started intents must then resolve to an installed activity, so opening the video with no
        // viewer fails, as it would on a device without one.
        shadowOf(app).checkActivities(true);
        playFirstVideo();
        AppHost.idleUntil(() -> AppHost.dialogMessage() != null, 5000);
        // The expected message is built from the source's tag and the count 1.
        String plugin = AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(128).getTag();
        assertEquals(AppInitializer.i(app).getLocalization().getLanguageWithNumber("open_item_no_player_remote", plugin, 1),
                AppHost.dialogMessage());
    }

    @Test
    public void trackOpensInTheTrackPlayer() throws Exception {
        tapFirstItemOf(512, "music", "song.mp3");
        Activity track = AppHost.startNext(5000);
        assertEquals(AndroidOpenTrackScreen.class, track.getClass());
    }

    @Test
    public void selectedTracksPlayAsAPlaylist() throws Exception {
        AndroidMainScreen main = (AndroidMainScreen) pageOf(512, "music", "song.mp3", "other.mp3");
        AndroidFullSourceView music = (AndroidFullSourceView) main.getCurrentWidget();
        // Multiselect is switched on through the controller, so a single tap selects the item
        // instead of opening it.
        music.getController().setMultiSelectEnabled(true);
        AppHost.idle();
        List<MediaBaseThumbnailView> thumbs = new ArrayList<>();
        find(main.getWindow().getDecorView(), thumbs);
        thumbs.get(0).performClick();
        AppHost.idle();
        ActionMode mode = ((AndroidFullSourceViewController) music.getController()).getActionMode();
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_play, 0);
        Activity track = AppHost.startNext(5000);
        assertEquals(AndroidOpenTrackScreen.class, track.getClass());
        // Two tracks are listed but only one is selected, so the playback holds exactly 1.
        assertEquals(1, AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(512)
                .getItemPlayer().getPlayback().size());
    }

    @Test
    public void mixedTracksAskWhatToPlayAndPlayTheLocalOne() throws Exception {
        AndroidMainScreen main = (AndroidMainScreen) pageOf(512, "music", "remote.mp3");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "local.mp3");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music");
        // Creates a local track through the media store and reads back the file path it assigns.
        // Three bytes are then written there so that a real file backs the row.
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        MediaScannerOptions options = new MediaScannerOptions();
        options.scanFromMediaProvider = true;
        options.fallbackToFileSystem = true;
        ItemPlayer player = AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(512).getItemPlayer();
        ((MediaSourcePlugin) AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(512)).getMediaScanner().scanNow(options);
        AndroidFullSourceView music = (AndroidFullSourceView) main.getCurrentWidget();
        music.getController().setMultiSelectEnabled(true);
        List<MediaBaseThumbnailView> thumbs = new ArrayList<>();
        // Thumbnails are collected again on every pass, because views found on an earlier pass may
        // since have been replaced; the wait ends at two.
        AppHost.idleUntil(() -> {
            thumbs.clear();
            find(main.getWindow().getDecorView(), thumbs);
            return thumbs.size() == 2;
        }, 10000);
        thumbs.get(0).performClick();
        thumbs.get(1).performClick();
        AppHost.idle();
        ((AndroidFullSourceViewController) music.getController()).getActionMode().getMenu()
                .performIdentifierAction(R.id.menuid_multiselect_play, 0);
        // The track screen opens first, and the question about what to play opens after it.
        assertEquals(AndroidOpenTrackScreen.class, AppHost.startNext(5000).getClass());
        Activity question = AppHost.startNext(5000);
        assertEquals(TrackPlaybackQuestion.class, question.getClass());
        Button localOnly = question.findViewById(R.id.btnPlayLocalOnly);
        assertEquals(View.VISIBLE, localOnly.getVisibility());
        // The button text is the resource with ${N} replaced by 1, the one local track selected.
        assertEquals(app.getString(R.string.play_local_only).replace("${N}", "1"), localOnly.getText().toString());
        localOnly.performClick();
        assertTrue(question.isFinishing());
        // Answering closes the question and leaves the player in local-only mode.
        assertEquals(Playback.PlaybackMode.LOCAL_ONLY, player.getPlayback().getPlaybackMode());
    }

    /** Signs in, syncs an item the server holds, and taps it on its source's page. */
    private Activity tapFirstItemOf(int sourceId, String type, String name) throws Exception {
        Activity main = pageOf(sourceId, type, name);
        List<MediaBaseThumbnailView> thumbs = new ArrayList<>();
        find(main.getWindow().getDecorView(), thumbs);
        thumbs.get(0).performClick();
        return main;
    }

    /** Taps the first video, then the play button of the page it opens on. */
    private void playFirstVideo() throws Exception {
        tapFirstItemOf(128, "video", "clip.mp4");
        AppHost.startNext(5000).findViewById(R.id.openitem_btnplay).performClick();
    }

    /** Signs in, syncs the items the server holds and shows them on their source's page. */
    private Activity pageOf(int sourceId, String type, String... names) throws Exception {
        SyncServer server = AppHost.freshServer();
        for (String name : names) {
            // Every item gets the same body; only type and name differ.
            server.call("demo", "media", "upload", Map.of("type", type, "name", name), "some bytes");
        }
        Activity main = AppHost.signInToMain("demo", "demo1234");
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        List<MediaBaseThumbnailView> thumbs = new ArrayList<>();
        AppHost.idleUntil(() -> {
            // The source's menu item is clicked again on each pass until the count of visible
            // thumbnails equals the count of names.
            shadowOf(main).clickMenuItem(sourceId);
            thumbs.clear();
            find(main.getWindow().getDecorView(), thumbs);
            return thumbs.size() == names.length;
        }, 20000);
        return main;
    }

    private static void find(View v, List<MediaBaseThumbnailView> out) {
        // Only shown views count, so thumbnails on hidden pages are left out; the walk descends
        // through every ViewGroup.
        if (v instanceof MediaBaseThumbnailView && v.isShown()) {
            out.add((MediaBaseThumbnailView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
