package com.gallavio.android.activities;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.source.RefreshablePlugin;

/** A page able to cast its item. */
public interface CastItemSourceHolderFragment {

    /**
     * Casts the item at location among the items of plugin.
     */
    void castItem(boolean wasLastPlaying, RefreshablePlugin plugin, ItemLocation location);
}
