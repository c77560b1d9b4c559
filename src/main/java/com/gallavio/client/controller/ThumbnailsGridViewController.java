package com.gallavio.client.controller;

import com.gallavio.android.PictureProfileBusMessage;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A grid of item thumbnails: selection (single or multiple), search filter, and the binding of
 * each cell to its item. Subclasses supply the items.
 */
public abstract class ThumbnailsGridViewController implements ThumbnailViewBinder {

    private static final String STATE_SELECTED = "selected";
    private static final String STATE_MULTISELECT = "multiselect";
    private static final String STATE_SEARCH = "search";

    protected ThumbnailsGridView view;
    protected final Controller controller;
    protected final Localization localization;
    protected final DisplayManager displayManager;
    protected final Customization customization;
    protected final Collection<Long> selectedItemsIds = Collections.synchronizedSet(new LinkedHashSet<Long>());

    private boolean singleItemSelected;
    private boolean multiSelectEnabled;
    private boolean searchActive;
    private boolean marksLayerEnabled = true;
    private String searchFilter;

    protected ThumbnailsGridViewController(ThumbnailsGridView view, Controller controller) {
        this.view = view;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.customization = controller.getCustomization();
        if (this instanceof SelectiveUploadViewController) {
            SelectiveUploadScreenController.pageCreated((SelectiveUploadViewController) this);
        }
    }

    /** The items the grid shows. */
    protected abstract QueryResultProvider getQueryResultProvider();

    /** The table holding the full rows of the grid's items. */
    protected abstract Table getItemsTable();

    /** Pushes the current items to the view. */
    protected abstract void updateView();

    /** Reads the items again and shows them. */
    public abstract void reloadDataSetAndUpdateView();

    /** What a tap on an item does outside multiselect. */
    protected abstract void openItem(ThumbnailView thumbnail);

    public void initView() {
        reloadDataSetAndUpdateView();
        updateActionBarTitle();
    }

    public void onDestroy() {
        selectedItemsIds.clear();
        multiSelectEnabled = false;
    }

    public void onResume(Widget widget) {
        updateActionBarTitle();
    }

    /** @return true when back left multiselect or the search */
    public boolean backPressed() {
        if (multiSelectEnabled) {
            setMultiSelectEnabled(false);
            return true;
        }
        if (isFilteredBySearch()) {
            cancelFilterBySearch();
            return true;
        }
        return false;
    }

    /** In single item mode at most one item is selected at a time. */
    public void setSingleItemSelected(boolean singleItemSelected) {
        this.singleItemSelected = singleItemSelected;
    }

    public boolean getSingleItemSelected() {
        return singleItemSelected;
    }

    public void setMultiSelectEnabled(boolean enabled) {
        if (enabled == multiSelectEnabled) {
            return;
        }
        multiSelectEnabled = enabled;
        if (enabled) {
            enterMultiSelectMode();
        } else {
            exitMultiSelectMode();
        }
    }

    public boolean isMultiSelectEnabled() {
        return multiSelectEnabled;
    }

    public Collection<Long> getSelectedItemsIds() {
        return selectedItemsIds;
    }

    public boolean isItemSelected(Long itemId) {
        return itemId != null && selectedItemsIds.contains(itemId);
    }

    public void selectedItemsChanged() {
        updateActionBarActions();
        updateActionBarTitle();
        updateView();
    }

    /** Shows the grid's title (on the platform's action bar). */
    public abstract void updateActionBarTitle();

