package com.gallavio.client.source.util;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

/**
 * Helpers for music items.
 */
public class MusicTrackUtils {

    /** The track title, else the item name without its extension; null when neither is known. */
    public static String getTrackName(Tuple item) {
        String title = MediaMetadataUtils.getString(item, MediaMetadata.TRACK_TITLE);
        // A blank title counts as missing, but a non-blank title is returned untrimmed.
        if (title != null && title.trim().length() > 0) {
            return title;
        }
        String name = MediaMetadataUtils.getString(item, MediaMetadata.NAME);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".mp3" whole; "song.live.mp3" gives "song.live".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
