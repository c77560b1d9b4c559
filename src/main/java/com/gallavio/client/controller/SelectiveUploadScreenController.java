/*
 * Controls a selective upload screen and forwards most user actions to its picking page, returning
 * false or 0, or doing nothing, while no page is known. A page reaches the controller either
 * through setViewController or through pageCreated, which keeps the newest page in a static weak
 * reference that getViewController adopts on first use. uploadSelectedItems drops the items the
 * page marks as illicit and, on a background thread, imports the rest from the source's excluded
 * items before starting a manual sync of the source. onDestroy releases the page so that a later
 * screen does not pick it up.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Vector;

/**
 * Drives the selective upload screen: the user picks device items of one source that are not in
 * the account yet, and uploads them. The picking page (a SelectiveUploadViewController) joins the
 * screen when it is created.
 */
public class SelectiveUploadScreenController implements ScreenController {

    private static final String TAG_LOG = SelectiveUploadScreenController.class.getSimpleName();

    /** The picking page created last; pages are created inside their screen. */
    private static WeakReference<SelectiveUploadViewController> lastPage = new WeakReference<SelectiveUploadViewController>(null);

    protected final SelectiveUploadScreen screen;
    protected final Controller controller;
    protected final SourcePlugin sourcePlugin;
    /**
     * The page bound to this screen: set by setViewController or adopted from lastPage, and
     * cleared in onDestroy.
     */
    private SelectiveUploadViewController page;

    public SelectiveUploadScreenController(SelectiveUploadScreen screen, Controller controller, SourcePlugin sourcePlugin) {
        this.screen = screen;
        this.controller = controller;
        this.sourcePlugin = sourcePlugin;
    }

    /** Called by a picking page when it is created. */
    static synchronized void pageCreated(SelectiveUploadViewController page) {
        // Held weakly, so keeping the newest page here does not keep a discarded page in memory.
        lastPage = new WeakReference<SelectiveUploadViewController>(page);
    }

    public void setViewController(SelectiveUploadViewController page) {
        this.page = page;
    }

    /** @return the page of this screen, or null before it exists */
    protected synchronized SelectiveUploadViewController getViewController() {
        // Adopts the newest created page only while this screen has none; after that this screen
        // keeps its own page even when another page is created.
        if (page == null) {
            page = lastPage.get();
        }
        return page;
    }

    /** @param loadData the items are being scanned: the progress shows until the page has them */
    public void initScreen(boolean loadData) {
        screen.setVisibilityOfProgressBar(loadData);
    }

    public void onPause() {
    }

    public void onResume(Screen previousScreen) {
        SelectiveUploadViewController p = getViewController();
        // With nothing selected, returning to the screen leaves multi-select mode.
        if (p != null && p.getSelectedItemsCount() == 0) {
            p.setMultiSelectEnabled(false);
        }
    }

    public void onDestroy() {
        synchronized (this) {
            // Clears the shared reference only if it still holds this screen's page, so a newer
            // page created for another screen is kept.
            if (lastPage.get() == page) {
                lastPage = new WeakReference<SelectiveUploadViewController>(null);
            }
            page = null;
        }
    }

    public boolean onSearchPressed() {
        SelectiveUploadViewController p = getViewController();
        return p != null && p.onSearchPressed();
    }

