/*
 * Scans one source plugin's files and records the ones not yet known. scan runs scanNow on a new
 * thread; scanNow is synchronized, so scans on the same scanner run one at a time. scanNow posts
 * ScanMessage STARTED, collects files from the media store and, when that gave none and the option
 * allows, from the DCIM directories. It then inserts a row for each file found in neither the
 * metadata table nor the excluded table, adds device details and posts a MetadataBusMessage
 * INSERT. COMPLETED is posted even after a failure.
 */
package com.gallavio.client.source.scanner;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.util.Vector;

/**
 * Finds the source's files on the device (media store, else the camera folders) and records the
 * new ones among the items to upload or among the excluded items. Posts ScanMessage 0 then 1.
 */
public class MediaSourcePluginScanner {

    private static final String TAG_LOG = MediaSourcePluginScanner.class.getSimpleName();

    private final Context context;
    private final SourcePlugin plugin;
    private final MediaMetadata metadata;
    /**
     * Collection read by readMediaStore; it is used only when scanFromMediaProvider is set.
     */
    private final Uri mediaStoreUri;

    /**
     * @param mediaStoreUri the media store collection of the source (e.g. the external images)
     */
    public MediaSourcePluginScanner(Context context, SourcePlugin plugin, MediaMetadata metadata, Uri mediaStoreUri) {
        this.context = context;
        this.plugin = plugin;
        this.metadata = metadata;
        this.mediaStoreUri = mediaStoreUri;
    }

    /** Runs the scan on a background thread. */
    public void scan(final MediaScannerOptions options) {
        // Each call starts its own thread; overlapping calls wait on scanNow's lock instead of
        // running together.
        new Thread("scan-" + plugin.getTag()) {
            public void run() {
                scanNow(options);
            }
        }.start();
    }

    /** Runs the scan on the calling thread; returns the number of new files recorded. */
    public synchronized int scanNow(MediaScannerOptions options) {
        BusService.sendMessage(new ScanMessage(plugin, ScanMessage.STARTED));
        int added = 0;
        try {
            // files and mediaStoreIds are parallel: element i of one belongs to element i of the
            // other, and files found by walk have a null id.
            Vector<File> files = new Vector<File>();
            Vector<Long> mediaStoreIds = new Vector<Long>();
            if (options.scanFromMediaProvider) {
                readMediaStore(files, mediaStoreIds);
            }
            // The directory walk runs only when the media store yielded nothing, so it never adds
            // to a partly filled list from the media store.
            if (files.isEmpty() && options.fallbackToFileSystem) {
                for (String dir : new AndroidMediaUtils(context).getDCIMDirectoriesPath()) {
                    walk(new File(dir), files, mediaStoreIds);
                }
            }
            Table excludedTable = plugin.getExcludedMetadataTable();
            // Null when the plugin has no excluded table; excludeAllNewItems then has no effect
            // and new files go to the main metadata.
            MediaMetadata excluded = excludedTable == null ? null : new MediaMetadata(excludedTable);
            for (int i = 0; i < files.size(); i++) {
                File file = files.elementAt(i);
                // A file already recorded in either table is skipped, so a repeated scan passes
                // over what earlier scans recorded.
                if (MediaMetadataUtils.findItemForLocalFile(file, metadata.getTable()) != null
                        || (excludedTable != null && MediaMetadataUtils.findItemForLocalFile(file, excludedTable) != null)) {
                    continue;
                }
                MediaMetadata target = options.excludeAllNewItems && excluded != null ? excluded : metadata;
                Tuple row = target.createRowForLocalFile(file);
                // Files found by walk store a null media store id.
                MediaMetadata.set(row, MediaMetadata.MEDIA_STORE_ID, mediaStoreIds.elementAt(i));
                // Inserted before addDeviceDetails, which then updates this same row with its
                // thumbnail path and details.
                target.getTable().insert(row);
                addDeviceDetails(target.getTable(), row, mediaStoreIds.elementAt(i));
                BusService.sendMessage(new MetadataBusMessage(plugin, target.getTable(), MetadataBusMessage.INSERT,
                        (Long) row.getKey()));
                // Counts inserted rows only. If an exception stops the loop after 3 of 10 files,
                // scanNow returns 3.
                added++;
            }
            if (options.checkExcludedMetadataIntegrity && excludedTable != null) {
                // Runs after the new rows are recorded, and only when the plugin has an excluded
                // table.
                dropMissing(excludedTable);
            }
        } catch (Exception e) {
            // Any failure ends the scan and is only logged; the caller sees it only as a lower
            // count.
            Log.error(TAG_LOG, "Scan of " + plugin.getTag() + " failed", e);
        } finally {
            // In finally so listeners waiting for COMPLETED get it after a failure too.
            BusService.sendMessage(new ScanMessage(plugin, ScanMessage.COMPLETED));
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Scan of " + plugin.getTag() + " found " + added + " new files");
        }
        return added;
    }

