package com.gallavio.client.source.metadata;

import com.gallavio.client.localization.Localization;
import com.gallavio.storage.Tuple;

import java.util.Vector;

/**
 * Holds the rows (column, label, value) of an item's information panel.
 */
public class MetadataItemInfoFactory {

    /**
     * column names the source column of the row, key is its localized label and value its text;
     * key and value may be null.
     */
    public static class MetadataInfo {

        public String column;
        public String key;
        public String value;

        public MetadataInfo(String column, String key, String value) {
            this.column = column;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * The rows of an item's panel: its name, date, the services it was published to (names
     * separated by commas) and, for a copyrighted item, the copyright mark.
     */
    public static MetadataInfo[] createMetadataInfos(Tuple item, Localization localization) {
        Vector<MetadataInfo> infos = new Vector<MetadataInfo>();
        // The name row always comes first and has no label, even when the name is undefined and
        // value is null.
        infos.add(new MetadataInfo(MediaMetadata.NAME, null, MediaMetadataUtils.getString(item, MediaMetadata.NAME)));
        long date = MediaMetadataUtils.getLong(item, MediaMetadata.CREATION_DATE);
        // An undefined date reads as -1, so a missing or zero date leaves the row out.
        if (date > 0) {
            infos.add(new MetadataInfo(MediaMetadata.CREATION_DATE, localization.getLanguage("open_item_detail_date"),
                    localization.getDateFormattedLikeOSSettings(date)));
        }
        // The published row is always present; its value is null when nothing was exported.
        infos.add(new MetadataInfo(MediaMetadata.EXPORTED, localization.getLanguage("open_item_detail_published"),
                MediaMetadataUtils.getString(item, MediaMetadata.EXPORTED)));
        if (MediaMetadataUtils.isCopyrighted(item)) {
            // This row has no column of its own and uses UPLOAD_CONTENT_STATUS as its id.
            infos.add(new MetadataInfo(MediaMetadata.UPLOAD_CONTENT_STATUS,
                    localization.getLanguage("open_item_copyrighted_label"),
                    localization.getLanguage("open_item_copyrighted_value")));
        }
        return infos.toArray(new MetadataInfo[infos.size()]);
    }
}
