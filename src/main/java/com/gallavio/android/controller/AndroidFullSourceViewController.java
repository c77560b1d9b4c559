/*
 * Provides the Android side of the full-source media view. It builds the cursors behind the item
 * grid and the folder list through ordered views, keeps the action bar and the contextual action
 * mode in step with the current selection, and carries out multiselect actions such as delete,
 * save, label, share, send-to, play and picture pick. Entering multiselect starts an action mode
 * with MultiselectCallback. Its onCreateActionMode stores the menu and mode in the shared fields
 * that updateActionBarActions and updateActionBarTitle read, and onDestroyActionMode clears them
 * again. Selective upload controllers skip the action mode and go through
 * AndroidSelectiveUploadScreen instead.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Adapter;

import com.gallavio.android.ShareSubmenuHelper;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.BasicFragmentActivity;
import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.activities.SourceSelectionFragment;
import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.android.services.ExternalServiceUtils;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteDialogController;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.controller.ShareDialogOption;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.FoldersOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;
import com.telus.cloudapp.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Many methods cast view to AndroidFullSourceView, or the container screen to a concrete activity,
 * without a check, so those paths need that view and screen type; only a few places test with
 * instanceof first.
 */
public abstract class AndroidFullSourceViewController extends FullSourceViewController {

    private static final String TAG_LOG = AndroidFullSourceViewController.class.getSimpleName();

    public static final String PICTURE_SELECTED_EXTRA = "picture_selected_ok";

    /**
     * Cap on the selection size for email share and send-to. The same value fills ${N} in the
     * too-many-items message, so with 251 items selected the user is told the limit is 250.
     */
    private static final int MAX_NUMBER_ITEMS = 250;

    /**
     * Set from MultiselectCallback.onCreateActionMode and read by updateActionBarActions and by
     * the share submenu builder, so it holds the action mode's menu only after a mode has been
     * created.
     */
    protected Menu menu = null;

    /**
     * Current action mode, or null when none is active. onDestroyActionMode resets it to null, and
     * updateActionBarTitle uses it to choose between titling the mode and titling the action bar.
     */
    protected ActionMode mode = null;

    /**
     * Filled each time the share menu entry is opened. A later click on a share submenu entry is
     * matched against this array by menu id, so the lookup depends on the share menu having been
     * built first.
     */
    protected ShareDialogOption[] shareOptions = null;