    /**
     * Moves the selected items into the account (those the source refuses are left out and the
     * user is told), then syncs the source so they are uploaded, and closes the screen.
     */
    public void uploadSelectedItems() {
        SelectiveUploadViewController p = getViewController();
        if (p == null) {
            return;
        }
        final Localization localization = controller.getLocalization();
        // A copy, so removing the illicit ids does not change the page's selection. For example,
        // with 5 selected of which 2 are illicit, the user is told about 2 and 3 are uploaded.
        final Vector<Long> ids = new Vector<Long>(p.getSelectedItemsIds());
        Vector<Long> illicit = p.getSelectedIllicitItemsIds();
        ids.removeAll(illicit);
        if (!illicit.isEmpty()) {
            controller.getDisplayManager().showMessage(screen, localization.getLanguageWithNumber(
                    "selective_upload_items_not_uploadable", sourcePlugin.getTag(), illicit.size()));
        }
        // When every selected item is illicit, nothing is uploaded and the screen stays open.
        if (ids.isEmpty()) {
            return;
        }
        // Importing and syncing run on a new thread; the screen is hidden right away without
        // waiting for either.
        new Thread() {
            public void run() {
                includeItems(ids);
                Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
                plugins.add(sourcePlugin);
                // The sync starts only after includeItems returns, so the newly imported items can
                // be part of it.
                controller.getRefreshTrigger().start(RefreshTrigger.MANUAL, plugins);
            }
        }.start();
        controller.getDisplayManager().showMessage(screen, localization.getLanguageWithNumber(
                "selective_upload_started", sourcePlugin.getTag(), ids.size()));
        controller.getDisplayManager().hideScreen(screen);
    }

    /** Moves the items excluded so far into the source's items. */
    private void includeItems(Collection<Long> ids) {
        LocalOperationsHandler handler = new LocalOperationsHandler(new MediaMetadata(sourcePlugin.getMetadataTable()),
                sourcePlugin,
                new SourceDigitalLifeConstraint(sourcePlugin, controller.getBandwidthSaverController(), false)
                        .setIgnoreBandwidthSaverStatus(true),
                new SourceExcludedItemsConstraint(sourcePlugin));
        for (Long id : ids) {
            // Paths come from the excluded metadata table; an id is skipped when the source has no
            // such table or no path is found.
            Tuple excluded = sourcePlugin.getExcludedMetadataTable() == null ? null
                    : MediaMetadataUtils.retrieveItemTuple(id, sourcePlugin.getExcludedMetadataTable());
            String path = MediaMetadataUtils.getString(excluded, MediaMetadata.ITEM_PATH);
            if (path != null) {
                if (path.startsWith("file://")) {
                    path = path.substring("file://".length());
                }
                int result = handler.handleImportOperation(new File(path));
                // A negative result is only logged, and the loop goes on with the next id.
                if (result < 0 && Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item not imported (" + result + "): " + path);
                }
            }
        }
    }

    public void onBackPressed() {
        SelectiveUploadViewController p = getViewController();
        // A file browser page may handle the back press itself, and then the screen stays open.
        if (p instanceof FileBrowserViewController && ((FileBrowserViewController) p).onBackPressed()) {
            return;
        }
        controller.getDisplayManager().hideScreen(screen);
    }

    public int countSelectedItems() {
        SelectiveUploadViewController p = getViewController();
        return p == null ? 0 : p.getSelectedItemsCount();
    }

    public boolean isFilteredBySearch() {
        SelectiveUploadViewController p = getViewController();
        return p != null && p.isFilteredBySearch();
    }

    public void cancelFilter() {
        SelectiveUploadViewController p = getViewController();
        if (p != null) {
            p.cancelFilter();
        }
    }

    public boolean supportsSearchFilter() {
        SelectiveUploadViewController p = getViewController();
        return p != null && p.supportsSearchFilter();
    }

    public void selectAllItems() {
        SelectiveUploadViewController p = getViewController();
        if (p != null) {
            p.selectAllItems();
        }
    }

    public void unselectAllItems() {
        SelectiveUploadViewController p = getViewController();
        if (p != null) {
            p.unselectAllItems();
        }
    }

    public void setMultiSelectEnabled(boolean enabled) {
        SelectiveUploadViewController p = getViewController();
        if (p != null) {
            p.setMultiSelectEnabled(enabled);
        }
    }

    public boolean areSomeItemsFromScreenSelected() {
        return countSelectedItems() > 0;
    }

    public boolean areAllItemsFromScreenSelected() {
        SelectiveUploadViewController p = getViewController();
        // Requires at least one selected item, so an empty page is not reported as fully selected.
        return p != null && p.getSelectedItemsCount() > 0 && p.areAllItemsSelected();
    }
}
