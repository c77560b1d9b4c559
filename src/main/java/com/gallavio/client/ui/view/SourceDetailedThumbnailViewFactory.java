package com.gallavio.client.ui.view;

import com.gallavio.client.ui.Screen;

/**
 * Creates a source's thumbnails for a grid hosted by another screen (the family grid).
 */
public class SourceDetailedThumbnailViewFactory implements ThumbnailViewFactory {

    private final ThumbnailViewFactory sourceFactory;
    private final Screen screen;

    public SourceDetailedThumbnailViewFactory(ThumbnailViewFactory sourceFactory, Screen screen) {
        this.sourceFactory = sourceFactory;
        this.screen = screen;
    }

    /**
     * The screen that hosts the grid, not the source's own screen.
     */
    public Screen getScreen() {
        return screen;
    }

    /**
     * Cells come from the wrapped source factory unchanged. Only the hosting screen differs.
     */
    public ThumbnailView createThumbnailView() {
        return sourceFactory.createThumbnailView();
    }
}
