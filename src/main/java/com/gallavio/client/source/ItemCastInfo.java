/*
 * Builds what a cast receiver needs for one item. setTuple() chooses the current metadata row, and
 * the URL, title, artist, album and MIME type getters all read from that row. The item's GUID
 * becomes the id parameter of a media/download URL built by the SapiHandler. itemIdentifier can
 * also resolve a row by its local id through the metadata table.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Vector;

/**
 * What a cast receiver needs to play an item of a plugin: the server URL of its content, its
 * type and title. Items are identified by their server id.
 */
public class ItemCastInfo {

    private static final String TAG_LOG = ItemCastInfo.class.getSimpleName();

    /** Metadata key of the title shown by the receiver. */
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";
    public static final String KEY_ALBUM = "com.google.android.gms.cast.metadata.ALBUM_TITLE";

    private final SapiHandler sapiHandler;
    private final Table metadata;
    private final int mediaType;
    private final String defaultContentType;
    /**
     * Every no-argument getter reads whatever row was set last, so set it before asking for the
     * URL or the fields.
     */
    private Tuple tuple;

    /**
     * @param mediaType the receiver's media type (1 movie, 3 music track, 4 photo)
     * @param defaultContentType the MIME type used when an item has none
     */
    public ItemCastInfo(SapiHandler sapiHandler, Table metadata, int mediaType, String defaultContentType) {
        this.sapiHandler = sapiHandler;
        this.metadata = metadata;
        this.mediaType = mediaType;
        this.defaultContentType = defaultContentType;
    }

    public void setTuple(Tuple tuple) {
        this.tuple = tuple;
    }

    /** The URL the receiver downloads the content from, or null for an item not on the server. */
    public String getItemUrl() {
        return contentUrl(itemIdentifier());
    }

    /**
     * Returns the same download URL as getItemUrl().
     */
    public String getPreviewURL() {
        return contentUrl(itemIdentifier());
    }

    public HashMap<String, String> getItemMetadataFields() {
        // Returns null when no row has been set. Otherwise the title is always present, as an
        // empty string when the row has no name, while artist and album are added only when the
        // row has them.
        if (tuple == null) {
            return null;
        }
        HashMap<String, String> fields = new HashMap<String, String>();
        String name = MediaMetadataUtils.getString(tuple, MediaMetadata.NAME);
        fields.put(KEY_TITLE, name == null ? "" : name);
        String artist = MediaMetadataUtils.getString(tuple, MediaMetadata.TRACK_ARTIST);
        if (artist != null) {
            fields.put(KEY_ARTIST, artist);
        }
        String album = MediaMetadataUtils.getString(tuple, MediaMetadata.TRACK_ALBUM);
        if (album != null) {
            fields.put(KEY_ALBUM, album);
        }
        return fields;
    }

    public String getItemContentType() {
        String mime = MediaMetadataUtils.getString(tuple, MediaMetadata.MIME_TYPE);
        // Falls back to the type given to the constructor when the row has no MIME type.
        return mime != null ? mime : defaultContentType;
    }

    public int getMediaType() {
        return mediaType;
    }

    /** The server id of the item set with setTuple(). */
    public String itemIdentifier() {
        return itemIdentifier(tuple);
    }

    public String itemIdentifier(Long itemId) {
        // Looks up the row by its local id in the metadata table, then reads that row's GUID.
        return itemIdentifier(MediaMetadataUtils.retrieveItemTuple(itemId, metadata));
    }

    public String itemIdentifier(Tuple item) {
        return MediaMetadataUtils.getString(item, MediaMetadata.GUID);
    }

    private String contentUrl(String guid) {
        if (guid == null) {
            return null;
        }
        Vector<String> params = new Vector<String>();
        // The GUID is the only parameter, e.g. GUID abc gives id=abc.
        params.addElement("id=" + guid);
        try {
            return sapiHandler.buildUrl("media", "download", params);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot build the url of " + guid, e);
            return null;
        }
    }
}
