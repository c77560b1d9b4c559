package com.gallavio.client.source;

import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;

/**
 * A source of the user's data shown in its own screens (pictures, videos, music, files, contacts...).
 */
public interface SourcePlugin extends RefreshablePlugin {

    /**
     * Callers accept a null excluded table. SourceExcludedItemsConstraint treats it as nothing
     * excluded, and resetAllSources skips it.
     */
    ItemPlayer getItemPlayer();

    Widget createSourceDetailedWidget();

    ThumbnailViewFactory getThumbnailViewFactory();

    /** Items of the device the user keeps out of the sync. */
    Table getExcludedMetadataTable();

    /** The labels (albums, playlists) of this source, or null. */
    QueryResult getLabelsForSource();

    boolean supportsShareOfItems();

    boolean getSupportsPostToFamilyHub();

    /** Null for sources that are not in the device's media store. */
    MediaSourcePluginScanner getMediaScanner();
}
