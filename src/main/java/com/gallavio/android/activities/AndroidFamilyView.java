/*
 * Shows the family hub as a thumbnail grid fed by a cursor adapter, and lets the user post items
 * from sources to it. The options menu and the empty-view placeholder both list the sources that
 * are enabled, working and support family posting. Choosing one checks the network and starts the
 * item picker for a result; onActivityResult then posts the picked ids through
 * FamilyHubActionHandler and reports a monitor event. Family-change and invite bus messages
 * refresh the view on the UI thread. The invite handler is registered in onResume and removed in
 * onPause, the model-change handler is registered when the placeholder is inflated, and onDestroy
 * unregisters both.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.FamilyAdapter;
import com.gallavio.android.activities.adapter.SectionedAdapter;
import com.gallavio.android.activities.adapter.TimelineSection;
import com.gallavio.android.controller.AndroidFamilyJoinerController;
import com.gallavio.android.controller.AndroidFamilyViewController;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogController;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.FamilyJoinerController;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.family.FamilyView;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.telus.cloudapp.R;

import java.util.Enumeration;
import java.util.Vector;

public class AndroidFamilyView extends AndroidThumbnailsGridView
        implements FamilyView, BusMessageHandler {

    private static final String TAG_LOG = AndroidFamilyView.class.getSimpleName();

    /**
     * Set by createAdapter and cleared in onDestroy; updateMetadata checks for null, so a cursor
     * that arrives after destroy is dropped.
     */
    protected CursorAdapter adapter;

    /**
     * Request code that onActivityResult matches to recognise results from the item picker.
     */
    private static final int REQUEST_CODE_PICK_FROM_SOURCE = 2;

    /**
     * Assigned only in the placeholder branch of inflateEmptyView; while it is null the show and
     * hide helpers do nothing.
     */
    private FrameLayout familyCreateContainer;
    /**
     * Created lazily on the first updateFragmentsView call and reused after that.
     */
    private FamilyJoinerController familyJoinerController = null;

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Tags the report with the refreshable plugin's tag when one exists, creates the monitor on
     * first use, then reports a resume under the SourceScreen override name.
     */
    @Override
    public void reportSessionToMonitor() {
        // Check if the monitor is initialized, and if not, it tries to initialize it.
        Controller controller = Controller.getInstance();

        Bundle extras = new Bundle();
        if (getRefreshablePlugin() != null) {
            extras.putString(MonitorReporter.Extra.ITEM.toString(),
                    getRefreshablePlugin().getTag());
        }

        if (monitor == null) {
            monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
        }

        MonitorReporter.reportActivityResume(getContainerActivity(),
                MonitorReporter.ActivityOverride.SourceScreen.toString(), extras);
    }

    @Override
    public boolean showTimeframeBucket() {
        // Returning true turns on timeframe bucketing for this grid.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Calling super first means the inherited items exist before the upload, search and
        // connection items are removed; each removal is guarded because the menu may not contain
        // that item.
        super.onPrepareOptionsMenu(menu);

        // 1) Remove all unrelated options
        if (menu.findItem(R.id.menuid_mainscreen_upload) != null) {
            menu.removeItem(R.id.menuid_mainscreen_upload);
        }

        if (menu.findItem(R.id.menuid_search) != null) {
            menu.removeItem(R.id.menuid_search);
        }

        if (menu.findItem(R.id.menuid_viewconnection) != null) {
            menu.removeItem(R.id.menuid_viewconnection);
        }

        // 2) Family specific menu options
        if (familyExists()) {
            // Enable/disable "Pin to family" menu
            setupMenuWithFamily(menu);
        } else {
            // With no family, pin, members and multiselect are hidden; setupMenuWithFamily shows
            // them and rebuilds the pin submenu.
            setupMenuNoFamily(menu);
        }

        //Remove cast icon
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        // The cast item is hidden rather than removed, so it stays in the menu but is not shown
        // here.
        if (mediaRouteMenuItem != null) {
            mediaRouteMenuItem.setVisible(false);
        }

    }

    /**
     * Hides the three family actions; any of them missing from the menu is skipped.
     */
    private void setupMenuNoFamily(Menu menu){
        MenuItem showFamilyMembers = menu.findItem(R.id.menuid_show_family_members);
        MenuItem enterMultiSelect = menu.findItem(R.id.menuid_enter_multiselect);
        MenuItem pinToFamilyMenu = menu.findItem(R.id.menuid_pin_to_family);
        if (pinToFamilyMenu != null) {
            pinToFamilyMenu.setVisible(false);
        }
        // Enable/disable "Show family members" menu
        if (showFamilyMembers != null) {
            showFamilyMembers.setVisible(false);
        }
        if (enterMultiSelect != null) {
            enterMultiSelect.setVisible(false);
        }
    }

    /**
     * Runs on every menu prepare, so the pin submenu always reflects the sources enabled at that
     * moment.
     */
    private void setupMenuWithFamily(Menu menu){
        MenuItem showFamilyMembers = menu.findItem(R.id.menuid_show_family_members);
        MenuItem enterMultiSelect = menu.findItem(R.id.menuid_enter_multiselect);
        MenuItem pinToFamilyMenu = menu.findItem(R.id.menuid_pin_to_family);
        if (pinToFamilyMenu != null) {
            // Generate the list of enabled sources for the submenu
            setupPinToFamilyMenu(pinToFamilyMenu);

            pinToFamilyMenu.setVisible(true);
        }

        // Enable/disable "Show family members" menu
        if (showFamilyMembers != null) {
            showFamilyMembers.setVisible(true);
        }

        if (enterMultiSelect != null) {
            enterMultiSelect.setVisible(true);
        }
    }

    /**
     * Checks which sources are enabled and clear and regenerates the item of
     * the Pin To Family sub-menu.
     */
    public void setupPinToFamilyMenu(MenuItem pinToFamilyMenu) {

        SubMenu menu = pinToFamilyMenu.getSubMenu();
        // Clear previous menu items
        menu.clear();

        // Get the list of enabled sources
        Controller controller = Controller.getInstance();

        // Each source becomes one entry whose group id is the plugin id and whose item id comes
        // from getSelectiveUploadMenuId. onOptionsItemSelected turns that item id back into a
        // source id. Every entry has order 0, so entries keep insertion order.
        for (Integer source : getPostToFamilyEnabledSources()) {
            SourcePlugin sp = controller.getSourcePluginManager().getSourcePlugin(source);
            menu.addSubMenu(sp.getId(), getSelectiveUploadMenuId(sp), 0, sp.getLabel());
        }
    }

    /**
     * Offers the same source list as the pin submenu, but as a selection dialog with index 0 as
     * the default choice.
     */
    private void onEmptyViewPinClicked() {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        Screen screen = (Screen) getContainerActivity();
        Vector<Integer> familySources = getPostToFamilyEnabledSources();
        DialogOption[] options = generateDialogOptions(displayManager, screen, familySources);
        String question = Controller.getInstance().getLocalization().
                getLanguage("family_post_pick_sources");
        displayManager.promptSelection(screen, question, options, 0);
    }

    private DialogOption[] generateDialogOptions(DisplayManager dm, Screen screen,
                                                 Vector<Integer> familySources) {
        // The array has one option per source; if no source qualifies, the dialog gets an empty
        // options array.
        DialogOption[] options = new DialogOption[familySources.size()];
        for (int i = 0; i < familySources.size(); i++) {
            final int sourceId = familySources.get(i);
            SourcePlugin sourcePlugin =
                    Controller.getInstance().
                            getSourcePluginManager().
                            getSourcePlugin(sourceId);
            // The position i becomes the option's index, matching the order of familySources.
            options[i] = generateRunnableOption(dm, screen, sourcePlugin.getLabel(), sourceId, i);
        }
        return options;
    }

    private DialogController.RunnableDialogOption generateRunnableOption(DisplayManager dm, Screen screen,
                                                        String label, final int sourceId, int index) {
        // The runnable captures sourceId, so a dialog choice goes through the same network check
        // as a menu choice.
        return new DialogController.RunnableDialogOption(dm, screen, label, index,
                new Runnable() {
                    public void run() {
                        checkConnectionAndLaunchPickItemActivity(sourceId);
                    }
                });
    }

    /**
     * Maps a plugin id to the menu item that onOptionsItemSelected maps back to the same number:
     * 16 to pictures, 128 to videos, 256 to files. Any other id falls back to the pictures item,
     * which onOptionsItemSelected then handles as source 16.
     */
    private static int getSelectiveUploadMenuId(SourcePlugin sourcePlugin) {
        int id = R.id.menuid_pick_source_pictures;
        switch (sourcePlugin.getId()) {
            case 16: {
                id = R.id.menuid_pick_source_pictures;
                break;
            }
            case 128: {
                id = R.id.menuid_pick_source_videos;
                break;
            }
            case 256: {
                id = R.id.menuid_pick_source_files;
                break;
            }
        }
        return id;
    }

    private Vector<Integer> getPostToFamilyEnabledSources() {
        Vector<Integer> options = new Vector<Integer>();

        // Keeps the enabled and working sources that support posting to the family hub, in
        // enumeration order, and returns their plugin ids.
        Enumeration<SourcePlugin> enumeration =
                globalController.getSourcePluginManager().getEnabledAndWorkingSources();
        while (enumeration.hasMoreElements()) {
            SourcePlugin sourcePlugin = enumeration.nextElement();
            if (sourcePlugin.getSupportsPostToFamilyHub()) {
                options.addElement(sourcePlugin.getId());
            }
        }

        return options;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The family menu is inflated after super's items, so onPrepareOptionsMenu can adjust both
        // sets together.
        inflater.inflate(R.menu.menu_family, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; unknown items are delegated to super and return its
        // result.
        boolean ret = true;

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, " Selected menu item " + item.getTitle());
        }

        switch (item.getItemId()) {
            // These three cases reverse the mapping in getSelectiveUploadMenuId, so each submenu
            // entry launches the picker for its own source id.
            case R.id.menuid_pick_source_files:
                checkConnectionAndLaunchPickItemActivity(256);
                break;
            case R.id.menuid_pick_source_pictures:
                checkConnectionAndLaunchPickItemActivity(16);
                break;
            case R.id.menuid_pick_source_videos:
                checkConnectionAndLaunchPickItemActivity(128);
                break;
            case R.id.menuid_show_family_members:
                // The refresh runs on a background thread that is not awaited, so the members
                // screen can open before the refresh finishes.
                updateFamilyStatus();
                showFamilyMembers();
                break;
            case R.id.menuid_pin_to_family:
                // The pin item only opens its submenu, so it is consumed here with no action of
                // its own.
                break;
            case R.id.menuid_enter_multiselect:
                thumbnailsGridViewController.setMultiSelectEnabled(true);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void updateFamilyStatus() {

        // Each call starts a new thread that updates family members and enabled status.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
            }
        });
        t.start();
    }

    private void checkConnectionAndLaunchPickItemActivity(int sourceId) {
        // When offline, a short toast is shown and the picker is not started.
        if (isNetworkConnected()) {
            launchPickItemActivity(sourceId);
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void launchPickItemActivity(int sourceId) {
        // The source id goes in as an extra; the picker's result returns to onActivityResult under
        // REQUEST_CODE_PICK_FROM_SOURCE.
        Intent activityIntent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
        activityIntent.putExtra(AndroidPickItemsFromSource.REQUEST_PICK_ITEMS_SOURCE_ID, sourceId);
        startActivityForResult(activityIntent, REQUEST_CODE_PICK_FROM_SOURCE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results carrying the picker's request code are handled; cancelled or foreign
        // results fall through after super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_FROM_SOURCE) {
                long[] itemIds = data.getExtras().getLongArray(
                        AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                // The source id is read back from the result intent and defaults to 16 when the
                // extra is absent.
                int sourceId = data.getIntExtra(AndroidPickItemsFromSource.
                        REQUEST_PICK_ITEMS_SOURCE_ID, 16);
                SourcePlugin sourcePlugin =
                        globalController.getSourcePluginManager().getSourcePlugin(sourceId);

                Vector<Long> itemIdsVector = convertLongArray(itemIds);
                // A new handler is built for each result; the items are posted using the source's
                // metadata table and this activity as the screen.
                FamilyHubActionHandler actionHandler = new FamilyHubActionHandler(globalController);

                actionHandler.postItemsToFamilyHub(itemIdsVector, sourcePlugin.getMetadataTable(),
                        sourcePlugin, (Screen) getContainerActivity());
                // The monitor event is reported right after the post call returns, tagged with the
                // source.
                reportPostToFamilyToMonitor(sourcePlugin);
            }
        }
    }

    private boolean isNetworkConnected() {
        // A new NetworkStatus is created for each check and asked whether the device is connected.
        NetworkStatus status = PlatformFactory.createNetworkStatus();
        return status.isConnected();
    }

    private void reportPostToFamilyToMonitor(SourcePlugin sourcePlugin) {
        MonitorReporter.reportEvent(getContainerActivity(),
                localization.getLanguage("monitor_tag_family_hub"),
                createBundleReportPostToFamily(sourcePlugin));
    }

    /**
     * Both keys and values are localized strings: the action key maps to the family-post tag and
     * the item key maps to the plugin's tag.
     */
    private Bundle createBundleReportPostToFamily(SourcePlugin sourcePlugin) {
        Bundle result = new Bundle();
        result.putString(localization.getLanguage("monitor_tag_action"),
                localization.getLanguage("monitor_tag_family_post"));
        result.putString(localization.getLanguage("monitor_tag_item"),
                sourcePlugin.getTag());
        return result;
    }

    private Vector<Long> convertLongArray(long[] inputArray) {
        // Capacity is preallocated to the array length, and each primitive long is boxed into the
        // Vector in order.
        Vector<Long> result = new Vector<Long>(inputArray.length);
        for (int i = 0; i < inputArray.length; i++) {
            result.add(inputArray[i]);
        }
        return result;
    }

    private void showIntroduce() {
        Controller.getInstance().getDisplayManager().showScreen(36);
    }

    private void showFamilyCreateFragment() {
        // When there is no family, the pin icon is set on the secondary text icon, which
        // inflateEmptyView left empty, and the call-to-action is shown.
        if (familyCreateContainer != null) {
            ImageView icon = (ImageView) familyCreateContainer.
                    findViewById(R.id.laycalltoaction_secondary_text_icon);
            icon.setImageResource(R.drawable.ic_pin);
            familyCreateContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideFamilyCreateFragment() {
        if (familyCreateContainer != null) {
            familyCreateContainer.setVisibility(View.GONE);
        }
    }

    private void showFamilyMembers() {
        Controller.getInstance().getDisplayManager().
                showScreen(34);
    }

    @Override
    public ListAdapter createAdapter() {
        // The controller is passed in both controller arguments, sections are built from the
        // last_modified column, and on API 14 and later the adapter is asynchronous.
        adapter = new FamilyAdapter(getActivity(), getController(), getController(),
                createMetadataSectionFactory("last_modified"),
                getUseAsyncFamilyAdapter());
        return adapter;
    }

    private FamilyAdapter.MetadataSectionFactory
    createMetadataSectionFactory(final String columnName) {
        return new FamilyAdapter.MetadataSectionFactory() {
            // Each item gets a TimelineSection from its last_modified value. That value is null
            // when the field is undefined, and a missing column throws from getColIndexOrThrow.
            public SectionedAdapter.Section createSectionForItem(Tuple item) {
                // Create a section based on the item date field
                Long itemDate = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow
                        (columnName));
                return new TimelineSection(localization, itemDate);
            }
        };
    }

    protected boolean getUseAsyncFamilyAdapter() {
        // True from API 14 onwards, which selects the asynchronous family adapter in
        // createAdapter.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    public AndroidFamilyViewController getController() {
        // The cast relies on createController, which builds an AndroidFamilyViewController.
        return (AndroidFamilyViewController) thumbnailsGridViewController;
    }

    @Override
    public void onDestroy() {
        // Nulling the adapter makes UI runnables that updateMetadata queued earlier skip the
        // cursor swap.
        super.onDestroy();
        // release resources
        adapter = null;
        Bus.getInstance().unregisterMessageHandler(FamilyModelChangeBusMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(FamilyInvitesMessage.class, this);
    }

    /**
     * Is there a family?
     */
    private boolean familyExists() {
        return FamilyHelper.getInstance().familyExists();
    }

    @Override
    public void runOnUIThread(Runnable runnable) {
        // When the fragment has no container activity, the runnable is dropped instead of run.
        Activity activity = getContainerActivity();
        if (activity != null) {
            getContainerActivity().runOnUiThread(runnable);
        }
    }

    public void updateMetadata(final Cursor data) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateMetadata");
        }

        // A null cursor is passed through to clear the adapter, and an open cursor replaces the
        // current one; a closed cursor is only logged. CursorAdapter.changeCursor closes the
        // previous cursor.
        if (data == null || !data.isClosed()) {
            runOnUIThread(new Runnable() {
                public void run() {
                    if (adapter != null) {
                        // Any failure during the swap or notify is logged and not rethrown, so the
                        // UI thread keeps running.
                        try {
                            adapter.changeCursor(data);
                            adapter.notifyDataSetChanged();
                        } catch (Throwable t) {
                            Log.error(TAG_LOG, "Error while updating " +
                                    "metadata", t);
                        }
                    }
                }
            });
        } else {
            Log.error(TAG_LOG, "Metadata cursor is closed, view will not be updated");
        }

    }

    @Override
    protected void inflateEmptyView(ViewGroup view) {
        // When a search filter is active the search empty view is used and the family placeholder
        // is skipped.
        if (getController().isFilteredBySearch()) {
            inflateSearchEmptyView(view);
        } else {
            View.inflate(getContainerActivity(), R.layout.vwfamilyviewplaceholder, view);

            ImageView mainImage = (ImageView) view.findViewById(R.id.laycalltoaction_primary_image);
            mainImage.setImageResource(R.drawable.ic_family_empty);
            // Tapping the main image opens the source selection dialog from onEmptyViewPinClicked.
            mainImage.setClickable(true);
            mainImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEmptyViewPinClicked();
                }
            });

            TextView headerText = (TextView) view.findViewById(R.id.laycalltoaction_header_text);
            headerText.setText(localization.getLanguage("family_wall_empty_header_text"));

            TextView text = (TextView) view.findViewById(R.id.laycalltoaction_secondary_text);
            text.setText(localization.getLanguage("family_wall_emptyview_text"));

            ImageView secondaryIcon = (ImageView) view.findViewById(R.id.laycalltoaction_secondary_text_icon);
            // The secondary icon starts empty; showFamilyCreateFragment sets the pin icon only
            // when no family exists.
            secondaryIcon.setImageDrawable(null);

            // Kept so that updateFragmentsView can later show or hide the create-family
            // call-to-action.
            familyCreateContainer = (FrameLayout) view.
                    findViewById(R.id.familyviewplaceholder_create_family_container);

            // Model-change messages are subscribed only once the placeholder exists; onDestroy
            // unregisters them.
            Bus.getInstance().registerMessageHandler(FamilyModelChangeBusMessage.class, this);

            view.setTag(NORMAL_EMPTY_VIEW_TAG);
        }
    }

    public void onPause() {
        super.onPause();
        // Invite messages are received only between onResume and onPause.
        Bus.getInstance().unregisterMessageHandler(FamilyInvitesMessage.class, this);
    }

    public void onResume() {
        super.onResume();
        // The handler is registered before updateFragmentsView so that invites sent while resumed
        // reach onInviteSuccess.
        Bus.getInstance().registerMessageHandler(FamilyInvitesMessage.class, this);
        updateFragmentsView();
    }

    /**
     * Toggles the create-family call-to-action, creates the joiner controller on the first call,
     * and handles any pending invite token on every call. It then invalidates the options menu so
     * onPrepareOptionsMenu runs again with the current family state.
     */
    protected void updateFragmentsView() {
        // Show or hide the create family call to action
        if (familyExists()) {
            hideFamilyCreateFragment();
        } else {
            showFamilyCreateFragment();
        }

        String pendingFamilyInviteToken = FamilyHelper.getInstance().getPendingFamilyInviteToken();
        //this is called only the first time
        if (familyJoinerController == null) {
            familyJoinerController = AndroidFamilyJoinerController.from(getView(), (Screen) getActivity());
        }

        //each time this runs, check if there is a pending invite to handle.
        if (StringUtil.isNotNullNorEmpty(pendingFamilyInviteToken)) {
            familyJoinerController.handleInvite(pendingFamilyInviteToken);
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    protected int getMainViewId() {
        return R.layout.frafamilyfullsource;
    }

    protected ThumbnailsGridViewController createController() {
        return new AndroidFamilyViewController(this, globalController);
    }

    @Override
    public boolean onBackPressed() {
        // The back press is handled entirely by the grid controller, and its result is returned.
        return thumbnailsGridViewController.backPressed();
    }

    @Override
    public FamilyPlugin getFamilyPlugin() {
        // The family plugin comes from the source plugin manager held by the AppInitializer for
        // the container activity.
        AppInitializer appInitializer = AppInitializer.i(getContainerActivity());
        SourcePluginManager sourcePluginManager = appInitializer.getSourcePluginManager();
        return sourcePluginManager.getFamilyPlugin();
    }

    @Override
    public boolean runOnSeparateThread() {
        // Returning false means the work is not run on a separate thread.
        return false;
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return getFamilyPlugin();
    }

    @Override
    public void setRefreshInProgress(final boolean value) {
        // Shows or hides the toolbar spinner on the UI thread, and does nothing when the activity
        // or the spinner view is absent.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AppCompatActivity a = getContainerActivity();
                if (a != null) {
                    View progress = a.findViewById(R.id.toolbar_progress_spinner);
                    if (progress != null) {
                        progress.setVisibility(value ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof FamilyModelChangeBusMessage) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "FamilyModelChange message received " +
                        "from AndroidFamilyView. Updating view.");
            }

            // Switch to the UI thread
            getContainerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFragmentsView();
                }
            });
        }
        else if (message instanceof FamilyInvitesMessage) {
            FamilyInvitesMessage m = (FamilyInvitesMessage) message;
            // Only a sent invite shows the success message; other codes are ignored.
            if (m.getCode() == FamilyInvitesMessage.SENT) {
                // Switch to the UI thread
                getContainerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onInviteSuccess();
                    }
                });
            }
        }
    }

    private void onInviteSuccess(){
        // Shows the localized confirmation on the current screen through the display manager.
        String success = Controller.getInstance().getLocalization().getLanguage("family_invites_sent_successful");
        Controller.getInstance().getDisplayManager().showMessage((Screen) getActivity(), success);
    }

}
