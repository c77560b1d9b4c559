/*
 * Joins the thumbnail grid with the source view contract and narrows getController to
 * FullSourceViewController. Metadata and folders are passed in as untyped objects, and each can be
 * marked active. reportToMonitor sends a tag, with or without parameters.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

import java.util.HashMap;

/**
 * The full grid of one source: items (metadata) and folders.
 */
public interface FullSourceView extends ThumbnailsGridView, SourceView {

    FullSourceViewController getController();

    void updateMetadata(Object metadata);

    void updateFolders(Object folders);

    void setMetadataActive(boolean active);

    void setFoldersActive(boolean active);

    void reportToMonitor(String tag, HashMap<String, String> params);

    void reportToMonitor(String tag);
}
