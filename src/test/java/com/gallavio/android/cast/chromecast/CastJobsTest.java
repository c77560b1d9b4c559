/*
 * Drives the cast feature end to end under Robolectric, with SwitchableApp so string resources can
 * be switched per test. signedInWithAVideo turns on the cast and monitor settings, uploads one
 * video, signs in and waits until it has synced. The tests then get the ChromecastController from
 * the factory and check connecting, playing, controlling and disconnecting through the device, the
 * controller's state and the casting banner. firstItem reads the first row of a plugin's metadata
 * table, and banner finds the banner by its tag. The last test skips the cast settings and checks
 * that the route button is absent.
 */
package com.gallavio.android.cast.chromecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.gallavio.test.SwitchableApp;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.microsoft.azure.engagement.EngagementAgent;
import com.telus.cloudapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/**
 * Casting a synced video to the stand-in cast device ("Living room TV") the stand-in media router
 * finds: the result is the state the device and its media channel hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SwitchableApp.class)
public class CastJobsTest {

    /**
     * Shared by every test for AppInitializer and EngagementAgent lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void castAVideoControlItAndDisconnect() throws Exception {
        Activity main = signedInWithAVideo();
        Localization loc = AppInitializer.i(app).getLocalization();
        // The entry count before the test, so the final check searches only entries logged during
        // this test.
        int mark = EngagementAgent.getInstance(app).getEntries().size();
        ChromecastController cast = (ChromecastController) CastControllerFactory.getFactory().getCastByFactory(main);
        shadowOf(main).clickMenuItem(128);
        AppHost.idle();
        MenuItem button = ((Toolbar) main.findViewById(R.id.mainscreen_toolbar)).getMenu().findItem(R.id.media_route_menu_item);
        assertTrue(button.isVisible());
        MenuItemCompat.getActionView(button).performClick();
        // Taps the first route in the chooser dialog; the test then reads the device from route
        // index 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MediaRouter router = MediaRouter.getInstance(main);
        MediaRouter.RouteInfo tv = router.getRoutes().get(1);
        // Connection is asynchronous, and it counts as done once the controller reports the device
        // name.
        AppHost.idleUntil(() -> "Living room TV".equals(cast.getCastName()), 5000);
        CastDevice device = CastDevice.getFromBundle(tv.getExtras());
        // The running application id equals the cast_api_id value set in signedInWithAVideo.
        assertEquals("A1B2C3D4", device.getRunningApplicationId());
        assertTrue(cast.isCasting());

        RefreshablePlugin videos = AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(128);
        Tuple video = firstItem(videos);
        cast.castItem(videos, video);
        AppHost.idleUntil(() -> cast.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING, 10000);
        // The loaded content id is a download URL for the synced item.
        assertTrue(cast.getRemoteMediaPlayerInfo().getContentId().contains("action=download&id="));
        AppHost.idleUntil(() -> banner(main) != null, 5000);
        // The banner shows the localized casting text with ${DEVICE_NAME} replaced by the device
        // name.
        assertEquals(loc.getLanguage("chromecast_casting_to").replace("${DEVICE_NAME}", "Living room TV"),
                banner(main).getText().toString());

        // the cast button while connected opens the route controller dialog
        MenuItemCompat.getActionView(button).performClick();
        AppHost.idle();
        AlertDialog controls = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 0 counts status updates and index 1 counts metadata updates; the listener is added
        // after playback starts, so only the pause is counted.
        int[] statusAndMetadataUpdates = new int[2];
        cast.addCastListener(new Cast.CastListener() {
            public void onCastResult(boolean ok) { }
            public void onDisconnect() { }
            public void onRemoteMediaPlayerStatusUpdated() { statusAndMetadataUpdates[0]++; }
            public void onRemoteMediaPlayerMetadataUpdated() { statusAndMetadataUpdates[1]++; }
        });
        controls.findViewById(R.id.castcontroller_btnplaypause).performClick();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, cast.getPlayerState());
        AppHost.idle();
        // Idling first lets the listener callbacks run before the counts are compared.
        assertArrayEquals("a pause is a status update", new int[] { 1, 0 }, statusAndMetadataUpdates);
        controls.findViewById(R.id.castcontroller_btnplaypause).performClick();
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, cast.getPlayerState());
        double volume = device.getVolume();
        controls.findViewById(R.id.castcontroller_btnvolumeup).performClick();
        // Each volume step is 0.03, so one step up and one down return to the start value,
        // compared within 1e-9.
        assertEquals(volume + 0.03, device.getVolume(), 1e-9);
        controls.findViewById(R.id.castcontroller_btnvolumedown).performClick();
        assertEquals(volume, device.getVolume(), 1e-9);
        boolean muted = device.isMuted();
        controls.findViewById(R.id.castcontroller_btnmute).performClick();
        assertEquals(!muted, device.isMuted());
        // Stop leaves the player idle and clears the media info while the session stays connected.
        controls.findViewById(R.id.castcontroller_btnstop).performClick();
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, cast.getPlayerState());
        assertNull(cast.getRemoteMediaPlayerInfo());

        // The dialog's positive button disconnects, after which the session, the device's running
        // app, the media info and the banner are all cleared.
        controls.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(cast.isCasting());
        assertNull(device.getRunningApplicationId());
        assertNull(cast.getRemoteMediaPlayerInfo());
        assertNull(banner(main));
        List<EngagementAgent.Entry> all = EngagementAgent.getInstance(app).getEntries();
        // At least one entry logged during the test must carry the localized cast connection tag.
        assertTrue(all.subList(mark, all.size()).stream()
                .anyMatch(e -> loc.getLanguage("monitor_tag_cast_connection").equals(e.name)));
    }

    @Test
    public void castWithoutADeviceLoadsNothing() throws Exception {
        Activity main = signedInWithAVideo();
        ChromecastController cast = (ChromecastController) CastControllerFactory.getFactory().getCastByFactory(main);
        // Starts true so that a false value can only come from the callback.
        boolean[] result = { true };
        Cast.CastListener listener = new Cast.CastListener() {
            public void onCastResult(boolean ok) { result[0] = ok; }
            public void onDisconnect() { }
            public void onRemoteMediaPlayerStatusUpdated() { }
            public void onRemoteMediaPlayerMetadataUpdated() { }
        };
        cast.addCastListener(listener);
        RefreshablePlugin videos = AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(128);
        cast.castItem(videos, firstItem(videos));
        // The assertion below relies on castItem reporting its result before this line, since the
        // listener is removed here.
        cast.removeCastListener(listener);
        assertFalse(result[0]);
        assertFalse(cast.isCasting());
    }

    @Test
    public void noCastFrameworkLeavesTheCastButtonOut() throws Exception {
        // No cast settings are switched on in this test.
        AppHost.freshServer();
        Activity main = AppHost.signInToMain("demo", "demo1234");
        shadowOf(main).clickMenuItem(128);
        AppHost.idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.mainscreen_toolbar)).getMenu();
        // The refresh item shows the toolbar menu was built, so the missing route item is
        // meaningful.
        assertNotNull(menu.findItem(R.id.menuid_mainscreen_refresh));
        assertNull(menu.findItem(R.id.media_route_menu_item));
    }

    /** Cast on (cast_framework and the receiver app id), analytics allowed, a video synced. */
    private Activity signedInWithAVideo() throws Exception {
        SyncServer server = AppHost.freshServer();
        SwitchableApp.setString(R.string.cast_framework, "chromecast");
        SwitchableApp.setString(R.string.cast_api_id, "A1B2C3D4");
        SwitchableApp.setString(R.string.monitor_framework, "azure");
        AppInitializer.i(app).getConfiguration().setMonitorStatus(1);
        // The body is arbitrary bytes; the tests check only metadata, URLs and player state, never
        // the media content.
        server.call("demo", "media", "upload", Map.of("type", "video", "name", "clip.mp4"), "not really a video");
        Activity main = AppHost.signInToMain("demo", "demo1234");
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        RefreshablePlugin videos = AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(128);
        // Waits up to 20000 ms for the synced video row to appear in the plugin's table.
        AppHost.idleUntil(() -> firstItem(videos) != null, 20000);
        return main;
    }

    private static Tuple firstItem(RefreshablePlugin plugin) {
        Table table = plugin.getMetadataTable();
        table.open();
        // Queries every row sorted on the key column and returns the first, or null when the table
        // is empty.
        QueryResult result = table.query(table.createQueryFilter(), table.getColIndexOrThrow(Table.KEY_COLUMN), true);
        try {
            return result.hasMoreElements() ? result.nextElement() : null;
        } finally {
            // Runs on both return paths, so the result is closed even when it is empty.
            result.close();
        }
    }

    private static TextView banner(Activity main) {
        // Looks up the banner by its tag under the content view; null when no banner is shown,
        // which the disconnect check relies on.
        return main.findViewById(android.R.id.content).findViewWithTag(CroutonContent.CroutonCategory.CHROMECAST_CASTING);
    }
}
