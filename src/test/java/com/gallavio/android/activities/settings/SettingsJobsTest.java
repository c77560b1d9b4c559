/*
 * Drives the sync settings screen through Robolectric and checks what each control leaves in the
 * saved Configuration. Each test opens the screen with openSettings, changes a view, and presses
 * back, which is what makes the screen store its values. It then reads the configuration again
 * through AppInitializer. The log tests read what reached the stub server through logs(). The last
 * test follows a hidden tap gesture into the debug tool, opens the memory-card screen from there
 * and times a mismatched pair.
 */
package com.gallavio.android.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.activities.AndroidMemoryScreen;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.gallavio.test.SwitchableApp;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The sync settings screen (id 5): upload mode, bandwidth saver, roaming, log, analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SwitchableApp.class)
public class SettingsJobsTest {

    /**
     * Looked up on every call instead of kept in a field, so each assertion reads through the
     * application's current AppInitializer after the screen has saved.
     */
    private Configuration configuration() {
        return AppInitializer.i(RuntimeEnvironment.getApplication()).getConfiguration();
    }

    /**
     * JUnit builds a new test instance per test, so this starts null in each test; logs() needs
     * openSettings to have set it first.
     */
    private SyncServer server;

    private Activity openSettings() throws Exception {
        // Only the first openSettings call in a test creates a fresh server. Reopening the screen
        // later, as the roaming and analytics tests do, keeps the same server and its data.
        if (server == null) {
            server = AppHost.freshServer();
        }
        // Requests screen id 5 from the display manager, then takes the activity that this starts
        // from AppHost.startNext with a limit of 5000.
        AppInitializer.i(RuntimeEnvironment.getApplication()).getDisplayManager().showScreen(5);
        return AppHost.startNext(5000);
    }

    @Test
    public void uploadModeIsSavedAndDescriptionChanges() throws Exception {
        Activity settings = openSettings();
        Spinner spinner = settings.findViewById(R.id.settingsadvanced_spinnerautoupload);
        TextView description = settings.findViewById(R.id.settingsadvanced_lblautoupload);
        boolean automatic = configuration().isAutomaticImportItemsIntoDigitalLife();
        String before = description.getText().toString();
        // Flips between the first two entries: position 0 becomes 1 and position 1 becomes 0. The
        // test therefore relies on the spinner sitting on one of those two.
        spinner.setSelection(1 - spinner.getSelectedItemPosition());
        // Runs queued looper work so the selection listener can rewrite the description label
        // before it is compared.
        AppHost.idle();
        assertNotEquals(before, description.getText().toString());
        // The choice is only committed on back press, so the saved automatic-import flag is
        // checked after this and must be the opposite of the value read before the change.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(!automatic, configuration().isAutomaticImportItemsIntoDigitalLife());
    }

