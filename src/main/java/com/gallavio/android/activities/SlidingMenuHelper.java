/*
 * Builds the side navigation menu shown in an expandable list and sends its clicks to the hosting
 * activity. createMenu puts together a standalone menu with these parts: a home entry, one
 * checkable group per navigation source plugin (media sources get two child entries), an optional
 * family entry, and inflated static entries whose visibility depends on customization and server
 * capabilities. Group and child clicks mark the item as checked in the adapter, finish any tracked
 * action mode and pass the item to the activity's onOptionsItemSelected. Bus messages keep the
 * tracked action mode current and, when a plugin or the account changes, rebuild the menu on the
 * UI thread. Expanding one group collapses the others, and the open position is kept in
 * lastExpandedGroupPosition.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ExpandableListView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExpandableMenuAdapter;
import com.gallavio.android.controller.BusNotifiedActionModeCallback;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.telus.cloudapp.R;

import java.util.Enumeration;

/**
 * Serves as the list's child-click, group-click and group-expand listener and as a bus handler, so
 * one instance covers both user input and configuration events for the menu.
 */
public class SlidingMenuHelper
        implements
            ExpandableListView.OnChildClickListener,
            ExpandableListView.OnGroupClickListener,
            ExpandableListView.OnGroupExpandListener,
            BusMessageHandler {

    private static final String TAG_LOG = SlidingMenuHelper.class.getName();

    /**
     * -1 means no group is open; onGroupExpand sets it and collapseAllGroups resets it.
     */
    private int lastExpandedGroupPosition = -1;

    private AppCompatActivity mainActivity;
    private ExpandableListView listView;
    private SourcePluginManager sourcePluginManager;
    private Controller controller;
    private Localization localization;
    /**
     * Action mode last reported as created on the bus, or null when none is open; onItemClick
     * finishes it before forwarding a click.
     */
    private ActionMode mode;

    public SlidingMenuHelper(AppCompatActivity mainActivity, ExpandableListView listView, SourcePluginManager sourcePluginManager) {

        this.mainActivity = mainActivity;
        this.listView = listView;
        this.sourcePluginManager = sourcePluginManager;
        // Controller and localization are fetched once here; the upgrade-link title in createMenu
        // uses this localization, while other titles read it again through AppInitializer.
        this.controller = AppInitializer.i(mainActivity).getController();
        this.localization = controller.getLocalization();

        // These three registrations are what let receiveMessage track the action mode and rebuild
        // the menu; receiveMessage ignores any other message type.
        Bus.getInstance().registerMessageHandler(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
    }

    /**
     * Nothing is cached, so each call builds and returns a new menu from the current plugin and
     * configuration state.
     */
    public Menu getMenu() {
        return createMenu(mainActivity, sourcePluginManager);
    }

    /**
     * The adapter resolves the item from the id argument rather than from the positions, and the
     * checked id is set before forwarding, so the highlight moves whether or not the activity
     * handles the item.
     */
    public boolean onChildClick(ExpandableListView aListView, View arg1, final int groupPosition, final int childPosition, long id) {
        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) aListView.getExpandableListAdapter();
        MenuItem i = adapter.getItem(id);
        adapter.setCheckedMenuId(i.getItemId());
        return onItemClick(i);
    }

    /**
     * Searches only groups that have a submenu, that is source plugin groups, matching their
     * header item id against the plugin id; home and family entries are never matched.
     */
    private void setItemEnabled(final int id, final boolean enabled) {
        ExpandableListView list = getListView();
        if (list != null) {
            final ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) list.getExpandableListAdapter();
            MenuItem item = null;
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                if (adapter.getGroup(i).getSubMenu() != null) {
                    adapter.getGroup(i).getSubMenu();
                    if (adapter.getGroup(i).getSubMenu().getItem().getItemId() == id) {
                        item = adapter.getGroup(i).getSubMenu().getItem();
                        break;
                    }
                }
            }
            if (item != null) {
                final MenuItem fItem = item;
                // Applied on the UI thread and only when the enabled state really differs, so
                // repeated messages with the same state cause no list refresh.
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (fItem.isEnabled() != enabled) {
                            fItem.setEnabled(enabled);
                            // Disabling the source whose group was last expanded collapses every
                            // group so that source's children are not left on screen.
                            if (!enabled) {
                                if (adapter.getGroup(lastExpandedGroupPosition).getItemId() == id) {
                                    collapseAllGroups();
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Only groups backed by an enabled source plugin with a submenu are expanded; home, family and
     * disabled sources are still checked and forwarded without expanding.
     */
    public boolean onGroupClick(ExpandableListView listView, View arg1, int groupPosition, long id) {

        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) listView.getExpandableListAdapter();
        MenuItem group = adapter.getGroup(groupPosition);

        SourcePlugin s = null;
        // Lookup by item id works because addSourceMenuItem gives each source group the plugin id
        // as its item id.
        if (sourcePluginManager.getSourcePlugin(group.getItemId()) != null) {
            s = sourcePluginManager.getSourcePlugin(group.getItemId());
        }

        if ((s != null) && (s.getConfig().getEnabled())) {
            if (group.hasSubMenu()) {
                listView.expandGroup(groupPosition);
            }
        }

        adapter.setCheckedMenuId(adapter.getGroup(groupPosition).getItemId());
        if (id == 0) {
            id = adapter.getGroup(groupPosition).getItemId();
        }
        return onItemClick(adapter.getGroup(groupPosition));
    }

    public void onGroupExpand(int groupPosition) {
        ExpandableListView list = getListView();
        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) list.getExpandableListAdapter();
        // Collapsing every other position keeps at most one group open; for example expanding
        // group 2 of 5 collapses groups 0, 1, 3 and 4.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (groupPosition != i) {// We don't want to close the current
                // group
                list.collapseGroup(i);
            }
        }
        // Read back by getExpandedGroupPosition and by setItemEnabled when deciding whether to
        // collapse.
        lastExpandedGroupPosition = groupPosition;
    }

    /**
     * Posted to the UI thread so it can be called from the bus path; the reset to -1 happens only
     * when the list exists.
     */
    public void collapseAllGroups() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                ExpandableListView list = getListView();
                if (list != null) {
                    for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
                        list.collapseGroup(i);
                    }
                    lastExpandedGroupPosition = -1;
                }
            }
        });
    }

    public int getExpandedGroupPosition() {
        return lastExpandedGroupPosition;
    }

    private ExpandableListView getListView() {
        return listView;
    }

    /**
     * Processes click for main menu items
     * 
     * @return true if the item wase recognized and processed
     */
    private boolean onItemClick(final MenuItem item) {
        // A null item returns false without touching the action mode.
        if (item == null) {
            return false;
        }
        // If we click on something the action is over
        closeActionMode();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Sliding menu selected item " + item.getTitle() + " id is " + item.getItemId());
        }
        // The result is whatever the activity returns, so the activity's options handling decides
        // which ids count as processed.
        return mainActivity.onOptionsItemSelected(item);
    }

    /**
     * Errors from finish are logged and swallowed; mode is not cleared here but by the destroyed
     * message that finishing produces.
     */
    private void closeActionMode() {
        if (mode != null) {
            try {
                mode.finish();
            } catch (Exception e) {
                Log.error(TAG_LOG, "unable to close actionmode " + mode
                        + ", can be caused by some concurrency or delay in the  bus message delivery. It can be ok if it does not happens too often", e);
            }
        }
    }

    /**
     * Home, sources and family are all added with order 0, so among themselves they keep the order
     * in which they are added here.
     */
    private Menu createMenu(Context c, SourcePluginManager sourcePluginManager) {

        Menu menu = newMenuInstance(c);
        AppInitializer appInitializer = AppInitializer.i(c);

        // Home button
        String homeTitle = appInitializer.getLocalization().getLanguage("sidemenu_allsources_title");
        // Home uses HOME_ID as both group and item id and is checkable so the adapter can
        // highlight it.
        MenuItem i = menu.add(/* GroupId */AndroidMainScreen.HOME_ID, AndroidMainScreen.HOME_ID, 0, homeTitle);
        i.setIcon(R.drawable.slidingmenu_imghome);
        i.setCheckable(true);

        // Sources
        Enumeration<SourcePlugin> sse = sourcePluginManager.getNavigationBarSyncSources();
        while (sse.hasMoreElements()) {
            addSourceMenuItem(sse.nextElement(), menu, c);
        }

        // Add Family item:
        FamilyPlugin familyPlugin = sourcePluginManager.getFamilyPlugin();
        // The family entry exists only while the plugin reports enabled; an account change (type 0
        // message) rebuilds the menu so it can appear later.
        if (familyPlugin.isEnabled()) {
            // Family uses its id as both group and item id. getSecondaryIcon relies on that id.
            MenuItem familyItem = menu.add(/* GroupId */AndroidMainScreen.FAMILY_ID, AndroidMainScreen.FAMILY_ID, 0,
                    familyPlugin.getSideMenuLabel());
            familyItem.setCheckable(true);
            familyItem.setIcon(R.drawable.slidingmenu_imgfamily);
            familyItem.setEnabled(true);
        }

        // Static entries are inflated after the dynamic ones, and the findItem calls below depend
        // on them being present.
        mainActivity.getMenuInflater().inflate(R.menu.menu_sidemenu, menu);

        // If there is a Help link then show the help button
        if (StringUtil.isNotNullNorEmpty(appInitializer.getCustomization().getHelpFromUrl())) {
            MenuItem helpOption = menu.findItem(R.id.menuid_mainscreen_help);
            if (helpOption != null) {
                helpOption.setVisible(true);
            }
        }

        MenuItem myConnectionsOption = menu.findItem(R.id.menuid_mainscreen_my_connections);

        // My connections is shown only when the server capabilities report the XCLOUD feature; an
        // unknown server API version hides it.
        try {
            ServerCaps capsManager = ServerCaps.from(controller.getConfiguration());
            if (capsManager.isSupported(ServerCaps.Feature.XCLOUD)) {
                if (myConnectionsOption != null) {
                    myConnectionsOption.setVisible(true);
                }
            } else {
                myConnectionsOption.setVisible(false);
            }
        } catch (UnknownSapiVersionException e) {
            e.printStackTrace();
            myConnectionsOption.setVisible(false);
        }

        // Show the external upgrade link with the SSO str only if it is enabled in the customization
        MenuItem upgradeLink = menu.findItem(R.id.menuid_mainscreen_upgradeLink);
        // The placeholder is replaced with the localized app name, so a title "Upgrade
        // ${APP_NAME}" with app name "Cloud" becomes "Upgrade Cloud".
        if (controller.getCustomization().externalUpgradeLinkWithSSOIntegrationMenuButton()) {
            String title = localization.getLanguage("accountsettings_btnUpgradeLink");
            title = title.replace("${APP_NAME}", localization.getLanguage("app_name"));
            upgradeLink.setTitle(title);
            upgradeLink.setVisible(true);
        } else {
            upgradeLink.setVisible(false);
        }
        return menu;

    }

    private void logMenu(Menu menu) {
        StringBuffer b = new StringBuffer("Menu Structure");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            b.append("\n").append(item.getTitle());
            if (item.hasSubMenu()) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    MenuItem submenu = item.getSubMenu().getItem(j);
                    b.append("\n\t").append(submenu.getTitle());
                }
            }
        }
        Log.info(TAG_LOG, b.toString());
    }

    /**
     * Group id and item id are both the plugin id, which is how onGroupClick and setItemEnabled
     * map a menu group back to its plugin.
     */
    private void addSourceMenuItem(SourcePlugin sourcePlugin, Menu menu, Context c) {
        SubMenu sourceMenu = menu.addSubMenu(/* GroupId */sourcePlugin.getId(), sourcePlugin.getId(), 0, sourcePlugin.getLabel());
        // Make it checkable
        sourceMenu.getItem().setCheckable(true);

        // Add the icon to the menu item
        int iconRes = getIconResForSource(sourcePlugin);
        sourceMenu.setIcon(iconRes);
        sourceMenu.getItem().setEnabled(true);

        // Non-media sources keep a submenu with no children, so only media groups show entries
        // when expanded.
        if (sourcePlugin.isMedia()) {
            addSubItems(sourcePlugin, c, sourceMenu);
        }

        // A disabled config leaves the group in the menu but disabled, overriding the
        // setEnabled(true) above.
        if (!sourcePlugin.getConfig().getEnabled()) {
            sourceMenu.getItem().setEnabled(false);
        }
    }

    /**
     * Child ids come from per-source resource ids, which getSourcePluginIdFromMenuItemId maps back
     * to the plugin id; both children share the plugin id as group id.
     */
    private void addSubItems(SourcePlugin sourcePlugin, Context c, SubMenu sourceMenu) {
        // add sets
        // Add icon for the sets
        MenuItem label = sourceMenu.add(/* GroupId */sourcePlugin.getId(), getSetMenuId(sourcePlugin), 0, getSetString(sourcePlugin, c));
        label.setIcon(getIconResForSourceSet(sourcePlugin));
        label.setCheckable(true);

        // add source selection
        MenuItem sourceSelection = sourceMenu.add(/* GroupId */sourcePlugin.getId(), getSourceSelectionMenuId(sourcePlugin), 0,
                getSourceSelectionString(c));
        sourceSelection.setIcon(getIconResForSourceSelection());
        sourceSelection.setCheckable(true);
    }

    // Source plugin ids: 1 contacts, 2 calendar, 16 pictures, 128 videos, 256 files, 512 music
    public static int getSourcePluginIdFromMenuItemId(int itemId) {
        int i = 0;
        switch (itemId) {
            case R.id.menuid_set_pictures:
                i = 16;
                break;
            case R.id.menuid_set_videos:
                i = 128;
                break;
            case R.id.menuid_set_files:
                i = 256;
                break;
            case R.id.menuid_set_music:
                i = 512;
                break;
            case R.id.menuid_sourceselection_pictures:
                i = 16;
                break;
            case R.id.menuid_sourceselection_videos:
                i = 128;
                break;
            case R.id.menuid_sourceselection_files:
                i = 256;
                break;
            case R.id.menuid_sourceselection_music:
                i = 512;
                break;

            case R.id.menuid_selective_upload_pictures:
                i = 16;
                break;
            case R.id.menuid_selective_upload_videos:
                i = 128;
                break;
            case R.id.menuid_selective_upload_files:
                i = 256;
                break;
            case R.id.menuid_selective_upload_music:
                i = 512;
                break;

            default:
                break;
        }
        return i;
    }

    /**
     * True only for the four per-source selection ids, not for the generic menuid_sourceselection
     * fallback.
     */
    public static boolean isSourceSelectionMenuItemId(int itemId) {
        return (itemId == R.id.menuid_sourceselection_music || itemId == R.id.menuid_sourceselection_files
                || itemId == R.id.menuid_sourceselection_pictures || itemId == R.id.menuid_sourceselection_videos);

    }

    private static boolean isMediaMenuItemId(long itemId) {
        return (itemId == 512L || itemId == 256L
                || itemId == 16L || itemId == 128L);
    }

    private static boolean isAlbumMenuItemId(long itemId) {
        return (itemId == 2131623959L || itemId == 2131623960L || itemId == 2131623961L
                || itemId == 2131623962L);
    }

    private static boolean isPIMMenuItemId(long itemId) {
        return (itemId == 1L || itemId == 2L);
    }

    /**
     * Plugin ids other than the four media ids fall back to the generic menuid_set, which
     * getSourcePluginIdFromMenuItemId maps to 0.
     */
    private static int getSetMenuId(SourcePlugin sourcePlugin) {
        int id = R.id.menuid_set;
        switch (sourcePlugin.getId()) {
            case 16:
                id = R.id.menuid_set_pictures;
                break;
            case 128:
                id = R.id.menuid_set_videos;
                break;
            case 256:
                id = R.id.menuid_set_files;
                break;
            case 512:
                id = R.id.menuid_set_music;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Same mapping scheme as getSetMenuId; non-media plugin ids get the generic
     * menuid_sourceselection.
     */
    private static int getSourceSelectionMenuId(SourcePlugin sourcePlugin) {
        int id = R.id.menuid_sourceselection;
        switch (sourcePlugin.getId()) {
            case 16:
                id = R.id.menuid_sourceselection_pictures;
                break;
            case 128:
                id = R.id.menuid_sourceselection_videos;
                break;
            case 256:
                id = R.id.menuid_sourceselection_files;
                break;
            case 512:
                id = R.id.menuid_sourceselection_music;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Covers the four media ids plus contacts (1) and calendar (2); any other id gets the warning
     * drawable.
     */
    private static int getIconResForSource(SourcePlugin sourcePlugin) {
        int iconRes;
        switch (sourcePlugin.getId()) {
            case 16:
                iconRes = R.drawable.slidingmenu_imgpicture;
                break;
            case 128:
                iconRes = R.drawable.slidingmenu_imgvideo;
                break;
            case 256:
                iconRes = R.drawable.slidingmenu_imgfile;
                break;
            case 512:
                iconRes = R.drawable.slidingmenu_imgmusic;
                break;
            case 1:
                iconRes = R.drawable.slidingmenu_imgcontact;
                break;
            case 2:
                iconRes = R.drawable.slidingmenu_imgcalendar;
                break;
            default:
                // If we are here something is wrong
                iconRes = R.drawable.common_imgwarning;
                break;
        }
        return iconRes;
    }

    /**
     * Only the four media ids have set icons; any other id gets the collections_labels drawable.
     */
    private static int getIconResForSourceSet(SourcePlugin sourcePlugin) {
        int icon = 0;
        switch (sourcePlugin.getId()) {
            case 256:
                icon = R.drawable.slidingmenu_imgset;
                break;
            case 16:
                icon = R.drawable.slidingmenu_imgalbum;
                break;
            case 512:
                icon = R.drawable.slidingmenu_imgplaylist;
                break;
            case 128:
                icon = R.drawable.slidingmenu_imgalbumvideo;
                break;
            default:
                // If we are here something is wrong
                icon = R.drawable.collections_labels;
                break;
        }
        return icon;
    }

    private static int getIconResForSourceSelection() {
        return R.drawable.slidingmenu_imgsourceselection;
    }

    /**
     * Removes the count placeholder from the localized label, so "Albums (${N})" becomes "Albums".
     */
    private static String getSetString(SourcePlugin sourcePlugin, Context c) {
        return StringUtil.replaceAll(AppInitializer.i(c).getLocalization()
                .getLanguageWithSource("actionbar_action_labels", sourcePlugin.getTag()), " (${N})", "");
    }

    private static String getSourceSelectionString(Context c) {
        return AppInitializer // //
                .i(c) // //
                .getLocalization() // //
                .getLanguage("actionbar_action_sourceselection");
    }

    /**
     * MenuBuilder gives a menu that is not attached to any action bar, to be handed to the list
     * adapter.
     */
    private Menu newMenuInstance(Context context) {
        return new MenuBuilder(context);
    }

    /**
     * Rebuilds the whole menu and swaps it into the adapter on the UI thread;
     * lastExpandedGroupPosition is not reset here.
     */
    protected void recreatingMenu() {

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                Menu menu = createMenu(mainActivity, sourcePluginManager);
                ((ExpandableMenuAdapter) getListView().getExpandableListAdapter()).setMenu(menu);
            }
        });

    }

    public void receiveMessage(BusMessage message) {
        if (message instanceof BusNotifiedActionModeCallback.ActionModeCreatedBusMessage) {
            mode = ((BusNotifiedActionModeCallback.ActionModeCreatedBusMessage) message).getActionMode();
        } else if (message instanceof BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage) {
            // Compared by identity so that a destroyed message for an older mode does not clear a
            // newer one.
            if (((BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage) message).getActionMode() == mode) {
                mode = null;
            }
        } else if (message instanceof Configuration.ConfigurationChangeMessage) {
            // Check which kind of change happened
            Configuration.ConfigurationChangeMessage ccm = (Configuration.ConfigurationChangeMessage) message;
            // Type 4 first updates the existing item's enabled state and then rebuilds; type 0
            // only rebuilds; any other type is ignored.
            if (ccm.getType() == 4) {
                // A plugin was modified: update its enabled state in the menu
                setItemEnabled(ccm.getPlugin().getId(), ccm.getPlugin().getConfig().getEnabled());
                recreatingMenu();
            } else if (ccm.getType() == 0) {
                // If the account is changed, probably family have been enabled
                Log.info(TAG_LOG, "Something changed in the account, should be family change, recreating the menu");
                recreatingMenu();
            }

        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * FAMILY_ID can be a case label because it is a compile-time constant, and it matches the item
     * id given to the family entry in createMenu.
     */
    public static int getSecondaryIcon(int itemId) {
        int r;
        switch (itemId) {
            // Family and My Connections share the notify icon. All other ids get the warning icon.
            case AndroidMainScreen.FAMILY_ID:
            case R.id.menuid_mainscreen_my_connections:
                r = R.drawable.common_ic_notify;
                break;
            default:
                r = R.drawable.common_ic_warning;
                break;
        }
        return r;
    }
}
