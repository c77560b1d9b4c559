/*
 * Resolves one item of a source to something playable. The item's metadata row is read again from
 * the plugin's table on every call, so the local path and file existence stay current.
 * refreshLocationsFromServer fetches the remote URL, MIME type and transcoding flag into the
 * shared FullItem under its lock. FullItem's getters prefer the local file, then the server data,
 * then the plugin's cast URL.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Where one item of a source can be played from: its local file when the device holds it,
 * otherwise its copy on the server.
 */
public class ItemLocation {

    private static final String TAG_LOG = ItemLocation.class.getSimpleName();

    private final Long itemId;
    private final RefreshablePlugin plugin;
    private final FullItem fullItem = new FullItem();

    public ItemLocation(Long itemId, RefreshablePlugin plugin) {
        this.itemId = itemId;
        this.plugin = plugin;
    }

    public Long getId() {
        return itemId;
    }

    /** The plugin whose metadata table holds the item. */
    public RefreshablePlugin getRefreshablePlugin() {
        return plugin;
    }

    /** @return the item's metadata row, or null if the item is gone */
    public Tuple getTuple() {
        // An ItemLocation with no id, such as the placeholder ItemPlayer returns when nothing is
        // playing, never has a row.
        if (itemId == null || plugin == null) {
            return null;
        }
        return MediaMetadataUtils.retrieveItemTuple(itemId, plugin.getMetadataTable());
    }

    public FullItem getFullItem() {
        return fullItem;
    }

    /**
     * Reads the item's remote state (playable URL, content type, transcoding) from the server.
     * Failures leave the last known state.
     */
    public void refreshLocationsFromServer() {
        // Nothing is fetched for an item with no remote id column value, for example one never
        // uploaded.
        Tuple tuple = getTuple();
        String remoteId = tuple == null ? null : stringField(tuple, FamilyHubActionHandler.REMOTE_ID_COLUMN);
        if (remoteId == null) {
            return;
        }
        try {
            Configuration configuration = Controller.getInstance().getConfiguration();
            Vector<String> params = new Vector<String>();
            params.add("type=" + plugin.getSapiDataType());
            params.add("id=" + remoteId);
            // This is a blocking network request, so callers should keep it off the UI thread.
            JSONObject response = PropertiesHandler.query(configuration, "media", "get", params, null, "GET");
            JSONObject data = response != null ? response.optJSONObject("data") : null;
            JSONArray items = data != null ? data.optJSONArray("items") : null;
            if (items != null && items.length() > 0) {
                // Only the first item returned is used.
                JSONObject item = items.getJSONObject(0);
                // Locking on fullItem is the same lock that FullItem's synchronized methods and
                // blocks take, so readers see all three fields from the same response.
                synchronized (fullItem) {
                    fullItem.remoteUrl = item.optString("url");
                    fullItem.remoteMimeType = item.optString("mimetype");
                    // Transcoding counts as in progress only when the status is exactly
                    // "transcoding".
                    fullItem.transcoding = "transcoding".equals(item.optString("status"));
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read item " + itemId + " from the server", e);
        }
    }

    /**
     * Returns null both when the column is missing (getColIndexOrThrow throws) and when its value
     * is undefined.
     */
    private static String stringField(Tuple tuple, String column) {
        try {
            return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(column));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The item's content: local file or remote copy. */
    public class FullItem {
        /**
         * An empty string means no server data has been read yet, and the getters then fall back
         * to other sources.
         */
        private String remoteUrl = "";
        private String remoteMimeType = "";
        private boolean transcoding;

        public synchronized boolean isTranscodingInProgress() {
            return transcoding;
        }

        /** @return whether the item's content is on the device */
        public boolean isLocal() {
            String path = getLocalPath();
            // Checks the file system on each call, so a file deleted after sync makes the item
            // remote again.
            return path != null && new File(path).exists();
        }

        /** @return the local file when present, else the remote URL */
        public String getPlayablePath() {
            // Lookup order: an existing local file, then the server URL, then the URL the plugin's
            // cast info builds from the row. If none applies, the result is the empty string.
            if (isLocal()) {
                return getLocalPath();
            }
            synchronized (this) {
                if (remoteUrl.length() > 0) {
                    return remoteUrl;
                }
            }
            ItemCastInfo castInfo = plugin.getItemCastInfo();
            Tuple tuple = getTuple();
            if (castInfo != null && tuple != null) {
                castInfo.setTuple(tuple);
                return castInfo.getItemUrl();
            }
            return "";
        }

        /**
         * Uses the server's MIME type first, otherwise guesses from the "name" column or the local
         * path; for example "beach.jpg" gives "image/jpeg". The result is null when there is no
         * name or the extension is unknown.
         */
        public String getOrInferMimeType() {
            synchronized (this) {
                if (remoteMimeType.length() > 0) {
                    return remoteMimeType;
                }
            }
            Tuple tuple = getTuple();
            String name = tuple == null ? null : stringField(tuple, "name");
            if (name == null) {
                name = getLocalPath();
            }
            return name == null ? null : URLConnection.guessContentTypeFromName(name);
        }

        private String getLocalPath() {
            Tuple tuple = getTuple();
            String path = tuple == null ? null : stringField(tuple, "item_path");
            if (path != null && path.startsWith("file://")) {
                path = path.substring("file://".length());
            }
            return path;
        }
    }
}