    public AndroidFullSourceViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }

    /**
     * In a selective upload controller, a tap made while multiselect is off is treated as a long
     * click; every other case takes the superclass tap handling.
     */
    public void onThumbnailClicked(ThumbnailView tv) {
        if (this instanceof SelectiveUploadViewController && !isMultiSelectEnabled()) {
            onThumbnailLongClicked(tv);
        } else {
            super.onThumbnailClicked(tv);
        }
    }

    @Override
    public void onFolderClicked(FolderView fv) {
        // After the superclass handles the folder, the options menu is invalidated so it is
        // rebuilt for the new folder. The monitor tag then has ${SOURCE} replaced by the source
        // label before it is reported.
        super.onFolderClicked(fv);
        ((AndroidFullSourceView) view).getActivity().supportInvalidateOptionsMenu();

        String source = sourcePlugin.getLabel();
        String tag = controller.getLocalization().getLanguage("monitor_tag_open_source_folder");
        tag = StringUtil.replaceAll(tag, "${SOURCE}", source);
        ((AndroidFullSourceView) view).reportToMonitor(tag, null);
    }

    /**
     * Returns a Cursor for the item grid, or null when the query throws IOException or yields no
     * result. The call to getItems combines the label, folder, service and search filters.
     */
    @Override
    public Object computeMetadata() {
        CursorQueryResult cqr = null;
        Cursor dataCursor = null;

        // Query only the id
        String[] dataProjection = {"_id"};

        //Create a query projection, with results appearing as _ID,
        Map<String, String> projectionMap = new HashMap<String, String>();
        // Aliases the stored id column to _id, because Android cursor adapters require a column
        // with that name.
        projectionMap.put("_id", "id AS _id");

        MediaOrderedView mediaOrderedView = createMediaOrderedView();
        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Computing metadata with label filter "
                        + (getLabelFilter() == null ? " null " : getLabelFilter().getName())
                        + ", folder filter "
                        + (getFolderFilter() == null ? " null " : getFolderFilter().getName())
                        + ", search filter "
                        + (getSearchFilter() == null ? " null " : getSearchFilter()));
            }

            // Stays "NONE" unless the view is an AndroidFullSourceView and the search text is
            // non-empty; only then is a filter derived through getFilterFromSearch.
            String filterQuery = "NONE";
            String searchConstrain = getSearchFilter();
            if (view instanceof AndroidFullSourceView && searchConstrain != null
                    && !searchConstrain.isEmpty()) {
                filterQuery = getFilterFromSearch();
            }

            cqr = (CursorQueryResult) mediaOrderedView.getItems(
                    dataProjection,
                    projectionMap,
                    null,
                    getLabelFilter(),
                    getFolderFilter(),
                    getServiceFilter(),
                    searchConstrain,
                    filterQuery);

            // Switches between grid and search layout on the same non-empty-search test. It runs
            // only when getItems did not throw.
            loadGridOrSearchView(searchConstrain != null && !searchConstrain.isEmpty());
            if (cqr != null) {
                dataCursor = cqr.getCursor();
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to compute current dataSet", ex);
            return null;
        } finally {
            // The ordered view is closed whether the query succeeded or not. A failure while
            // closing is swallowed so that it cannot replace the cursor or the null result.
            try {
                mediaOrderedView.close();
            } catch (Exception doNothing) {
                // Unable to properly notify that the media ordered view was used
            }
        }

        return dataCursor;
    }

    @Override
    public boolean backPressed() {
        boolean handled = super.backPressed();

        if (handled) {
            AndroidFullSourceView v = (AndroidFullSourceView) view;
            v.getActivity().supportInvalidateOptionsMenu();
            v.setSearchBarText("");
        }
        return handled;
    }

    /**
     * Returns the cursor for the folder list, or null when the query throws IOException.
     */
    @Override
    public Object computeFoldersData() {
        CursorQueryResult cqr = null;
        Cursor dataCursor = null;

        FoldersOrderedView foldersOrderedView = getFoldersPlugin()
                .createFoldersOrderedView();
        try {
            // A null folder filter or a non-root folder uses the two-argument query. Only the root
            // folder adds the device filter, so the device filter affects the top level alone.
            if (getFolderFilter() == null ||
                    !getFolderFilter().equals(Folders.createOrRetrieveFolderRoot())) {
                cqr = (CursorQueryResult) foldersOrderedView.getFolders(
                        getFolderFilter(),
                        getSearchFilter());
            } else {
                cqr = (CursorQueryResult) foldersOrderedView.getFolders(
                        getFolderFilter(),
                        getSearchFilter(),
                        getDeviceFilter());
            }

            dataCursor = cqr.getCursor();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to compute current dataSet", ex);
        } finally {
            try {
                foldersOrderedView.close();
            } catch (Exception doNothing) {
                // Unable to properly notify that the folders ordered view was used
            }
        }

        return dataCursor;
    }

    /**
     * Reads the row count from the metadata cursor. Any exception yields 0; for example, a null
     * metadata object raises a NullPointerException here, which is caught, and the size is
     * reported as 0.
     */
    @Override
    public int getMetadataSize() {
        int count = 0;
        try {
            Cursor metadataCursor = (Cursor) getMetadata();
            count = metadataCursor.getCount();
        } catch (Exception ex) {
            // Need to catch a generic exception.
            Log.error(TAG_LOG, "Exception in computing data size", ex);
        }

        return count;
    }

    @Override
    protected MediaSetView getMetadataMediaSetView() {
        // Wraps the adapter that currently feeds the grid, so the superclass can walk the
        // displayed items as a MediaSetView.
        Adapter dataAdapter = ((AndroidFullSourceView) view).getMetadataAdapter();

        // We return the current data as a sequence of items
        return new AdapterMediaSetView(dataAdapter);
    }

    protected Menu getMenu() {
        return menu;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setActionMode(ActionMode mode) {
        this.mode = mode;
    }

    @Override
    public ActionMode getActionMode() {
        return mode;
    }

    @Override
    public LabelPickerResultReceiver getLabelPickerResultReceiver() {
        // Wraps the superclass receiver. Picking a label or creating one first finishes the action
        // mode and then delegates, while cancelling delegates and leaves the mode open, so the
        // selection survives a cancelled picker. A null superclass receiver is tolerated in each
        // callback.
        final LabelPickerResultReceiver receiver = super.getLabelPickerResultReceiver();

        return new LabelPickerResultReceiver() {

            public void labelPickerResultLabelSelected(final Label label, final Screen fromScreen) {
                finishCurrentActionMode();
                if (receiver != null) {
                    receiver.labelPickerResultLabelSelected(label, fromScreen);
                }
            }

            public void labelPickerResultCreateNewLabel(final String labelDescription,
                                                        final Screen fromScreen) {
                finishCurrentActionMode();
                if (receiver != null) {
                    receiver.labelPickerResultCreateNewLabel(labelDescription, fromScreen);
                }
            }

            public void labelPickerResultCancelled() {
                if (receiver != null) {
                    receiver.labelPickerResultCancelled();
                }
            }
        };
    }

    /**
     * Finishing the mode invokes MultiselectCallback.onDestroyActionMode, which clears the stored
     * mode, disables multiselect and refreshes the title.
     */
    private void finishCurrentActionMode() {
        ActionMode mode = getActionMode();
        if (mode != null) {
            mode.finish();
        }
    }

    /**
     * True only when the family plugin is enabled and a family exists.
     */
    private boolean isFamilyEnabled() {
        return controller.getSourcePluginManager().getFamilyPlugin().isEnabled() &&
                FamilyHelper.getInstance().familyExists();
    }

    /**
     * Adds the post-to-family entry to the given share submenu, only when family is enabled. Its
     * id is later handled in onActionItemClicked.
     */
    private void menuAppendPostToFamily(SubMenu menu) {
        if (isFamilyEnabled()) {
            menu.addSubMenu(Menu.NONE, R.id.menuid_post_to_family, Menu.NONE,
                    getPostToFamilyHubMenuItemTitle()).setIcon(
                            R.drawable.ic_action_menu_pin);

        }
    }

    /**
     * Fills both placeholders in the message: ${SOURCE} with the source label and ${N} with
     * MAX_NUMBER_ITEMS. It then shows the message on the main screen rather than on the view's
     * container.
     */
    private void showTooManyItemsSelectedMessage() {
        String message = localization.getLanguage("error_to_many_items_selected");
        message = StringUtil.replaceAll(message, "${SOURCE}", sourcePlugin.getLabel());
        message = StringUtil.replaceAll(message, "${N}", String.valueOf(MAX_NUMBER_ITEMS));
        displayManager.showMessage(
                controller.getMainScreenController().getMainScreen(), message);
    }

    /**
     * The count is passed to getLanguageWithNumber, so the message wording can follow the number
     * of selected items.
     */
    private void showLocalOnlyItemsMessage(int itemsCount) {
        String message = localization.getLanguageWithNumber("native_share_local_only_items",
                itemsCount);
        displayManager.showMessage((Screen) view.getContainerUiScreen(), message);
    }

    /**
     * Looks up an icon for the service only for AndroidFullSourceView; any other view gets 0.
     */
    private int getServiceDrawableId(final String serviceName) {
        return view instanceof AndroidFullSourceView ? ExternalServiceUtils.getServiceIconId(serviceName) : 0;
    }

    @Override
    protected QueryResultProvider getQueryResultProvider() {
        return new AndroidFullSourceQueryResultProvider(sourcePlugin.getId());
    }

    /**
     * Refreshes the multiselect menu from the selection. Returns true only when it has updated the
     * full-source menu itself; the single-item branch and the selective upload delegation return
     * false. Example: with 3 of 3 items selected and no label filter, download, delete and
     * add-to-label are shown, remove-from-label is hidden, and select-none replaces select-all.
     */
    @Override
    protected boolean updateActionBarActions() {

        if (getSingleItemSelected()) {
            MenuItem selectAllOption = menu.findItem(R.id.menuid_multiselect_selectall);
            if (selectAllOption != null) {
                selectAllOption.setVisible(false);
            }

            MenuItem selectNoneOption = menu.findItem(R.id.menuid_multiselect_selectnone);
            if (selectNoneOption != null) {
                selectNoneOption.setVisible(false);
            }

        } else {
            if (menu != null && isMultiSelectEnabled() && !(this instanceof SelectiveUploadViewController)) {
                // Any non-empty selection turns on the item actions below; with nothing selected
                // they are all hidden.
                boolean itemsSelected = selectedItemsIds.size() > 0;
                boolean allItemsSelected = areAllItemsSelected();

                MenuItem downloadOption = menu.findItem(R.id.menuid_multiselect_fullsource_download);
                if (downloadOption != null) {
                    downloadOption.setTitle(getSaveMenuItemTitle());
                    downloadOption.setVisible(itemsSelected);
                }

                MenuItem deleteOption = menu.findItem(R.id.menuid_multiselect_delete);
                if (deleteOption != null) {
                    deleteOption.setVisible(itemsSelected);
                }

                MenuItem addToLabelOption = menu.findItem(R.id.menuid_multiselect_addtolabel);
                if (addToLabelOption != null) {
                    addToLabelOption.setTitle(getAddToLabelMenuItemTitle());
                    // Add and remove are mutually exclusive: adding is offered outside a label
                    // filter and removing only inside one.
                    addToLabelOption.setVisible(itemsSelected && !isFilteredByLabel());
                    Activity activity = ((AndroidFullSourceView) view).getActivity();
                    if (activity != null) {
                        // The drawable id comes from the switch on the source id in
                        // getAddToLabelMenuItemDrawable, so an unlisted source passes -1 here.
                        addToLabelOption.setIcon(ContextCompat.getDrawable(activity, getAddToLabelMenuItemDrawable()));
                    }
                }

                MenuItem removeFromLabelOption = menu.findItem(R.id.menuid_multiselect_removefromlabel);
                if (removeFromLabelOption != null) {
                    removeFromLabelOption.setTitle(getRemoveFromLabelMenuItemTitle());
                    removeFromLabelOption.setVisible(itemsSelected && isFilteredByLabel());
                    Activity activity = ((AndroidFullSourceView) view).getActivity();
                    if (activity != null) {
                        removeFromLabelOption.setIcon(ContextCompat.getDrawable(activity, getRemoveFromLabelMenuItemDrawable()));
                    }
                }

                MenuItem sendTo = menu.findItem(R.id.menuid_sendto);
                if (sendTo != null) {
                    sendTo.setTitle(getSendToTitle());
                    // The visibility of send-to changes only when native share is allowed and the
                    // plugin supports sharing items; otherwise it keeps the visibility the
                    // inflated menu gave it.
                    if (customization.isNativeShareAllowed() && sourcePlugin.supportsShareOfItems()) {
                        sendTo.setTitle(getSendToTitle());
                        sendTo.setVisible(itemsSelected);
                    }
                }

                MenuItem selectAllOption = menu.findItem(R.id.menuid_multiselect_selectall);
                MenuItem selectNoneOption = menu.findItem(R.id.menuid_multiselect_selectnone);
                // Exactly one of select-all and select-none is shown, and only when both items
                // exist in the menu.
                if (selectAllOption != null && selectNoneOption != null) {
                    if (allItemsSelected) {
                        selectAllOption.setVisible(false);
                        selectNoneOption.setVisible(true);
                    } else {
                        selectAllOption.setVisible(true);
                        selectNoneOption.setVisible(false);
                    }
                }
                return true;
            } else if (isMultiSelectEnabled() && (view.getContainerUiScreen() instanceof AndroidSelectiveUploadScreen)) {
                AndroidSelectiveUploadScreen screen = (AndroidSelectiveUploadScreen) view.getContainerUiScreen();
                screen.updateActionBarActions();
            }
        }
        return false;
    }

    /**
     * Updates the title only when neither the label list nor the source selection fragment is on
     * screen. Without an AppCompatActivity it logs and returns.
     */
    public void updateActionBarTitle() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) ((AndroidFullSourceView) view).getActivity();
        if (appCompatActivity == null) {
            Log.info(TAG_LOG, "No AppCompatActivity: updateActionBarTitle aborted");
            return;
        }

        boolean labelFragmentHidden;
        boolean sourceFragmentHidden;

        AndroidFullSourceView currentView = (AndroidFullSourceView) view;
        LabelsFragment labelsFragment = currentView.getLabelsFragment();
        SourceSelectionFragment sourceSelectionFragment = currentView.getSourceSelectionFragment();

        labelFragmentHidden = !(labelsFragment != null && labelsFragment.isLabelListBeingDisplayed());
        // The source fragment counts as hidden when it is absent, about to be hidden or not
        // visible.
        sourceFragmentHidden = !(sourceSelectionFragment != null && !sourceSelectionFragment.isGoingToBeHidden()
                && sourceSelectionFragment.isVisible());

        if (labelFragmentHidden && sourceFragmentHidden) {
            final ActionBar bar = appCompatActivity.getSupportActionBar();

            if (this instanceof SelectiveUploadViewController) {
                // The title is computed inside the runnable, so it reflects the selection at the
                // time the UI thread runs it, not the time of this call.
                view.runOnUIThread(new Runnable() {
                    public void run() {
                        String title = computeActionBarTitle();

                        if (view != null && view.getContainerUiScreen() != null) {
                            AndroidSelectiveUploadScreen selectiveUploadScreen =
                                    (AndroidSelectiveUploadScreen) view.getContainerUiScreen();
                            selectiveUploadScreen.updateActionBarTitle(title);
                        }
                    }
                });

            } else {
                view.runOnUIThread(new Runnable() {
                    public void run() {
                        String title = computeActionBarTitle();
                        // A null title leaves the current title unchanged. While an action mode
                        // exists, the mode gets the title instead of the action bar.
                        if (title != null) {
                            if (mode != null) {
                                mode.setTitle(title);
                            } else {
                                bar.setTitle(title);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    protected String computeActionBarTitle() {
        return view.getContainerUiScreen() instanceof AndroidEditPictureAccountScreen
                ? (selectedItemsIds.isEmpty()
                ? controller.getLocalization().getLanguage("accountsettings_edit_picture_title")
                : controller.getLocalization()
                .getLanguage("accountsettings_edit_picture_title_picture_selected"))
                : super.computeActionBarTitle();
    }

    @Override
    protected void enterMultiSelectMode() {
        // The superclass state change comes before the hook, so the action mode is created with
        // multiselect already on.
        super.enterMultiSelectMode();
        onEnterMultiSelectMode();
    }

    /**
     * Outside selective upload, an action mode is started only when the container is a
     * BasicFragmentActivity. Starting it runs onCreateActionMode, which fills menu and mode.
     * Selective upload instead switches on the screen's own multiselect mode.
     */
    protected void onEnterMultiSelectMode() {
        if (!(this instanceof SelectiveUploadViewController)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "entering multi select mode for class "
                        + view.getClass().getSimpleName()
                        + " it is contained into "
                        + view.getContainerUiScreen().getClass().getSimpleName());
            }

            if (view.getContainerUiScreen() instanceof BasicFragmentActivity) {
                BasicFragmentActivity activity = (BasicFragmentActivity) view.getContainerUiScreen();
                activity.startSupportActionMode(new MultiselectCallback());
            }

        } else {
            Log.debug(TAG_LOG, "entering multi select mode");
            ((AndroidSelectiveUploadScreen) view.getContainerUiScreen()).enableMultiselectMode(true);
        }
    }

    @Override
    protected void exitMultiSelectMode() {
        // Finishing the action mode runs onDestroyActionMode, which also disables multiselect and
        // refreshes the title. The selective upload path skips the superclass exit and only turns
        // off the screen's mode. The hook runs in both cases.
        if (!(this instanceof SelectiveUploadViewController)) {
            super.exitMultiSelectMode();
            if (getActionMode() != null) {
                getActionMode().finish();
            }
        } else {
            ((AndroidSelectiveUploadScreen) view.getContainerUiScreen()).enableMultiselectMode(false);
        }
        onExitMultiSelectMode();
    }

    /**
     * Empty hook that subclasses may override; it runs after every exit from multiselect.
     */
    protected void onExitMultiSelectMode() {

    }

    protected String getAddToLabelMenuItemTitle() {
        return localization.getLanguageWithSource("multiselect_btnAddToLabel", sourcePlugin.getTag());
    }

    /**
     * Only the four listed source ids get an icon; any other id returns -1.
     */
    protected int getAddToLabelMenuItemDrawable() {
        int drawable = -1;
        switch (sourcePlugin.getId()) {
            case 16:
                drawable = R.drawable.add_to_album_picture;
                break;
            case 128:
                drawable = R.drawable.add_to_album_video;
                break;
            case 256:
                drawable = R.drawable.add_to_set;
                break;
            case 512:
                drawable = R.drawable.add_to_playlist;
                break;
            default:
                break;
        }
        return drawable;
    }

    /**
     * Same id mapping as the add-to-label icon, using the removal drawables; unlisted ids return
     * -1.
     */
    protected int getRemoveFromLabelMenuItemDrawable() {
        int drawable = -1;
        switch (sourcePlugin.getId()) {
            case 16:
                drawable = R.drawable.remove_from_album_picture;
                break;
            case 128:
                drawable = R.drawable.remove_from_album_video;
                break;
            case 256:
                drawable = R.drawable.remove_from_set;
                break;
            case 512:
                drawable = R.drawable.remove_from_playlist;
                break;
            default:
                break;
        }
        return drawable;
    }

    protected String getRemoveFromLabelMenuItemTitle() {
        return localization.getLanguageWithSource("multiselect_btnRemoveFromLabel", sourcePlugin.getTag());
    }

    protected String getPostToFamilyHubMenuItemTitle() {
        return localization.getLanguage("family_btnPostToFamilyHub");
    }

    protected String getSendToTitle() {
        return localization.getLanguage("native_share_sent_to");
    }

    protected String getSaveMenuItemTitle() {
        return localization.getLanguageWithSource("multiselect_btnSave", sourcePlugin.getTag());
    }

    /**
     * Returns the reason an item cannot be selected, or null when it can. A max size of zero or
     * less disables the check, and so does an item without a size field. Example: with a max of
     * 500 and an item size of 600, the message has ${MAX_SIZE} filled with the formatted max; with
     * a size of 400 it returns null.
     */
    protected String getItemNotSelectableErrorMessage(Tuple item, long sourceMaxFileSize) {
        if (sourceMaxFileSize > 0) {
            // The source max item size is valid. Check that the item
            // respects this constraint
            Long itemSize = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("size"));
            if (itemSize != null && itemSize > sourceMaxFileSize) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "The item is not selectable because it exceeds its max size");
                }
                String errorMsg = localization.getLanguageWithSource(
                        "multiselect_cannot_select_for_size", sourcePlugin.getTag());
                String maxSizeFormatted = StringUtil.getFormattedSize(
                        sourceMaxFileSize,
                        localization.getLanguage("accountsettings_unitsMB"),
                        localization.getLanguage("accountsettings_unitsGB"));
                return StringUtil.replaceAll(errorMsg, "${MAX_SIZE}", maxSizeFormatted);
            }
        }
        return null;
    }

    /**
     * Clears the search bar text as well, so the field matches the cleared filter.
     */
    public void cancelFilter() {
        super.cancelFilter();
        ((AndroidFullSourceView) view).setSearchBarText("");
    }

    /**
     * Multiselect ActionModeCallback
     */
    protected class MultiselectCallback extends BusNotifiedActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Menu and mode are stored before inflating, so code that reads them during the mode's
            // life finds them set. The edit picture menu is inflated first, so its entries come
            // before the multiselect entries.
            setMenu(menu) ;
            setActionMode(mode);
            MenuInflater inflater = mode.getMenuInflater();

            if (view.getContainerUiScreen() instanceof AndroidEditPictureAccountScreen) {
                inflater.inflate(R.menu.menu_edit_picture_account, menu);
            }

            inflater.inflate(R.menu.menu_multiselect_fullsource, menu);
            mode.setTitle(computeActionBarTitle());

            if (view instanceof AndroidFullSourceView) {
                String tag = localization.getLanguage("monitor_tag_generic_actions_multiselect");
                view.reportToMonitor(tag);
            }
            super.onCreateActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean wasActionModeUpdated = false;

            if (!(this instanceof SelectiveUploadViewController) &&
                    menu.findItem(R.id.menuid_search) != null) {
                MenuItemCompat.collapseActionView(menu.findItem(R.id.menuid_search));
                wasActionModeUpdated = true;
            }

            return wasActionModeUpdated;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            //Check for network connection first, in several scenarios
            switch (item.getItemId()) {

                case R.id.menuid_multiselect_selectall:
                case R.id.menuid_multiselect_selectnone:
                case R.id.menuid_multiselect_play:
                    break;

                case R.id.menuid_multiselect_delete:
                    if (!PlatformFactory.createNetworkStatus().isConnected()) {
                        // Example: while offline with three items selected, if the second is
                        // remote the toast is shown and the mode ends; if none is remote the
                        // delete goes ahead.
                        for (Long selectedItemId : getSelectedItemsIds()) {
                            Tuple item_ = MediaMetadataUtils.retrieveItemTuple(selectedItemId, getDataTable());
                            if (MediaMetadataUtils.isRemoteItem(item_)) {
                                Screen screen = (Screen) view.getContainerUiScreen();
                                displayManager.showMessage(screen, localization.getLanguage("no_connection_toast"));
                                mode.finish();
                                return false;
                            }
                        }
                    }
                    break;

                default:
                    if (!PlatformFactory.createNetworkStatus().isConnected()) {
                        Screen screen = (Screen) view.getContainerUiScreen();
                        displayManager.showMessage(screen, localization.getLanguage("no_connection_toast"));
                        mode.finish();
                        return false;
                    }
            }

            switch (item.getItemId()) {

                // Reports a family hub event with the item and action extras, posts the selection,
                // then closes the mode.
                case R.id.menuid_post_to_family: {
                    HashMap<String, String> extras = new HashMap<String, String>();
                    extras.put(
                            localization.getLanguage("monitor_tag_item"),
                            sourcePlugin.getTag());
                    extras.put(
                            localization.getLanguage("monitor_tag_action"),
                            localization.getLanguage("monitor_tag_family_post"));
                    displayManager.reportToMonitor(localization.getLanguage("monitor_tag_family_hub"), extras);

                    postToFamilyHubSelected();
                    mode.finish();
                    return true;
                }
                case R.id.menuid_share_via_email: {
                    // With 251 or more items the message is shown and false is returned with the
                    // mode still open. Otherwise the switch breaks to the share option lookup
                    // below.
                    if (getSelectedItemsCount() > MAX_NUMBER_ITEMS) {
                        showTooManyItemsSelectedMessage();
                        return false;
                    }
                    break;
                }
                case R.id.menuid_selectpicture_confirm: {
                    // Returns the selected image URL to the calling activity in
                    // PICTURE_SELECTED_EXTRA and then closes that activity.
                    AndroidEditPictureAccountScreen activity = (AndroidEditPictureAccountScreen) view.getContainerUiScreen();
                    Intent result = new Intent();
                    result.putExtra(PICTURE_SELECTED_EXTRA, activity.getImageSelectedUrl());
                    activity.setResult(11, result);
                    activity.finish();
                    return true;
                }
                case R.id.menuid_multiselect_selectall: {
                    selectAllItems();
                    return true;
                }
                case R.id.menuid_multiselect_selectnone: {
                    unselectAllItems();
                    return true;
                }
                case R.id.menuid_multiselect_play: {
                    // The copy gives the previewer its own list, so later changes to
                    // selectedItemsIds, such as those when the mode finishes, do not alter what is
                    // played.
                    Vector<Long> selectedItemsShallowCopy =
                            new Vector<Long>(selectedItemsIds);
                    ItemIdArrayQueryResultProvider provider = new ItemIdArrayQueryResultProvider(selectedItemsShallowCopy);
                    Previewer previewer = new Previewer(sourcePlugin, controller);
                    previewer.open(provider, -1);
                    mode.finish();
                    return true;
                }
                case R.id.menuid_multiselect_addtolabel: {
                    // The mode stays open here; the label picker receiver finishes it once a label
                    // is chosen. Removing, by contrast, finishes at once.
                    addToLabelsSelected();
                    return true;
                }
                case R.id.menuid_multiselect_removefromlabel: {
                    removeFromLabelsSelected();
                    mode.finish();
                    return true;
                }
                // Reports to the monitor first. With no item selected it shows a message and keeps
                // the mode open; otherwise it saves a copy of the selected ids and closes the
                // mode.
                case R.id.menuid_multiselect_fullsource_download: {
                    if (view instanceof AndroidFullSourceView) {
                        String tag = controller.getLocalization()
                                .getLanguage("monitor_tag_generic_actions_save_to_device");
                        view.reportToMonitor(tag);
                    }

                    if (getSelectedItemsCount() > 0) {
                        Vector<Long> allSelectedItems = new Vector<Long>();
                        allSelectedItems.addAll(getSelectedItemsIds());
                        saveItems(allSelectedItems);
                        mode.finish();
                    } else {
                        displayManager.showMessage(controller.getMainScreenController().getMainScreen(),
                                localization.getLanguage("option_download_selected_with_no_item"));
                    }
                    return true;
                }
                case R.id.menuid_multiselect_delete: {
                    return deleteSelectedItems();
                }
                //call the share action...
                case R.id.menuid_sendto: {
                    // Both checks keep the mode open on failure: first the 250-item cap, then the
                    // refusal when any selected item exists only locally.
                    if (getSelectedItemsCount() > MAX_NUMBER_ITEMS) {
                        showTooManyItemsSelectedMessage();
                        return false;
                    }
                    //if there are one or more local only item selected
                    if (MediaMetadataUtils.containsLocalOnlyItems(getSelectedItemsIds(),
                            sourcePlugin.getMetadataTable())) {
                        showLocalOnlyItemsMessage(getSelectedItemsCount());
                        return false;
                    }
                    sendTo();
                    mode.finish();
                    return true;
                }
                // These ids break out of the switch so that the share option lookup below handles
                // them.
                case R.id.menuid_sent_to_facebook:
                case R.id.menuid_sent_to_flickr:
                case R.id.menuid_sent_to_picasa:
                case R.id.menuid_sent_to_twitter:
                case R.id.menuid_sent_to_youtube:
                case R.id.menuid_share_via_mms: {
                    break;
                }
                // Rebuilds the share submenu on each open. It clears the submenu, adds the
                // optional family entry, then adds one entry per share option, with the menu id
                // from ShareSubmenuHelper and the service icon. The options are kept in
                // shareOptions for the later click.
                case R.id.menuid_share: {
                    MenuItem shareMenu = menu.findItem(R.id.menuid_share);
                    shareMenu.getSubMenu().clear();
                    menuAppendPostToFamily(shareMenu.getSubMenu());

                    boolean hasCopyrightedItems = getSelectedCopyrightedItemsCount() > 0;
                    shareOptions = shareItemsDropdown(getSelectedItemsIds(), hasCopyrightedItems);

                    for (ShareDialogOption shareOption : shareOptions) {
                        int subMenuId = ShareSubmenuHelper.getMenuId(shareOption.getService());
                        String serviceName = shareOption.getService().getServiceName();
                        shareMenu.getSubMenu()
                                .addSubMenu(Menu.NONE, subMenuId, Menu.NONE,
                                        shareOption.getDescription())
                                .setIcon(getServiceDrawableId(serviceName));
                    }

                    return true;
                }
                // An id not handled above finishes the mode and returns false.
                default:
                    mode.finish();
                    return false;
            }

            // Share through the option matching the selected menu entry
            ShareDialogOption shareOption =
                    ShareSubmenuHelper.findShareOptionFromMenuId(shareOptions, item.getItemId());

            // If no share option matches the id, nothing is shared and the method still returns
            // true.
            if (shareOption != null) {
                shareOption.onClick();

                GallavioMediaSyncSource gallavioMediaSyncSource =
                        (GallavioMediaSyncSource) sourcePlugin.getSyncSource();
                Vector<String> allSupportedOrigins = gallavioMediaSyncSource
                        .getSupportedOrigins();

                // Computed once for the whole selection, so the same flag is added to every event
                // sent in the loop below.
                boolean faceHintHasBeenDisplayed = PlatformFactory.createMediaUtils()
                        .isFaceHintHasBeenDisplayedForAnyOf(
                                new Vector<Long>(getSelectedItemsIds()));

                // Reports one SHARE event per distinct supported origin among the selected items.
                // Each origin is removed once reported, and the loop stops when none remain.
                // Example: with supported origins a and b and items of origins a, a, c, b, events
                // are sent for a and then b.
                for (Long selectedItemId : getSelectedItemsIds()) {

                    if (allSupportedOrigins.isEmpty()) {
                        break;
                    }

                    Tuple item_ = getTupleForItemId(selectedItemId);
                    String origin = item_.getStringFieldOrNullIfUndefined(item_.getColIndexOrThrow(
                            "origin"));

                    if (allSupportedOrigins.contains(origin)) {
                        HashMap<String, String> homeScreenOption = new HashMap<String, String>();

                        homeScreenOption.put(MonitorReporter.Extra.ITEM.toString(), sourcePlugin.getTag());
                        homeScreenOption.put(MonitorReporter.Extra.CLOUD.toString(), origin);
                        if (faceHintHasBeenDisplayed) {
                            homeScreenOption.put(MonitorReporter.Extra.FACE_DETECTED_HINT_DISPLAYED.toString(),
                                    Boolean.TRUE.toString());
                        }

                        displayManager.reportToMonitor(MonitorReporter.Event.SHARE.toString(), homeScreenOption);
                        allSupportedOrigins.remove(origin);
                    }
                }
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // The mode is cleared before updateActionBarTitle runs, so the new title goes to the
            // action bar and not to the finished mode.
            setActionMode(null);
            setMultiSelectEnabled(false);
            updateActionBarTitle();

            super.onDestroyActionMode(mode);
        }

        /**
         * Stops the cast for each given item that this app is currently casting from this source
         * plugin; it does nothing when no cast controller exists.
         */
        private void stopCastIfCasting(Vector<Long> allSelectedItems) {

            CastControllerFactory ccf = CastControllerFactory.getFactory();
            Cast castController = ccf.getCastByFactory();

            if (castController != null) {
                for (Long selectedItem : allSelectedItems) {
                    if (castController.isItemBeingCastedByUs(selectedItem,sourcePlugin)) {
                        castController.stopCast();
                    }
                }
            }
        }

        /**
         * Reports the delete action to the monitor, refuses while the current playing item is
         * selected, and otherwise opens a confirmation prompt. It returns true whenever it gets
         * past the player check, including when nothing is selected.
         */
        private boolean deleteSelectedItems() {

            boolean result = true;

            if (view instanceof AndroidFullSourceView) {
                String tag = controller.getLocalization()
                        .getLanguage("monitor_tag_generic_actions_delete");
                view.reportToMonitor(tag);
            }

            ItemPlayer itemPlayer = sourcePlugin.getItemPlayer();
            int playerStatus = itemPlayer.getStatus();

            // A delete is blocked while the player is playing or preparing and its current item is
            // among the selection; the user is told and false is returned without prompting.
            if (playerStatus == ItemPlayer.STATUS_PLAYING
                    || playerStatus == ItemPlayer.STATUS_PREPARING) {
                Long currentPlayingItemId = itemPlayer.getCurrentItem().getId();
                if (selectedItemsIds.contains(currentPlayingItemId)) {
                    displayManager.showMessage(
                            (Screen) view.getContainerUiScreen(),
                            controller.getLocalization().getLanguage("open_item_cannot_delete_track_being_played"));
                    return false;
                }
            }

            if (!selectedItemsIds.isEmpty()) {
                // The dialog gets a copy of the selection, so later changes to selectedItemsIds do
                // not change what it deletes.
                Vector<Long> allSelectedItems = new Vector<Long>();
                allSelectedItems.addAll(selectedItemsIds);
                // using deleteDialogController to display confirmDialog
                DeleteDialogController dc = new DeleteDialogController(allSelectedItems,
                        sourcePlugin,
                        controller.getMainScreenController().getMainScreen(),
                        controller);

                // Runs after the deletion is confirmed. The mode is finished on the UI thread, and
                // a configuration change message naming this source plugin as refreshable is sent
                // on the bus.
                dc.promptItemDeletion(new Runnable() {
                    public void run() {

                        view.runOnUIThread(new Runnable() {
                            public void run() {
                                mode.finish();
                            }
                        });

                        Configuration.ConfigurationChangeMessage msg = new Configuration.ConfigurationChangeMessage();
                        msg.setType(4);
                        msg.setRefreshablePlugin(sourcePlugin);
                        BusService.sendMessage(msg);
                    }
                });
            }

            return result;
        }
    }
}
