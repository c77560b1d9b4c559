/*
 * Grid controller for the selective upload screen. It reuses the chronological full view's data
 * loading and adds a check of the selected items against the source's upload size limit.
 */
package com.gallavio.android.activities;

import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.storage.Tuple;

import java.util.Collection;
import java.util.Vector;

/** The picture/video grid of the selective upload screen. */
public class AndroidChronologicalSelectiveUploadViewController extends AndroidChronologicalFullViewController
        implements SelectiveUploadViewController {

    public AndroidChronologicalSelectiveUploadViewController(AndroidSourceSelectiveUploadView view,
            Controller controller) {
        super(view, controller);
    }

    public int getSelectedIllicitItemsCount() {
        return getSelectedIllicitItemsIds().size();
    }

    public Vector<Long> getSelectedIllicitItemsIds() {
        // Checks the current selection against the config of this grid's own source plugin.
        return getIllicitItems(this, getSelectedItemsIds(), sourcePlugin.getConfig());
    }

    public void notifyScanCompleted() {
        // A finished scan reloads the data set so that newly found items appear in the grid.
        reloadDataSetAndUpdateView();
    }

    /** The items bigger than the largest size the source accepts for upload. */
    public static Vector<Long> getIllicitItems(FullSourceViewController grid, Collection<Long> ids,
            RefreshablePluginConfig config) {
        Vector<Long> illicit = new Vector<Long>();
        // Only a media source config carries a limit; any other config, or a limit of zero or
        // less, means no limit and returns an empty list.
        long max = config instanceof MediaSourcePluginConfig ? ((MediaSourcePluginConfig) config).getMaxItemSize() : 0;
        if (max <= 0) {
            return illicit;
        }
        for (Long id : ids) {
            Tuple t = grid.getTupleForItemId(id);
            // Items with no tuple or an undefined size are never listed. With a limit of 10 MB, a
            // 12 MB item is listed and an item of exactly 10 MB is not.
            if (t != null && !t.isUndefined(t.getColIndexOrThrow("size"))
                    && t.getLongField(t.getColIndexOrThrow("size")) > max) {
                illicit.add(id);
            }
        }
        return illicit;
    }
}
