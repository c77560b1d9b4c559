/*
 * Runs sync scenarios from the main screen against a fresh SyncServer. Each test signs "demo" in
 * through AppHost, sets the configuration and the shadowed network, and then starts a sync from
 * the refresh menu item, a push refresh or a media-store change. Results are checked on the server
 * through media get calls, in the grid adapter of the pictures widget 16, and in shadowed
 * notifications. Some tests register a Bus handler for RefreshMessage to act when a sync starts or
 * to count finished syncs, and they unregister it before the test ends. Each test creates its own
 * server, and leaveApp closes the started activities after every test.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.storage.QueryResult;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/** Sync, upload, download and delete from the main screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * Set at the start of each test; the upload and items helpers use it as the "demo" account's
     * server.
     */
    private SyncServer server;

    @After
    public void leaveApp() {
        // Runs after every test, so activities started by one test do not stay open into the next.
        AppHost.closeStarted();
    }

    /**
     * The password was changed elsewhere: the refused sync logs the user out with a
     * notification, and the next start asks to sign in with the warning.
     */
    @Test
    public void refusedSyncLogsOutAndWarnsAtNextStart() throws Exception {
        server = AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        AppHost.idleUntilSynced();
        // The password is changed on the server directly, so the password stored in the app no
        // longer matches.
        server.call("demo", "profile", "save", null, "{\"data\":{\"user\":{\"password\":\"changed99\"}}}");
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        Controller controller = Controller.getInstance();
        // The refused sync sets the credentials-check flag; the wait allows 20000 for it.
        AppHost.idleUntil(() -> controller.getConfiguration().getCredentialsCheckPending(), 20000);
        AppHost.idleUntilSynced();
        // The first notification posted is the changed-credentials one, and its title is checked
        // against the localized string.
        android.app.Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        String title = controller.getLocalization().getLanguage("notification_changed_credentials_title");
        assertEquals(title, shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        // Closing everything and building a new splash models the next start; it opens the login
        // screen and shows the warning as a toast.
        AppHost.closeStarted();
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        assertEquals(AndroidLoginScreen.class, AppHost.startNext(10000).getClass());
        assertEquals(controller.getLocalization().getLanguage("notification_changed_credentials_message"),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsServerPictureInGrid() throws Exception {
        server = AppHost.freshServer();
        // The picture is put on the server before sign-in, so the first refresh finds it there.
        upload("beach.jpg");
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        View spinner = main.findViewById(R.id.toolbar_progress_spinner);
        // The latch holds the end of widget 16's sync, so the spinner stays visible long enough
        // for the wait to see it.
        CountDownLatch spinnerSeen = AppHost.holdSyncEnd(16);
        main.showWidget(16);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> spinner.getVisibility() == View.VISIBLE, 20000);
        // Releasing the latch lets the sync end; the grid then shows the one picture and the
        // spinner is hidden again.
        spinnerSeen.countDown();
        GridView grid = (GridView) main.findViewById(R.id.fullsource_gridview);
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                && spinner.getVisibility() == View.GONE, 20000);
    }

    @Test
    public void startWithSignedInUserPicksUpDevicePictureAndRefreshUploadsIt() throws Exception {
        server = AppHost.freshServer();
        Activity main = AppHost.signInToMain("demo", "demo1234");
        Configuration configuration = AppInitializer.i(main).getController().getConfiguration();
        // Automatic import is switched on and saved before the photo is written and the splash
        // starts again.
        configuration.setAutomaticImportItemsIntoDigitalLife(true);
        configuration.save();
        // The photo goes into DCIM/Camera before the second splash, so that start picks it up from
        // the device.
        photo("IMG_1.jpg");
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        ((AndroidMainScreen) main).showWidget(16);
        GridView grid = (GridView) main.findViewById(R.id.fullsource_gridview);
        // The device picture shows in the grid before any refresh has uploaded it.
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 20000);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        // After the refresh the server holds exactly one picture, named IMG_1.jpg.
        AppHost.idleUntil(() -> items("picture").size() == 1, 20000);
        assertEquals("IMG_1.jpg", items("picture").get(0).get("name"));
    }

    @Test
    public void manualSyncOnMobileDataAsksFirstWhenWifiOnly() throws Exception {
        server = AppHost.freshServer();
        upload("beach.jpg");
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data becomes the active network, so the following refresh runs on a mobile
        // connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Configuration configuration = AppInitializer.i(main).getController().getConfiguration();
        // With bandwidth saver status 1 on mobile data, the refresh shows an AlertDialog before it
        // syncs.
        configuration.setBandwidthSaverStatus(1);
        configuration.save();
        main.showWidget(16);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
        GridView grid = (GridView) main.findViewById(R.id.fullsource_gridview);
        // The grid stays empty while the dialog is open, so nothing is downloaded before the
        // answer.
        assertEquals(0, grid.getAdapter().getCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer lets the sync go on and bring in the server's picture.
        AppHost.idleUntil(() -> grid.getAdapter().getCount() == 1, 20000);
    }

    @Test
    public void cancelSyncStopsTheRunningSync() throws Exception {
        server = AppHost.freshServer();
        upload("beach.jpg");
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        main.showWidget(16);
        RefreshTrigger trigger = AppInitializer.i(main).getController().getRefreshTrigger();
        GridView grid = (GridView) main.findViewById(R.id.fullsource_gridview);
        // A one-element array lets the anonymous handler set a flag that the wait lambda reads.
        boolean[] ended = new boolean[1];
        BusMessageHandler user = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                int code = ((RefreshMessage) message).getCode();
                if (code == RefreshMessage.REFRESH_STARTED) {
                    // Cancelling from inside the REFRESH_STARTED handler stops the sync as soon as
                    // it begins, and REFRESH_ENDED still arrives and sets the flag.
                    trigger.cancelSync();
                } else if (code == RefreshMessage.REFRESH_ENDED) {
                    ended[0] = true;
                }
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        };
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, user);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> ended[0], 10000);
        // The handler is removed before the second refresh, or that refresh would be cancelled as
        // well.
        Bus.getInstance().unregisterMessageHandler(RefreshMessage.class, user);
        // The cancelled sync brought nothing in, while the second, uncancelled refresh fills the
        // grid.
        assertEquals(0, grid.getAdapter().getCount());
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> grid.getAdapter().getCount() == 1, 20000);
    }

    @Test
    public void pushSyncUploadsDevicePictureAndNotifies() throws Exception {
        server = AppHost.freshServer();
        Activity main = AppHost.signInToMain("demo", "demo1234");
        Controller controller = AppInitializer.i(main).getController();
        controller.getConfiguration().setAutomaticImportItemsIntoDigitalLife(true);
        controller.getConfiguration().save();
        photo("IMG_4.jpg");
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        // Plugin 16 holds the pictures; the wait lasts until its metadata table has the one device
        // picture.
        SourcePlugin pictures = controller.getSourcePluginManager().getSourcePlugin(16);
        AppHost.idleUntil(() -> rows(pictures) == 1, 10000);
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(pictures);
        // Starts a push refresh for the pictures plugin only, with 0 as the last argument.
        controller.getRefreshTrigger().start(RefreshTrigger.PUSH, plugins, 0);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload shows as one posted notification and one picture on the server.
        AppHost.idleUntil(() -> shadowOf(nm).size() == 1, 20000);
        assertEquals(1, items("picture").size());
    }

    @Test
    public void newCameraPictureUploadsByItselfWithAutomaticUpload() throws Exception {
        server = AppHost.freshServer();
        Activity main = AppHost.signInToMain("demo", "demo1234");
        Configuration configuration = AppInitializer.i(main).getController().getConfiguration();
        configuration.setAutomaticImportItemsIntoDigitalLife(true);
        configuration.save();
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        AppHost.idleUntilSynced();
        photo("IMG_7.jpg");
        // Notifying on the external images URI, as the media store does for a new camera picture,
        // is the only trigger here; no refresh is clicked.
        main.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.idleUntil(() -> items("picture").size() == 1 && shadowOf(nm).size() == 1, 20000);
    }

    @Test
    public void blockedRoamingKeepsDevicePictureOffTheServer() throws Exception {
        server = AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        Configuration configuration = AppInitializer.i(main).getController().getConfiguration();
        configuration.setAutomaticImportItemsIntoDigitalLife(true);
        // Roaming saver status 2 is set together with automatic import, before the network is
        // marked as roaming.
        configuration.setRoamingSaverStatus(2);
        configuration.save();
        NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance has no roaming argument, so setRoaming(true) is called by
        // reflection on the created NetworkInfo.
        ReflectionHelpers.callInstanceMethod(roaming, "setRoaming", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(roaming);
        photo("IMG_6.jpg");
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        SourcePlugin pictures = AppInitializer.i(main).getSourcePluginManager().getSourcePlugin(16);
        AppHost.idleUntil(() -> rows(pictures) == 1, 10000);
        // Counts REFRESH_ENDED messages, so the first refresh is known to have finished before the
        // server is checked.
        int[] ended = new int[1];
        BusMessageHandler user = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                if (((RefreshMessage) message).getCode() == RefreshMessage.REFRESH_ENDED) {
                    ended[0]++;
                }
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        };
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, user);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        // The refresh run while roaming has ended without uploading, and the server still has no
        // picture.
        AppHost.idleUntil(() -> ended[0] == 1, 20000);
        assertEquals(0, items("picture").size());
        // After the status changes to 1, the next refresh uploads the waiting picture.
        configuration.setRoamingSaverStatus(1);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> items("picture").size() == 1, 20000);
        Bus.getInstance().unregisterMessageHandler(RefreshMessage.class, user);
    }

    @Test
    public void largeCameraPictureWaitsForWifiWhenBandwidthSaverAsks() throws Exception {
        server = AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        Controller controller = AppInitializer.i(main).getController();
        Configuration configuration = controller.getConfiguration();
        configuration.setAutomaticImportItemsIntoDigitalLife(true);
        // Bandwidth saver status 2 together with mobile data is the case in which large files are
        // held back.
        configuration.setBandwidthSaverStatus(2);
        configuration.save();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        AppHost.idleUntilSynced();
        // The file is grown to one byte above getMaxAllowedFileSizeThresholdForBWS; setLength
        // extends the eight bytes that photo wrote.
        try (RandomAccessFile large = new RandomAccessFile(photo("IMG_8.jpg"), "rw")) {
            large.setLength(controller.getCustomization().getMaxAllowedFileSizeThresholdForBWS() + 1);
        }
        // Stays at the eight bytes written by photo, which is below the limit.
        photo("IMG_9.jpg");
        main.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Only IMG_9.jpg is uploaded; the later idleUntilSynced and the checks confirm that
        // IMG_8.jpg did not follow.
        AppHost.idleUntil(() -> items("picture").size() == 1, 20000);
        AppHost.idleUntilSynced();
        assertEquals(1, items("picture").size());
        assertEquals("IMG_9.jpg", items("picture").get(0).get("name"));
        // Once Wi-Fi is the active network, a refresh uploads the large picture as well, making
        // two pictures on the server.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> items("picture").size() == 2, 20000);
    }

    private static int rows(SourcePlugin plugin) {
        // Queries the plugin's whole metadata table; the close in finally releases the result even
        // if getCount throws.
        QueryResult rows = plugin.getMetadataTable().query(null, -1, true);
        try {
            return rows.getCount();
        } finally {
            rows.close();
        }
    }

    private void upload(String name) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("type", "picture");
        p.put("name", name);
        // Stores a picture for "demo" directly on the server, not through the app, with the type
        // and name as parameters and "jpegbytes" as the body.
        server.call("demo", "media", "upload", p, "jpegbytes");
    }

    static File photo(String name) throws Exception {
        // Uses the first DCIM directory that AndroidMediaUtils returns, with a Camera folder under
        // it; mkdirs does nothing if the folder already exists.
        File dir = new File(new AndroidMediaUtils(RuntimeEnvironment.getApplication()).getDCIMDirectoriesPath().get(0), "Camera");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes the same eight fixed bytes every time, replacing any file of the same name.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4});
        }
        // The File is returned so that a caller can resize it afterwards.
        return f;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> items(String type) {
        // Asks the server for the "demo" items of one type; the answer has the form data.items, a
        // list of maps with keys such as "name".
        Map<String, Object> a = (Map<String, Object>) server.call("demo", "media", "get", Collections.singletonMap("type", type), null);
        return (List<Map<String, Object>>) ((Map<String, Object>) a.get("data")).get("items");
    }
}
