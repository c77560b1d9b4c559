/*
 * Counts rows in source plugins' storage tables, treating excluded-metadata rows as unprotected
 * items and synced metadata rows as protected items. It can also start a media scan of every media
 * source. computeUnprotectedItemsCount keeps the configuration's device-wide unprotected flag in
 * step, checking the other media sources when the given plugin has none. All counting goes through
 * count(), which opens and closes the table and turns any failure into zero.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

/**
 * Counts the media items of this device that are backed up (protected) and those that are not
 * (unprotected: found on the device but excluded from the user's account), and keeps the
 * "this device has unprotected items" flag of the configuration up to date.
 */
public class UnprotectedItemsNotifier {

    private static final String TAG_LOG = UnprotectedItemsNotifier.class.getSimpleName();

    /** The media sources of this device: pictures, videos, music. */
    static final int[] MEDIA_SOURCE_IDS = {16, 128, 512};

    private final Controller controller;
    private final Configuration configuration;

    public UnprotectedItemsNotifier(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /**
     * Scans the device media of every media source; new items are kept out of the account until
     * the user uploads them. The scanners announce start and end with a ScanMessage.
     */
    public void triggerMediaScan(boolean fallbackToFileSystem) {
        // Sources without a plugin or a media scanner are skipped silently.
        for (int id : MEDIA_SOURCE_IDS) {
            SourcePlugin plugin = controller.getSourcePluginManager().getSourcePlugin(id);
            MediaSourcePluginScanner scanner = plugin != null ? plugin.getMediaScanner() : null;
            if (scanner != null) {
                MediaScannerOptions options = new MediaScannerOptions();
                options.scanFromMediaProvider = true;
                options.fallbackToFileSystem = fallbackToFileSystem;
                options.excludeAllNewItems = true;
                options.checkExcludedMetadataIntegrity = true;
                scanner.scan(options);
            }
        }
    }

    public int computeUnprotectedItemsCount(SourcePlugin plugin) {
        // A null plugin counts as zero but still triggers the check of the other sources below.
        int count = plugin == null ? 0 : count(plugin.getExcludedMetadataTable(), false);
        boolean any = count > 0;
        // Stops at the first other source that has excluded rows, and skips the plugin passed in
        // so its rows are not read twice. Example: the plugin has 0 and another media source has
        // 3, so the flag becomes true while the method returns 0.
        for (int i = 0; !any && i < MEDIA_SOURCE_IDS.length; i++) {
            SourcePlugin other = controller.getSourcePluginManager().getSourcePlugin(MEDIA_SOURCE_IDS[i]);
            any = other != null && other != plugin && count(other.getExcludedMetadataTable(), false) > 0;
        }
        // Saved only when the flag actually flips, which avoids a configuration write on every
        // call.
        if (any != configuration.thisDeviceHaveUnprotectedItem()) {
            configuration.setThisDeviceHaveUnprotectedItem(any);
            configuration.save();
        }
        // Only the given plugin's count is returned, never the device total.
        return count;
    }

    public int computeProtectedItemsCount(SourcePlugin plugin) {
        return plugin == null ? 0 : count(plugin.getMetadataTable(), true);
    }

    /** @return the rows of the table; with onlySynced, only the rows not deleted and not dirty */
    private int count(Table table, boolean onlySynced) {
        if (table == null) {
            return 0;
        }
        QueryResult result = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            if (onlySynced) {
                // Protected means not deleted and without pending content changes. A missing
                // column throws, and the count falls back to zero.
                filter.setValueFilter(table.getColIndexOrThrow("deleted"), false, QueryFilter.EQUAL, 0L);
                filter.setValueFilter(table.getColIndexOrThrow("dirty_content"), false, QueryFilter.EQUAL, 0L);
            }
            result = table.query(filter, -1, true);
            return result.getCount();
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Cannot count items", t);
            return 0;
        } finally {
            // The result is closed before the table. A failing table close is only logged, so it
            // cannot replace the count already being returned.
            if (result != null) {
                result.close();
            }
            try {
                table.close();
            } catch (Throwable t) {
                Log.error(TAG_LOG, "Cannot close table", t);
            }
        }
    }
}
