/*
 * Declares a thumbnail grid hosted by a screen through Widget, which also tracks a plugin's
 * refresh state through RefreshablePluginView. Its calls switch between grid and search, toggle
 * the filter UI, update the empty view and handle back. Other calls post work to the UI thread or
 * report the session.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.view.RefreshablePluginView;

/**
 * A grid of item thumbnails of one plugin, with search and filters.
 */
public interface ThumbnailsGridView extends Widget, RefreshablePluginView {

    ThumbnailsGridViewController getController();

    String getSearchFromFilter();

    boolean searchPressed();

    void setSearchBarActive(boolean active);

    void loadGridOrSearchView(boolean forceGrid);

    void hideGridToStartSearch(boolean hide);

    void runOnUIThread(Runnable runnable);

    void updateEmptyView(boolean forced);

    boolean isSearchExpanded();

    void setShowFilterUI(boolean showFilterUI);

    boolean onBackPressed();

    void reportSessionToMonitor();
}