    /**
     * Adds what the device knows of a new item: the thumbnail of a picture or video, the duration
     * of a video, the artist, album and duration of a track.
     */
    private void addDeviceDetails(Table table, Tuple row, Long mediaStoreId) {
        String type = plugin.getSapiDataType();
        String path = MediaMetadataUtils.getString(row, MediaMetadata.ITEM_PATH);
        MediaMetadata.set(row, MediaMetadata.THUMBNAIL_PATH,
                MediaMetadataUtils.createThumbnail(path, type, table.getName() + "-" + row.getKey()));
        try {
            AndroidMediaUtils mediaUtils = new AndroidMediaUtils(context);
            // A video duration needs the media store id, so videos found by the directory walk get
            // none.
            if ("video".equals(type) && mediaStoreId != null) {
                MediaMetadata.set(row, MediaMetadata.DURATION, Long.valueOf(mediaUtils.getVideoDuration(mediaStoreId.longValue())));
            } else if ("music".equals(type)) {
                MediaUtils.MusicContentMetadata tags = mediaUtils.getMusicMetadata(path);
                MediaMetadata.set(row, MediaMetadata.TRACK_ARTIST, tags.artist);
                MediaMetadata.set(row, MediaMetadata.TRACK_ALBUM, tags.album);
                // A missing duration tag leaves DURATION unset, while artist and album are written
                // even when null.
                if (tags.duration != null) {
                    MediaMetadata.set(row, MediaMetadata.DURATION, Long.valueOf(tags.duration));
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read the media details of " + path, e);
        }
        // Runs even when reading the details failed, so the thumbnail path set above is still
        // saved.
        table.update(row);
    }

    private void readMediaStore(Vector<File> files, Vector<Long> ids) {
        Cursor cursor = null;
        try {
            cursor = new AndroidMediaUtils(context).getAllMediaItemsFromProvider(mediaStoreUri, null);
            // No cursor means no media store data: files stays empty and the directory walk may
            // run.
            if (cursor == null) {
                return;
            }
            int idIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataIdx);
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                // Keeps only existing regular files accepted by isSupported, each once. The id is
                // added in the same step so the two vectors stay aligned.
                if (file.isFile() && isSupported(file) && !files.contains(file)) {
                    files.addElement(file);
                    ids.addElement(Long.valueOf(cursor.getLong(idIdx)));
                }
            }
        } catch (Exception e) {
            // Errors are logged, and the files read before them are kept.
            Log.error(TAG_LOG, "Cannot read the media store " + mediaStoreUri, e);
        } finally {
            // Closed in finally even when reading fails partway.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void walk(File dir, Vector<File> files, Vector<Long> ids) {
        File[] children = dir.listFiles();
        // listFiles gives null for a missing or unreadable directory, which quietly ends that
        // branch.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Directories whose name starts with a dot are not entered, but files with such
                // names are still checked by isSupported.
                if (!child.getName().startsWith(".")) {
                    walk(child, files, ids);
                }
            } else if (isSupported(child) && !files.contains(child)) {
                files.addElement(child);
                // The null id keeps the vectors aligned, since walked files have no media store
                // id.
                ids.addElement(null);
            }
        }
    }

    private boolean isSupported(File file) {
        // Sources other than GallavioMediaSyncSource accept every file.
        if (plugin.getSyncSource() instanceof GallavioMediaSyncSource) {
            return ((GallavioMediaSyncSource) plugin.getSyncSource()).isSupported(file);
        }
        return true;
    }

    private void dropMissing(Table table) {
        // Keys are collected first and deleted only after the query result is closed, so the table
        // is not changed while it is being read.
        Vector<Object> gone = new Vector<Object>();
        QueryResult rows = table.query(null, -1, true);
        try {
            while (rows.hasMoreElements()) {
                Tuple row = rows.nextElement();
                String path = MediaMetadataUtils.getString(row, MediaMetadata.ITEM_PATH);
                // A row with no path counts as missing and is dropped as well.
                if (path == null || !new File(path).exists()) {
                    gone.addElement(row.getKey());
                }
            }
        } finally {
            rows.close();
        }
        for (Object key : gone) {
            table.delete(key);
        }
    }
}
