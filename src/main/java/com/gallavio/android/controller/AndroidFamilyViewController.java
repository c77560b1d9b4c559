/*
 * Controls the family wall grid on Android. It queries a Cursor of family items (_id and
 * media_type, filtered by the current search filter) and caches it until
 * reloadDataSetAndUpdateView invalidates it. The cursor is passed to the family view, and the
 * action bar title is refreshed with the item count. enterMultiSelectMode starts a support action
 * mode whose callback inflates the family multiselect menu, keeps the selection-count title
 * current and hands selected ids to FamilyHubActionHandler for import into the user's account.
 * This controller is also the thumbnail binder for every type and caches one thumbnail factory per
 * type, built from that type's source plugin. The bus listener is registered at construction and
 * resume and unregistered at destroy.
 */
package com.gallavio.android.controller;

import android.database.Cursor;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.activities.BasicFragmentActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.FamilyViewController;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.RefreshablePluginView;
import com.gallavio.client.ui.view.RefreshablePluginViewContainer;
import com.gallavio.client.ui.view.SourceDetailedThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewBinderProvider;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class AndroidFamilyViewController extends FamilyViewController implements ThumbnailViewBinderProvider, ThumbnailViewFactoryProvider {

    private Menu menu;
    private static final String TAG_LOG = AndroidFamilyViewController.class.getSimpleName();
    /**
     * Filled lazily by getThumbnailViewFactoryForType, one entry per type string, and never
     * cleared.
     */
    private final HashMap<String, ThumbnailViewFactory> thumbanilFactoriesForType = new HashMap<String, ThumbnailViewFactory>();

    /**
     * The family's metadata Cursor.
     */
    private Cursor familyMetadata;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode of the multiselect
     * callback.
     */
    private ActionMode mode = null;
    private FamilyHelper familyHelper = FamilyHelper.getInstance();

    private FamilyHubActionHandler familyHubActionHandler;
    private Screen screen;

    public AndroidFamilyViewController(ThumbnailsGridView view, Controller controller) {
        super(view, controller);
        this.familyHubActionHandler = new FamilyHubActionHandler(controller);
        // The container screen is kept for connection messages and import calls.
        this.screen = (Screen) view.getContainerUiScreen();
        setMarksLayerOverThumbnailsEnabled(false);
        registerBusListenerIfNeeded();
    }

    private AndroidFamilyView getFamilyView() {
        return (AndroidFamilyView) view;
    }

    @Override
    protected QueryResultProvider getQueryResultProvider() {
        return new FamilyQueryResultProvider();
    }

    @Override
    protected boolean updateActionBarActions() {
        if (isMultiSelectEnabled()) {
            // The import action is shown only while at least one item is selected. The menu is the
            // action-mode menu stored by onCreateActionMode, and the method always returns false.
            boolean anySelected = selectedItemsIds.size() > 0;
            // Update the "Import to My Account" action
            MenuItem importToMyAccountOption = menu.findItem(R.id.menuid_multiselect_importToMyAccount);
            if (importToMyAccountOption != null) {
                importToMyAccountOption.setVisible(anySelected);
            }
        }
        return false;
    }

    @Override
    public void updateActionBarTitle() {
        AppCompatActivity activity = (AppCompatActivity) getFamilyView().getActivity();

        // Without an activity there is no action bar to update, so the call only logs.
        if (activity == null) {
            Log.info(TAG_LOG, "No AppCompatActivity: updateActionBarTitle aborted");
            return;
        }

        // Only the view currently shown by its container updates the title, so a hidden view does
        // not overwrite it. The title is computed inside the UI-thread runnable, so it uses the
        // item count at the time it runs.
        if (isCurrentRefreshablePluginView()) {
            final ActionBar bar = activity.getSupportActionBar();
            view.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    String actionBarTitle = computeActionBarTitle();
                    if (actionBarTitle != null) {
                        bar.setTitle(actionBarTitle);
                    }
                }
            });
        }
    }

    protected boolean isCurrentRefreshablePluginView() {
        boolean isCurrent = false;
        Object container = view.getContainerUiScreen();
        // Compared by reference; any container that is not a RefreshablePluginViewContainer makes
        // this false.
        if (container instanceof RefreshablePluginViewContainer) {
            RefreshablePluginView currentView = ((RefreshablePluginViewContainer) container).getCurrentRefreshableView();
            if (currentView == view) {
                isCurrent = true;
            }
        }
        return isCurrent;
    }

    @Override
    public void selectedItemsChanged() {
        super.selectedItemsChanged();
        if (getActionMode() != null) {
            getActionMode().setTitle(computeTitle());
        }
    }

    private String computeActionBarTitle() {
        String result = null;
        // With no family the create title is used; otherwise ${N} is replaced by the cursor row
        // count, e.g. 12 rows give "12". The count is 0 while no cursor is loaded.
        if (!familyHelper.familyExists()) {
            result = localization.getLanguage("family_create_title");
        } else {
            result =  StringUtil.replaceAll(localization.getLanguage("family_wall_actionbar_title"), "${N}", String.valueOf(getFamilyItemCount()));
        }
        return result;
    }

    private String computeTitle() {
        int selectedItemsCount = getSelectedItemsIds().size();
        // For example, 3 selected ids replace ${N} with "3"; with none selected the select-items
        // prompt is returned.
        return selectedItemsCount > 0
                ? StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"), "${N}", String.valueOf(selectedItemsCount))
                : localization.getLanguage("actionbar_select_items");
    }

    private int getFamilyItemCount() {
        int count = 0;
        if (familyMetadata != null) {
            count = familyMetadata.getCount();
        }
        return count;
    }

    @Override
    protected void enterMultiSelectMode() {
        super.enterMultiSelectMode();

        // The action mode is started only when the container is a BasicFragmentActivity; otherwise
        // multiselect is enabled without the action-mode menu.
        if (view.getContainerUiScreen() instanceof BasicFragmentActivity) {
            BasicFragmentActivity activity = (BasicFragmentActivity) view.getContainerUiScreen();
            activity.startSupportActionMode(new MultiselectCallback());
        }
    }

    public Menu getMenu() {
        return menu;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setActionMode(ActionMode mode) {
        this.mode = mode;
    }

    public ActionMode getActionMode() {
        return this.mode;
    }

    private class MultiselectCallback extends BusNotifiedActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Storing the menu and mode first lets updateActionBarActions and selectedItemsChanged
            // reach them while the mode is active.
            setMenu(menu);
            setActionMode(mode);

            // Inflate the menu
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_multiselect_family, menu);

            mode.setTitle(computeTitle());

            super.onCreateActionMode(mode, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns true only when a search item was found and collapsed.
            boolean wasActionModeUpdated = false;

            // Collapse the Search menu item
            MenuItem search = menu.findItem(R.id.menuid_search);
            if (search != null) {
                MenuItemCompat.collapseActionView(search);
                wasActionModeUpdated = true;
            }

            return wasActionModeUpdated;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.menuid_multiselect_importToMyAccount:
                    // The import runs only with a connection. The selected ids are copied into a
                    // new Vector before being handed over. Finishing the mode afterwards triggers
                    // onDestroyActionMode, which leaves multiselect.
                    if (isConnectionAvailableOrDisplayMessage()) {
                        familyHubActionHandler.importItemsToMyAccount(new Vector<Long>(getSelectedItemsIds()), getFamilyMetadataTable(), screen);
                        if (getActionMode() != null) {
                            getActionMode().finish();
                        }
                    }
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the mode and multiselect before updateActionBarTitle restores the
            // family-count title instead of the selection title.
            setActionMode(null);
            setMultiSelectEnabled(false);
            updateActionBarTitle();
            super.onDestroyActionMode(mode);
        }
    }

    private boolean isConnectionAvailableOrDisplayMessage() {
        return displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"));
    }

    /**
     * The query runs only on first use after construction or after invalidateFamilyMetadata.
     */
    private Cursor getOrComputeFamilyMetadata() {
        if (familyMetadata == null) {
            familyMetadata = computeFamilyMetadata();
        }
        return familyMetadata;
    }

    private void invalidateFamilyMetadata() {
        familyMetadata = null;
    }

    private Cursor computeFamilyMetadata() {
        // The view's result is cast to CursorQueryResult, so any other result type throws
        // ClassCastException.
        return ((CursorQueryResult) familyPlugin.createFamilyOrderedView()
                .getItems(new String[] {"_id", "media_type"}, getSearchFilter())).getCursor();
    }

    @Override
    public void reloadDataSetAndUpdateView() {
        // Dropping the cached cursor makes updateView run a fresh query with the current search
        // filter.
        invalidateFamilyMetadata();

        updateView();
    }

    @Override
    protected void updateView() {
        if (getFamilyView() != null) {
            // Passes the cached or newly queried cursor to the view, then refreshes the title and
            // invalidates the options menu so it is rebuilt.
            getFamilyView().updateMetadata(getOrComputeFamilyMetadata());
        }
        // Update the action bar title
        updateActionBarTitle();
        getFamilyView().getContainerActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public List<String> filtersAvailable(Service service) {
        // The family wall offers no service filters, so all three filter methods return null.
        return null;
    }

    @Override
    public List<String> getLocalizedFilters(Service service) {
        return null;
    }

    @Override
    public Service getServiceFilter() {
        return null;
    }

    @Override
    public ThumbnailViewFactory getThumbnailViewFactoryForType(String type) {
        ThumbnailViewFactory factory = null;
        if (thumbanilFactoriesForType.containsKey(type)) {
            factory = thumbanilFactoriesForType.get(type);
        } else {
            // The first request for a type wraps that type's plugin factory in a
            // SourceDetailedThumbnailViewFactory; later requests reuse the cached one.
            factory = new SourceDetailedThumbnailViewFactory(getSourcePluginForType(type).getThumbnailViewFactory(), (Screen)view.getContainerUiScreen());
            thumbanilFactoriesForType.put(type, factory);
        }
        return factory;
    }

    @Override
    public void onResume(Widget widget) {
        super.onResume(widget);
        registerBusListenerIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterBusListener();

        // After destroy, the event handler and updater fields are null, so nothing that uses them
        // may run afterwards.
        metadataTableEventHandler.setListener(null);
        metadataTableEventHandler = null;
        metadataUpdater.onDestroy();
        metadataUpdater = null;
    }

    @Override
    public ThumbnailViewBinder getThumbnailViewBinderForType(String type) {
        // This controller binds thumbnails for every type.
        return this;
    }

    private SourcePlugin getSourcePluginForType(String type) {
        SourcePlugin source = controller.getSourcePluginManager().getSource(type);
        if (source == null) {
            // An unknown type throws IllegalArgumentException, which propagates out of
            // getThumbnailViewFactoryForType before anything is cached.
            throw new IllegalArgumentException("Cannot find SourcePlugin for data type: " + type);
        }
        return source;
    }


}
