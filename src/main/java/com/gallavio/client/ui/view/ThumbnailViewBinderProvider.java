/*
 * Returns the ThumbnailViewBinder to use for a given media type string.
 */
package com.gallavio.client.ui.view;

public interface ThumbnailViewBinderProvider {

    ThumbnailViewBinder getThumbnailViewBinderForType(String mediaType);
}
