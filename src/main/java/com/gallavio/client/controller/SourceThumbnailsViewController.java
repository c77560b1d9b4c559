/*
 * Feeds one source's thumbnail bar on the home screen. The title, empty text and counter come from
 * the source plugin and localization. The binder fills each cell from the plugin's metadata table,
 * and openSource shows the main screen for a given plugin.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 * The bar of a source's latest thumbnails on the home screen.
 */
public class SourceThumbnailsViewController {

    protected final SourcePlugin sourcePlugin;
    protected final Controller controller;

    public SourceThumbnailsViewController(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
    }

    public String getTitle() {
        return sourcePlugin.getLabel();
    }

    /** Shows all the items of the source. */
    public void openSource(SourcePlugin plugin) {
        // The plugin argument, not this controller's sourcePlugin, goes to the main screen.
        controller.getDisplayManager().showScreen(AppFlowNavigator.MAIN_SCREEN_ID, plugin);
    }

    public ThumbnailViewFactory getThumbnailViewFactory(Screen screen) {
        // The screen argument is not used; the factory always comes from the source plugin.
        return sourcePlugin.getThumbnailViewFactory();
    }

    /** Fills each cell from the item's full row. */
    public ThumbnailViewBinder createThumbnailViewBinder() {
        return new ThumbnailViewBinder() {
            public boolean bindMetadataAndLocalThumbnail(ThumbnailView item, Tuple tuple, ThumbnailView.BindToken token) {
                // The row key is cast to Long, so the bar's tuples must be keyed by item id. When
                // no full row is found, the cursor's own tuple is shown.
                Tuple full = MediaMetadataUtils.retrieveItemTuple((Long) tuple.getKey(), getMetadataTable());
                item.setItemMetadata(full != null ? full : tuple);
                item.showRealImage(token);
                // Always false: no cell in this bar is treated as a folder.
                return false;
            }
        };
    }

    public Table getMetadataTable() {
        return sourcePlugin.getMetadataTable();
    }

    /** Media thumbnails are loaded in the background. */
    public boolean getUseAsyncLoader() {
        return sourcePlugin.isMedia();
    }

    public String computeSourceCounter(int count) {
        // Zero or a negative count gives an empty string, so no counter shows; 12 gives "12".
        return count > 0 ? String.valueOf(count) : "";
    }

    public String getEmptyViewText() {
        return controller.getLocalization().getLanguageWithSource("home_source_empty", sourcePlugin.getTag());
    }
}
