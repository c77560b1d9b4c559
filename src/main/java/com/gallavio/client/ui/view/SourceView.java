/*
 * Widget tied to one source plugin, with refresh state and posting to the UI thread.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Widget;

public interface SourceView extends RefreshablePluginView, Widget {

    SourcePlugin getSourcePlugin();

    void runOnUIThread(Runnable runnable);
}