    /** Filters the items by a search text (null or empty for none) and shows them. */
    public void filter(String search) {
        searchFilter = search == null || search.length() == 0 ? null : search;
        reloadDataSetAndUpdateView();
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public boolean isFilteredBySearch() {
        return searchActive || searchFilter != null;
    }

    public void cancelFilterBySearch() {
        boolean wasFiltered = searchFilter != null;
        searchFilter = null;
        setSearchActive(false);
        if (wasFiltered) {
            reloadDataSetAndUpdateView();
        }
    }

    public void setSearchActive(boolean active) {
        searchActive = active;
        view.setSearchBarActive(active);
    }

    public boolean supportsSearchFilter() {
        return true;
    }

    /** Opens the search, when the grid supports it. */
    public boolean onSearchPressed() {
        if (!supportsSearchFilter()) {
            return false;
        }
        setSearchActive(true);
        return true;
    }

    public void setShowFilterUI(boolean show) {
        view.setShowFilterUI(show);
    }

    /** @return the service the items are filtered by, null for none */
    public Service getServiceFilter() {
        return null;
    }

    /** @return the columns a search can be restricted to ("ALL" first), null when not offered */
    public List<String> filtersAvailable(Service service) {
        return null;
    }

    /** @return the names shown for filtersAvailable, in the same order */
    public List<String> getLocalizedFilters(Service service) {
        List<String> filters = filtersAvailable(service);
        if (filters == null) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (String f : filters) {
            names.add(localization.getLanguage("search_filter_" + f.toLowerCase()));
        }
        return names;
    }

    public void saveState(Map<String, Object> state) {
        state.put(STATE_SELECTED, new ArrayList<Long>(selectedItemsIds));
        state.put(STATE_MULTISELECT, Boolean.valueOf(multiSelectEnabled));
        if (searchFilter != null) {
            state.put(STATE_SEARCH, searchFilter);
        }
    }

    public void restoreState(Map<String, Object> state) {
        Object selected = state.get(STATE_SELECTED);
        if (selected instanceof Collection) {
            selectedItemsIds.clear();
            for (Object id : (Collection<?>) selected) {
                selectedItemsIds.add((Long) id);
            }
        }
        searchFilter = (String) state.get(STATE_SEARCH);
        if (Boolean.TRUE.equals(state.get(STATE_MULTISELECT))) {
            setMultiSelectEnabled(true);
        }
        selectedItemsChanged();
    }

    /** Whether the selection and status marks are drawn over the thumbnails. */
    public void setMarksLayerOverThumbnailsEnabled(boolean enabled) {
        marksLayerEnabled = enabled;
    }

    /** @return the platform's multiselect action mode, null when none is open */
    public Object getActionMode() {
        return null;
    }

    public void onThumbnailClicked(ThumbnailView thumbnail) {
        if (singleItemSelected && !multiSelectEnabled) {
            // a single pick opens the selection mode, whose menu confirms the pick
            setMultiSelectEnabled(true);
        }
        if (multiSelectEnabled || singleItemSelected) {
            toggleSelection(thumbnail);
        } else {
            openItem(thumbnail);
        }
    }

    public void onThumbnailLongClicked(ThumbnailView thumbnail) {
        if (!multiSelectEnabled && !singleItemSelected) {
            setMultiSelectEnabled(true);
        }
        toggleSelection(thumbnail);
    }

    private void toggleSelection(ThumbnailView thumbnail) {
        Long id = thumbnail.getItemId();
        if (id == null) {
            return;
        }
        if (selectedItemsIds.contains(id)) {
            selectedItemsIds.remove(id);
        } else {
            if (singleItemSelected) {
                selectedItemsIds.clear();
            }
            selectedItemsIds.add(id);
        }
        thumbnail.setItemSelected(selectedItemsIds.contains(id));
        if (singleItemSelected) {
            Tuple picked = selectedItemsIds.contains(id) ? MediaMetadataUtils.retrieveItemTuple(id, getItemsTable()) : null;
            Bus.getInstance().sendMessage(new PictureProfileBusMessage(picked));
        }
        selectedItemsChanged();
    }

    /**
     * Fills the cell from the item's full row (the grid's cursor may hold only the id).
     *
     * @return whether the row is a folder (never, for item grids)
     */
    public boolean bindMetadataAndLocalThumbnail(ThumbnailView item, Tuple tuple, ThumbnailView.BindToken token) {
        if (item == null || tuple == null) {
            return false;
        }
        Tuple full = MediaMetadataUtils.retrieveItemTuple((Long) tuple.getKey(), getItemsTable());
        item.setItemMetadata(full != null ? full : tuple);
        item.setItemSelected(marksLayerEnabled && isItemSelected((Long) tuple.getKey()));
        item.showRealImage(token);
        return false;
    }

    /** @return whether the platform action bar changed */
    protected boolean updateActionBarActions() {
        return false;
    }

    protected void enterMultiSelectMode() {
        if (singleItemSelected) {
            // the single pick's action bar exists only once the platform opened its mode
            return;
        }
        updateActionBarActions();
        updateActionBarTitle();
    }

    protected void exitMultiSelectMode() {
        selectedItemsIds.clear();
        updateActionBarActions();
        updateView();
    }
}
