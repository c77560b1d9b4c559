/*
 * Container that returns whichever refreshable plugin view is current.
 */
package com.gallavio.client.ui.view;

public interface RefreshablePluginViewContainer {

    RefreshablePluginView getCurrentRefreshableView();
}
