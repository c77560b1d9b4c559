package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * Binds item metadata to a cell for one media type.
 */
public interface ThumbnailViewBinder {

    /**
     * Binds the tuple to the cell and shows its local thumbnail; false if none could be shown.
     */
    boolean bindMetadataAndLocalThumbnail(ThumbnailView item, Tuple tuple, ThumbnailView.BindToken token);
}