    @Test
    public void bandwidthSaverWifiOnlyOrLargeItemLimit() throws Exception {
        Set<Integer> saved = new HashSet<Integer>();
        // One pass per bandwidth-saver entry, 0 and 1, each on a newly opened screen.
        for (int i = 0; i < 2; i++) {
            Activity settings = openSettings();
            ((Spinner) settings.findViewById(R.id.settings_spibandwidthsaver)).setSelection(i);
            AppHost.idle();
            ((CheckBox) settings.findViewById(R.id.settings_lblbandwidthlargeitem)).setChecked(true);
            // Resets the stored status to 0 before leaving. Any value read after the back press
            // must then come from what the screen writes on exit.
            configuration().setBandwidthSaverStatus(0);
            settings.onBackPressed();
            saved.add(configuration().getBandwidthSaverStatus());
        }
        // The two passes must store 1 and 2 in either order. A set keeps the test from fixing
        // which spinner position maps to which status.
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), saved);
    }

    @Test
    public void roamingAllowedOrBlockedStays() throws Exception {
        Activity settings = openSettings();
        CompoundButton roaming = settings.findViewById(R.id.settingsadvanced_btnroaming);
        roaming.setChecked(!roaming.isChecked());
        boolean allowed = roaming.isChecked();
        settings.onBackPressed();
        // The screen stores roaming as 1 when allowed and 2 when blocked.
        assertEquals(allowed ? 1 : 2, configuration().getRoamingSaverStatus());
        // Reopens against the same server to check that the toggle is restored from the saved
        // status.
        settings = openSettings();
        assertEquals(allowed, ((CompoundButton) settings.findViewById(R.id.settingsadvanced_btnroaming)).isChecked());
    }

    @Test
    public void traceLogOnAndLogSentToServer() throws Exception {
        Activity settings = openSettings();
        ((CompoundButton) settings.findViewById(R.id.settingsadvanced_tglloglevel)).setChecked(true);
        settings.findViewById(R.id.settingsadvanced_btnsendlog).performClick();
        // The send-log click uploads asynchronously, so the test runs the looper until the
        // server's log list is non-empty, with a limit of 10000.
        AppHost.idleUntil(() -> !logs().isEmpty(), 10000);
        settings.onBackPressed();
        // Turning the level toggle on stores level 3 and also switches the live logger to trace.
        assertEquals(3, configuration().getLogLevel());
        assertTrue(Log.isLoggable(Log.TRACE));
    }

    @Test
    public void sendLogWithoutNetworkSaysSo() throws Exception {
        Activity settings = openSettings();
        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the click must only show the localized no_connection_toast text,
        // and nothing may reach the server's log list.
        shadowOf(cm).setActiveNetworkInfo(null);
        settings.findViewById(R.id.settingsadvanced_btnsendlog).performClick();
        AppHost.idle();
        assertEquals(AppInitializer.i(settings).getLocalization().getLanguage("no_connection_toast"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(logs().isEmpty());
    }

    @Test
    public void analyticsAllowedOnlyWithAFramework() throws Exception {
        Activity settings = openSettings();
        // While no monitor framework string is set, the analytics toggle is absent from the
        // layout, so the lookup returns null.
        assertNull(settings.findViewById(R.id.settingsadvanced_btnanalytics));
        SwitchableApp.setString(R.string.monitor_framework, "azure");
        // The screen must be opened again so its layout is built with the framework string now
        // set.
        settings = openSettings();
        CompoundButton analytics = settings.findViewById(R.id.settingsadvanced_btnanalytics);
        analytics.setChecked(!analytics.isChecked());
        boolean allowed = analytics.isChecked();
        settings.onBackPressed();
        // The controller's combined check must follow the user's toggle once the framework exists.
        assertEquals(allowed, AppInitializer.i(settings).getController()
                .isMonitorFrameworkEnabledAndAllowedByUserToSentInformation());
    }

    private List<?> logs() {
        // Asks the server's system/log get action as user "demo" and unwraps data.logs. A reply of
        // another shape fails the test with a ClassCastException.
        return (List<?>) ((Map<?, ?>) ((Map<?, ?>) server.call("demo", "system/log", "get", null, null)).get("data")).get("logs");
    }

    @Test
    public void tenTapsOnLogTitleOpenDebugTool() throws Exception {
        Activity settings = openSettings();
        TextView title = settings.findViewById(R.id.settingsadvanced_lbllogleveltitle);
        // Ten down/up pairs at point (1,1) on the log-level title, each pair sharing one
        // timestamp, form the gesture that opens the debug tool.
        for (int i = 0; i < 10; i++) {
            long now = SystemClock.uptimeMillis();
            title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        Activity debug = AppHost.startNext(5000);
        assertEquals(AndroidDebugToolScreen.class, debug.getClass());
        ListView options = debug.findViewById(R.id.actdebugtool_list);
        // The memory screen is reached through the last entry of the debug tool list. Both
        // position and id are passed as count - 1.
        int last = options.getAdapter().getCount() - 1;
        options.performItemClick(null, last, last);
        Activity memory = AppHost.startNext(5000);
        assertEquals(AndroidMemoryScreen.class, memory.getClass());
        // On arrival, card 20 is playable and a start dialog is already showing.
        assertTrue(memory.findViewById(R.id.memory_card20).isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // a wrong pair shows both faces for 750 ms, then turns them face down
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View first = memory.findViewById(R.id.memory_card01);
        View card02 = memory.findViewById(R.id.memory_card02);
        // Tags identify card faces. If card 01 and card 02 share one they would match, so card 03
        // is clicked instead.
        View second = first.getTag().equals(card02.getTag()) ? memory.findViewById(R.id.memory_card03) : card02;
        first.performClick();
        second.performClick();
        long start = System.currentTimeMillis();
        AppHost.idle();
        // Right after the second click both cards are disabled and card 01 no longer takes clicks.
        assertFalse(first.isEnabled() || second.isEnabled() || first.isClickable());
        AppHost.idleUntil(() -> first.isEnabled() && second.isEnabled(), 5000);
        // Uses 700 ms as the lower bound, a margin under the 750 ms delay, measured on the wall
        // clock.
        assertTrue(System.currentTimeMillis() - start >= 700);
        assertTrue(first.isClickable());
    }
}
