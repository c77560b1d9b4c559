package com.gallavio.android.controller;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.source.SourcePlugin;

/** The controller of a source's thumbnail bar on the home screen. */
public class AndroidSourceThumbnailsViewController extends SourceThumbnailsViewController {

    /**
     * Adds nothing to SourceThumbnailsViewController; all behaviour is inherited.
     */
    public AndroidSourceThumbnailsViewController(SourcePlugin sourcePlugin, Controller controller) {
        super(sourcePlugin, controller);
    }
}
