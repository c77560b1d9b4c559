package com.gallavio.client.ui.view;

import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.QueryResult;

/**
 * The summary strip of a source's latest thumbnails on the home screen.
 */
public interface SourceThumbnailsView extends Widget {

    void setSyncInProgress(boolean inProgress);

    void setMetadata(QueryResult metadata);

    void refreshMetadata();

    /**
     * destroy ends the view for good. pause and resume follow its host.
     */
    void destroy();

    void resume();

    void pause();

    SourceThumbnailsViewController getController();
}
