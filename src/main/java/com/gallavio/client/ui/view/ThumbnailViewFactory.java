/*
 * Single-method factory that supplies ThumbnailView cells to a grid.
 */
package com.gallavio.client.ui.view;

public interface ThumbnailViewFactory {

    ThumbnailView createThumbnailView();
}
