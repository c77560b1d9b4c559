/*
 * Returns the ThumbnailViewFactory to use for a given media type string.
 */
package com.gallavio.client.ui.view;

public interface ThumbnailViewFactoryProvider {

    ThumbnailViewFactory getThumbnailViewFactoryForType(String mediaType);
}
