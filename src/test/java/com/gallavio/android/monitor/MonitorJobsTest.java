/*
 * Checks that screens, events and app info reach the analytics agent named by the
 * monitor_framework string, and only when the user's saved monitor status allows it. Each test
 * sets framework and status through analytics(), records how many entries the agent already holds,
 * then drives the app through sign-in, screens, menu items or a sync. It inspects only entries
 * past that mark through azureSince, so earlier entries are not counted. restarted() builds a
 * second app graph to test what happens on start. tearDown waits for syncing so background work
 * from one test does not run into the next.
 */
package com.gallavio.android.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.provider.Settings;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.gallavio.test.SwitchableApp;
import com.microsoft.azure.engagement.EngagementAgent;
import com.telus.cloudapp.R;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Analytics through the Azure Mobile Engagement and Capptain stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SwitchableApp.class)
public class MonitorJobsTest {

    /**
     * The Robolectric application. Every AppInitializer lookup and preference edit here goes
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The framework named and the user's choice saved, as a later start of the app finds them. */
    private void analytics(String framework, int allowed) {
        SwitchableApp.setString(R.string.monitor_framework, framework);
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        // Saving persists the status, so an app graph built later, as restarted() produces, reads
        // the same choice.
        configuration.setMonitorStatus(allowed);
        configuration.save();
    }

    /** An analytics name as the app's texts give it. */
    private String tag(String key) {
        // Event names are localized texts, so expected names are read the same way instead of
        // written as literals.
        return AppInitializer.i(app).getLocalization().getLanguage(key);
    }

    /** Lets the main screen's refresh and account panel end before the next test. */
    @After
    public void tearDown() throws Exception {
        AppHost.idleUntilSynced();
    }

    /**
     * Returns the entries from index mark up to the end. For example, mark 4 with 7 entries gives
     * entries 4, 5 and 6. A list shorter than mark throws IndexOutOfBoundsException.
     */
    private List<EngagementAgent.Entry> azureSince(int mark) {
        List<EngagementAgent.Entry> all = EngagementAgent.getInstance(app).getEntries();
        return all.subList(mark, all.size());
    }

    @Test
    public void screensAndEventsReportedWhenAllowed() throws Exception {
        AppHost.freshServer();
        // Status 1 allows reporting. After sign-in, opening screen 27 must add an "activity" entry
        // whose name contains EditPictureAccount, beside the login event.
        analytics("azure", 1);
        int mark = EngagementAgent.getInstance(app).getEntries().size();
        AppHost.signInToMain("demo", "demo1234");
        AppInitializer.i(app).getDisplayManager().showScreen(27);
        AppHost.startNext(5000);
        List<EngagementAgent.Entry> sent = azureSince(mark);
        assertTrue(sent.stream().anyMatch(e -> e.kind.equals("event") && e.name.equals(tag("monitor_tag_account_login"))));
        assertTrue(sent.stream().anyMatch(e -> e.kind.equals("activity") && e.name.contains("EditPictureAccount")));
    }

    @Test
    public void nothingReportedWhenDenied() throws Exception {
        AppHost.freshServer();
        // Status 0 denies reporting. Neither the login event nor screen 27 may add any entry after
        // the mark.
        analytics("azure", 0);
        int mark = EngagementAgent.getInstance(app).getEntries().size();
        AppHost.signInToMain("demo", "demo1234");
        AppInitializer.i(app).getDisplayManager().showScreen(27);
        AppHost.startNext(5000);
        assertEquals(0, azureSince(mark).size());
    }

    @Test
    public void capptainGetsTheSameReports() throws Exception {
        AppHost.freshServer();
        // With "capptain" only the CapptainAgent's list is checked, and only for the login event.
        // Screen 27 is not opened here.
        analytics("capptain", 1);
        int mark = CapptainAgent.getInstance(app).getEntries().size();
        AppHost.signInToMain("demo", "demo1234");
        List<CapptainAgent.Entry> all = CapptainAgent.getInstance(app).getEntries();
        assertTrue(all.subList(mark, all.size()).stream().anyMatch(e -> e.name.equals(tag("monitor_tag_account_login"))));
    }

