package com.gallavio.client.source.local;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Keeps the files the user excluded out of the source's items.
 */
public class SourceExcludedItemsConstraint {

    private final SourcePlugin plugin;

    public SourceExcludedItemsConstraint(SourcePlugin plugin) {
        this.plugin = plugin;
    }

    /** The excluded-table row of the file, or null. */
    public Tuple findExcluded(File file) {
        Table excluded = plugin.getExcludedMetadataTable();
        // A source with no excluded table excludes nothing.
        return excluded == null ? null : MediaMetadataUtils.findItemForLocalFile(file, excluded);
    }

    public boolean isExcluded(File file) {
        return findExcluded(file) != null;
    }

    /** Takes the file out of the excluded items; true if it was there. */
    public boolean removeExclusion(File file) {
        Tuple row = findExcluded(file);
        if (row == null) {
            return false;
        }
        // Deletes by the row's key in the excluded table. The file's row in the items table is not
        // touched.
        plugin.getExcludedMetadataTable().delete(row.getKey());
        return true;
    }
}
