package com.gallavio.client.ui.view;

import com.gallavio.client.source.RefreshablePlugin;

/**
 * A page showing one plugin and its refresh state.
 */
public interface RefreshablePluginView {

    RefreshablePlugin getRefreshablePlugin();

    /**
     * true while the plugin refreshes, false once the refresh ends.
     */
    void setRefreshInProgress(boolean refreshing);
}
