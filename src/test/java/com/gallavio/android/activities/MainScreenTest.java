/*
 * Signs in against a fresh test server and drives the main screen the way a user would. Entries of
 * the navigation drawer's expandable list are tapped by menu item id, and bus messages and
 * connectivity broadcasts are sent to the screen. Each test then checks which widget, fragment,
 * activity, badge or bar shows. Helpers map an item id to a drawer group, turn a group or child
 * into a flat list position, and lay the list out so row views exist. signIn sets server and main
 * and must come first in every test, and the After step waits for any sync a test started.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExpandableMenuAdapter;
import com.gallavio.android.activities.view.AndroidSourceThumbnailsView;
import com.gallavio.android.activities.view.NavigationList;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.gallavio.test.SwitchableApp;
import com.gallavio.util.bus.BusService;
import com.telus.cloudapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The main screen: its drawer, account panel, home summary and connectivity bar. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private SyncServer server;
    private AndroidMainScreen main;

    private AndroidMainScreen signIn() throws Exception {
        server = AppHost.freshServer();
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        return main;
    }

    private ExpandableListView drawerList() {
        // The navigation view wraps an ExpandableListView, whose adapter is the
        // ExpandableMenuAdapter the helpers read.
        return ((NavigationList) main.findViewById(R.id.mainscreen_navigation)).getListView();
    }

    /**
     * Scans the groups in order and returns the first whose menu item has this id. It returns -1
     * when none does, which one test uses to check an entry is missing or present.
     */
    private int groupOf(int itemId) {
        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) drawerList().getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getGroup(i).getItemId() == itemId) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a drawer entry: a group, or with a child id the child of the open group. */
    private void tapDrawer(int groupItemId, int childItemId) {
        ExpandableListView list = drawerList();
        int group = groupOf(groupItemId);
        // Starts from the group's packed position. When a child id is given and one of the group's
        // children matches, the child's position replaces it; if none matches, the tap lands on
        // the group.
        long packed = ExpandableListView.getPackedPositionForGroup(group);
        if (childItemId != 0) {
            ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) list.getExpandableListAdapter();
            for (int c = 0; c < adapter.getChildrenCount(group); c++) {
                if (adapter.getChild(group, c).getItemId() == childItemId) {
                    packed = ExpandableListView.getPackedPositionForChild(group, c);
                }
            }
        }
        // Clicks by flat position with a null view and id 0. A child has a flat position only
        // while its group is expanded, which is why tests tap the group before its children.
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        AppHost.idle();
    }

    private View secondaryIcon(int itemId) {
        ExpandableListView list = drawerList();
        // Measures and lays out the list in a 1000 by 4000 box so it creates row views. getChildAt
        // counts from the first visible row, hence the subtraction.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupOf(itemId)))
                - list.getFirstVisiblePosition());
        return row.findViewById(R.id.sliding_menu_item_secondary_icon);
    }

    private SourcePlugin plugin(int id) {
        // Finds the source plugin with this id through the app's plugin manager, for its label,
        // tag and config.
        return AppInitializer.i(main).getSourcePluginManager().getSourcePlugin(id);
    }

    /** Lets the refresh the test started end before the next test. */
    @After
    public void tearDown() throws Exception {
        // Waits for the refresh a test started to finish, so it does not run into the next test.
        AppHost.idleUntilSynced();
    }

    @Test
    public void drawerSwitchesSection() throws Exception {
        signIn();
        assertTrue(main.getCurrentWidget() instanceof AndroidHomeView);
        // Tapping group 16 shows its widget, titles the screen with the plugin's label and expands
        // the group. Tapping 512 afterwards collapses it.
        tapDrawer(16, 0);
        assertTrue(main.getCurrentWidget() instanceof AndroidChronologicalSourceView);
        assertEquals(plugin(16).getLabel(), main.getTitle().toString());
        assertTrue(drawerList().isGroupExpanded(groupOf(16)));
        tapDrawer(512, 0);
        // Compared by simple name because the test only knows this widget's class by name.
        assertTrue(main.getCurrentWidget().getClass().getSimpleName().equals("MusicFullView"));
        assertFalse(drawerList().isGroupExpanded(groupOf(16)));
        tapDrawer(AndroidMainScreen.HOME_ID, 0);
        assertTrue(main.getCurrentWidget() instanceof AndroidHomeView);
    }

    @Test
    public void menuChildrenOpenSetsAndSourceSelection() throws Exception {
        signIn();
        tapDrawer(16, 0);
        // These child taps work because group 16 was expanded by the tap just before.
        tapDrawer(16, R.id.menuid_set_pictures);
        AndroidFullSourceView pictures = (AndroidFullSourceView) main.getCurrentWidget();
        assertNotNull(pictures.getLabelsFragment());
        assertTrue(pictures.getLabelsFragment().isAdded());
        tapDrawer(16, R.id.menuid_sourceselection_pictures);
        assertNotNull(pictures.getSourceSelectionFragment());
        assertTrue(pictures.getSourceSelectionFragment().isAdded());
    }

    @Test
    public void drawerShowsAlertBadgesWhenOpened() throws Exception {
        signIn();
        // A stored notification and a cleared this-device alert flag are set before the drawer
        // opens without animation. Only the notification entry then shows its secondary icon.
        NotificationStorage.getInstance().addNotification(System.currentTimeMillis(), true, "pictures");
        Configuration configuration = AppInitializer.i(main).getConfiguration();
        configuration.setThisDeviceSidemenuAlertCheckBoxStatus(false);
        ((DrawerLayout) main.findViewById(R.id.mainscreen_drawer)).openDrawer(GravityCompat.START, false);
        AppHost.idleUntil(() -> secondaryIcon(R.id.menuid_mainscreen_notification).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.INVISIBLE, secondaryIcon(R.id.menuid_mainscreen_this_device).getVisibility());
        assertEquals(View.INVISIBLE, secondaryIcon(16).getVisibility());
    }

    @Test
    public void menuFollowsPluginAndAccountChanges() throws Exception {
        signIn();
        // After 128's config is disabled and the change is sent on the bus, its group shows as
        // disabled and a tap no longer expands it. Re-enabling reverses both.
        plugin(128).getConfig().setEnabled(false);
        sendPluginChanged(plugin(128));
        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) drawerList().getExpandableListAdapter();
        assertFalse(adapter.getGroup(groupOf(128)).isEnabled());
        tapDrawer(128, 0);
        assertFalse(drawerList().isGroupExpanded(groupOf(128)));
        plugin(128).getConfig().setEnabled(true);
        sendPluginChanged(plugin(128));
        tapDrawer(128, 0);
        assertTrue(drawerList().isGroupExpanded(groupOf(128)));

        // A family saved on the server appears only after the family helper reloads and a
        // configuration change message reaches the drawer.
        server.call("demo", "family", "save", null, "{\"data\":{\"name\":\"Demos\"}}");
        FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
        BusService.sendMessage(new Configuration.ConfigurationChangeMessage());
        AppHost.idle();
        assertTrue(groupOf(AndroidMainScreen.FAMILY_ID) >= 0);
    }

    private void sendPluginChanged(SourcePlugin plugin) {
        Configuration.ConfigurationChangeMessage pluginChanged = new Configuration.ConfigurationChangeMessage();
        pluginChanged.setType(4);
        pluginChanged.setRefreshablePlugin(plugin);
        BusService.sendMessage(pluginChanged);
        AppHost.idle();
    }

    @Test
    public void accountPanelShowsUserAndOpensAccountSettings() throws Exception {
        signIn();
        TextView name = (TextView) main.findViewById(R.id.account_item_name);
        TextView storage = (TextView) main.findViewById(R.id.account_item_storage_description);
        // The storage text is filled in after sign-in, so the test waits for it before reading the
        // panel.
        AppHost.idleUntil(() -> storage.getText().length() > 0, 5000);
        assertTrue(name.getText().toString().contains("Dana"));
        main.findViewById(R.id.account_item_container).performClick();
        Activity settings = AppHost.startNext(5000);
        assertEquals(AndroidAccountSettingsScreen.class, settings.getClass());
    }

    @Test
    public void homeShowsOneStripPerSourceAfterSync() throws Exception {
        signIn();
        java.util.Map<String, String> p = new java.util.HashMap<String, String>();
        p.put("type", "picture");
        p.put("name", "beach.jpg");
        server.call("demo", "media", "upload", p, "jpeg");
        p.put("name", "hill.jpg");
        server.call("demo", "media", "upload", p, "jpeg");
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        // The strips are found by position: the container's first child holds one row whose
        // children are the pictures strip, then the videos strip.
        ViewGroup strips = (ViewGroup) ((ViewGroup) main.findViewById(R.id.common_fragmentcontainer)).getChildAt(0);
        AndroidSourceThumbnailsView pictures = (AndroidSourceThumbnailsView) ((ViewGroup) strips.getChildAt(0)).getChildAt(0);
        AndroidSourceThumbnailsView videos = (AndroidSourceThumbnailsView) ((ViewGroup) strips.getChildAt(0)).getChildAt(1);
        TextView counter = (TextView) pictures.findViewById(R.id.bucketseparator_lblcounter);
        // The counter reads "2" once the refresh has synced both uploads.
        AppHost.idleUntil(() -> "2".equals(counter.getText().toString()), 10000);
        RecyclerView recycler = (RecyclerView) pictures.findViewById(R.id.thumbnailscontainer_recyclerview);
        assertEquals(View.VISIBLE, recycler.getVisibility());
        assertEquals(2, recycler.getAdapter().getItemCount());
        // Videos has no items, so its thumbnail list is gone and a placeholder shows instead.
        assertEquals(View.GONE, videos.findViewById(R.id.thumbnailscontainer_recyclerview).getVisibility());
        assertNotNull(videos.findViewById(R.id.sourceviewplaceholder_lblPlaceholder));
        pictures.findViewById(R.id.bucketseparator_title_container).performClick();
        // Tapping the strip's header starts a new main screen, which shows the chronological view.
        AndroidMainScreen shown = (AndroidMainScreen) AppHost.startNext(5000);
        assertTrue(shown.getCurrentWidget() instanceof AndroidChronologicalSourceView);
    }

    @Test
    public void connectivityBarShowsNoConnection() throws Exception {
        signIn();
        // The bar is detected as one more child of the content frame, compared with the count
        // before the broadcast.
        FrameLayout content = (FrameLayout) main.findViewById(android.R.id.content);
        int children = content.getChildCount();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals(children + 1, content.getChildCount());
        // coming back from another screen keeps one bar
        tapDrawer(R.id.menuid_mainscreen_settings, 0);
        // The settings screen is opened and closed so the main screen comes back to the front, and
        // the count still shows a single bar.
        Activity settings = AppHost.startNext(5000);
        settings.finish();
        AppHost.backTo(main);
        assertEquals(children + 1, content.getChildCount());
        // A connected wifi network plus a new broadcast removes the bar, bringing the child count
        // back down.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void roamingBarOpensTheRoamingSetting() throws Exception {
        signIn();
        FrameLayout content = (FrameLayout) main.findViewById(android.R.id.content);
        int children = content.getChildCount();
        android.net.NetworkInfo roaming = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                android.net.NetworkInfo.State.CONNECTED);
        // setRoaming is called through ReflectionHelpers because it is not part of the public SDK.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(roaming, "setRoaming",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(roaming);
        // Three things are set before idling: a roaming mobile network, data roaming on in system
        // settings, and roaming saver status 2. Together they make one bar appear.
        android.provider.Settings.Global.putInt(main.getContentResolver(), android.provider.Settings.Global.DATA_ROAMING, 1);
        Configuration configuration = AppInitializer.i(main).getConfiguration();
        configuration.setRoamingSaverStatus(2);
        configuration.save();
        AppHost.idle();
        assertEquals(children + 1, content.getChildCount());
        // The bar is the child added at the old count's index. Clicking it opens settings with
        // layout_id pointing at the roaming section.
        content.getChildAt(children).performClick();
        Activity settings = AppHost.startNext(5000);
        assertEquals(R.id.settingsadvanced_layroaming, settings.getIntent().getIntExtra("layout_id", 0));
    }

    @Test
    public void fixedEntriesOpenHelpConnectionsAndNotifications() throws Exception {
        signIn();
        tapDrawer(R.id.menuid_mainscreen_help, 0);
        Activity help = AppHost.startNext(5000);
        assertEquals(AndroidWebViewScreen.class, help.getClass());
        // The help page's URL reaches the web screen through the PARAM_URL extra.
        assertEquals(AppInitializer.i(main).getCustomization().getHelpFromUrl(), help.getIntent().getStringExtra("PARAM_URL"));
        tapDrawer(R.id.menuid_mainscreen_my_connections, 0);
        Activity connections = AppHost.startNext(5000);
        assertEquals(AndroidServiceSettingsScreen.class, connections.getClass());
        // A notification is stored before the tap, and the notifications entry then opens
        // AndroidNotificationScreen.
        NotificationStorage.getInstance().addNotification(System.currentTimeMillis(), true, "files");
        tapDrawer(R.id.menuid_mainscreen_notification, 0);
        Activity notifications = AppHost.startNext(5000);
        assertEquals(AndroidNotificationScreen.class, notifications.getClass());
    }

    /** With the drawer's upgrade entry on, it opens the storage tab's single sign-on link to the upgrade page. */
    @Test
    @Config(application = SwitchableApp.class)
    public void drawerUpgradeEntryOpensTheUpgradeLink() throws Exception {
        // Both flags are set before signIn builds the main screen and its drawer.
        SwitchableApp.setBoolean(R.bool.external_upgrade_with_sso_integration_menu_button, true);
        SwitchableApp.setBoolean(R.bool.external_upgrade_with_sso_integration, true);
        signIn();
        tapDrawer(R.id.menuid_mainscreen_upgradeLink, 0);
        Activity web = AppHost.startNext(10000);
        assertEquals(AndroidWebViewScreen.class, web.getClass());
        // Fetches the web screen's URL from the test server. The page's second element must equal
        // the customization's upgrade link.
        String[] page = AppHost.webPage(web.getIntent().getStringExtra("PARAM_URL"), null);
        assertEquals(AppInitializer.i(main).getCustomization().getExternalUpgradeLinkUrl(), page[1]);
    }

    @Test
    public void drawerOpensTheContactsPage() throws Exception {
        // Registers the phone contacts provider from ContactsJobsTest, so the view for plugin 1
        // has contacts to read. The count text then uses the localized in-sync message with 0.
        org.robolectric.Robolectric.setupContentProvider(com.gallavio.android.source.pim.contact.ContactsJobsTest.PhoneContacts.class,
                android.provider.ContactsContract.AUTHORITY);
        signIn();
        tapDrawer(1, 0);
        assertTrue(main.getCurrentWidget() instanceof com.gallavio.android.source.pim.PimView);
        assertEquals(plugin(1).getLabel(), main.getTitle().toString());
        assertTrue(main.findViewById(R.id.sourcebasicsettings_btnOnOff).isShown());
        String count = ((TextView) main.findViewById(R.id.sourcebasicsettings_lblDescExtended)).getText().toString();
        assertEquals(AppInitializer.i(main).getLocalization().getLanguageWithNumber("source_is_in_sync", plugin(1).getTag(), 0), count);
    }

    @Test
    public void drawerOpensTheSettings() throws Exception {
        signIn();
        tapDrawer(R.id.menuid_mainscreen_settings, 0);
        Activity settings = AppHost.startNext(5000);
        assertEquals(AndroidDisplayManager.getScreenClass(5), settings.getClass());
    }

    @Test
    public void refreshLeavesTheShownSectionsTitle() throws Exception {
        signIn();
        // After passing through 256 and 512 and back to home, a refresh must leave the home title,
        // and idleUntilSynced waits for the refresh to end.
        tapDrawer(256, 0);
        tapDrawer(512, 0);
        tapDrawer(AndroidMainScreen.HOME_ID, 0);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntilSynced();
        assertEquals(AppInitializer.i(main).getLocalization().getLanguage("sidemenu_allsources_title"),
                main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void switchingSectionsLeavesNoListOfAnother() throws Exception {
        signIn();
        tapDrawer(16, 0);
        tapDrawer(16, R.id.menuid_set_pictures);
        tapDrawer(128, 0);
        tapDrawer(128, R.id.menuid_sourceselection_videos);
        tapDrawer(AndroidMainScreen.HOME_ID, 0);
        // Every fragment except the current widget must be hidden on home. The message names the
        // fragment that was left showing.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertTrue(f + " over Home", f == main.getCurrentWidget() || !f.isVisible());
        }
    }

    /** The fragments on screen above the section's widget. */
    private java.util.List<android.support.v4.app.Fragment> listsShown() {
        // Collects the visible fragments other than the current widget: the album or source lists
        // shown over it.
        java.util.List<android.support.v4.app.Fragment> shown = new java.util.ArrayList<android.support.v4.app.Fragment>();
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f != main.getCurrentWidget() && f.isVisible()) {
                shown.add(f);
            }
        }
        return shown;
    }

    @Test
    public void drawerEntriesOfTheShownSectionShowWhatTheyName() throws Exception {
        signIn();
        tapDrawer(16, 0);
        tapDrawer(16, R.id.menuid_set_pictures);
        tapDrawer(16, R.id.menuid_sourceselection_pictures);
        // After switching between the two lists, only the album list shows. Tapping the group
        // again closes the lists and leaves the widget itself visible.
        tapDrawer(16, R.id.menuid_set_pictures);
        AndroidFullSourceView pictures = (AndroidFullSourceView) main.getCurrentWidget();
        assertEquals(java.util.Arrays.asList(pictures.getLabelsFragment()), listsShown());
        tapDrawer(16, 0);
        assertTrue(listsShown().isEmpty());
        assertTrue(pictures.isVisible());
    }
}