    @Test
    public void capptainDeviceIdMovesToAzureOnStart() throws Exception {
        // No fresh server is created: only app start is exercised.
        analytics("azure", 1);
        // Seeds the "capptain.deviceid" preferences with a known ID under "deviceID".
        app.getSharedPreferences("capptain.deviceid", Context.MODE_PRIVATE).edit().putString("deviceID", "capp-42").commit();
        int mark = EngagementAgent.getInstance(app).getEntries().size();
        // Building AppInitializer over a restarted context must report that stored ID as
        // "uid_capp" in the first new entry.
        AppInitializer.i(restarted());
        assertEquals("capp-42", azureSince(mark).get(0).extras.getString("uid_capp"));

        // With the old ID cleared and ANDROID_ID set, the reported uid_capp must be exactly 32
        // lowercase hex digits.
        app.getSharedPreferences("capptain.deviceid", Context.MODE_PRIVATE).edit().clear().commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        mark = EngagementAgent.getInstance(app).getEntries().size();
        AppInitializer.i(restarted());
        assertTrue(azureSince(mark).get(0).extras.getString("uid_capp").matches("[0-9a-f]{32}"));
    }

    @Test
    public void quotaUsageSentAfterSync() throws Exception {
        SyncServer server = AppHost.freshServer();
        analytics("azure", 1);
        // Puts a ten-byte file on the server before sign-in, so the account has quota in use.
        server.call("demo", "media", "upload", params("type", "file", "name", "a.txt"), "0123456789");
        Activity main = AppHost.signInToMain("demo", "demo1234");
        int mark = EngagementAgent.getInstance(app).getEntries().size();
        // Triggers a refresh from the main menu, then waits up to 20000 for an appInfo entry
        // carrying the used-percentage key.
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> azureSince(mark).stream().anyMatch(
                e -> e.kind.equals("appInfo") && e.extras.containsKey(tag("monitor_app_info_used_percentage"))), 20000);
        // The total quota may come in a separate appInfo entry, so the first one holding that key
        // is taken. If none exists, get() throws and fails the test.
        Bundle total = azureSince(mark).stream().filter(e -> e.kind.equals("appInfo")
                && e.extras.containsKey(tag("monitor_appinfo_total_quota"))).findFirst().get().extras;
        assertTrue(total.getLong(tag("monitor_appinfo_total_quota")) != 0);
    }

    @Test
    public void selectiveUploadFunnelStarts() throws Exception {
        AppHost.freshServer();
        analytics("azure", 1);
        Activity main = AppHost.signInToMain("demo", "demo1234");
        int mark = EngagementAgent.getInstance(app).getEntries().size();
        shadowOf(main).clickMenuItem(R.id.menuid_selective_upload_pictures);
        AppHost.startNext(5000);
        List<EngagementAgent.Entry> sent = azureSince(mark);
        // The expected event name is the localized template with ${SOURCE} replaced by the label
        // of source plugin 16.
        assertTrue(sent.stream().anyMatch(e -> e.kind.equals("event")
                && e.name.equals(tag("monitor_tag_selective_upload_flow_started").replace("${SOURCE}",
                        AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(16).getLabel()))));
        assertTrue(sent.stream().anyMatch(e -> e.kind.equals("activity")));
    }

    @Test
    public void thisDeviceFromTheDrawerReportsItsOrigin() throws Exception {
        AppHost.freshServer();
        analytics("azure", 1);
        Activity main = AppHost.signInToMain("demo", "demo1234");
        int mark = EngagementAgent.getInstance(app).getEntries().size();
        // Calls the options handler directly with a fake menu item. The event's "origin" extra
        // must be the side-menu tag.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menuid_mainscreen_this_device));
        AppHost.startNext(5000);
        assertTrue(azureSince(mark).stream().anyMatch(e -> e.kind.equals("event") && e.name.equals(tag("monitor_tag_this_device"))
                && tag("monitor_tag_this_device_goto_side_menu").equals(e.extras.getString("origin"))));
        AppHost.idleUntilSynced();
    }

    /** The same app started again: a new app graph over the same files and preferences. */
    private Context restarted() {
        // A wrapper whose getApplicationContext returns itself instead of app. Lookups keyed on
        // the application context therefore see a new one, while files and preferences still
        // resolve through app.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /**
     * Pairs alternate keys and values, so ("type", "file", "name", "a.txt") gives {type=file,
     * name=a.txt}. A repeated key keeps its last value, and an odd count throws
     * ArrayIndexOutOfBoundsException at kv[i + 1].
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }
}
