package com.gallavio.android.source.media;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Watches the device's media store collection of a media source: on start and on every change it
 * scans for new items. New items are taken into the source and start a push refresh of it (their
 * upload), unless the user turned the automatic import off, in which case they are recorded as
 * excluded.
 */
public class MediaStorageHandler {

    private static final String TAG_LOG = MediaStorageHandler.class.getSimpleName();

    private final Context context;
    private final Uri mediaStoreUri;
    private final MediaSourcePluginScanner scanner;
    private final RefreshablePlugin plugin;
    private ContentObserver observer;

    public MediaStorageHandler(Context context, Uri mediaStoreUri, MediaSourcePluginScanner scanner,
            RefreshablePlugin plugin) {
        this.context = context;
        this.mediaStoreUri = mediaStoreUri;
        this.scanner = scanner;
        this.plugin = plugin;
    }

    public synchronized void startFileStorageMonitor() {
        // A second start does nothing, so each handler makes only one observer and one thread.
        if (observer != null) {
            return;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Watching " + mediaStoreUri);
        }
        // Change notices are handled on this thread, so the scans they start stay off the caller's
        // thread. For example, the images collection gives "storage-media".
        HandlerThread thread = new HandlerThread("storage-" + mediaStoreUri.getLastPathSegment());
        thread.start();
        observer = new ContentObserver(new Handler(thread.getLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                scan();
            }
        };
        // True also reports changes to uris under the collection, such as a single item's.
        context.getContentResolver().registerContentObserver(mediaStoreUri, true, observer);
        // The first scan runs at once, on the calling thread.
        scan();
    }

    private void scan() {
        MediaScannerOptions options = new MediaScannerOptions();
        options.scanFromMediaProvider = true;
        options.fallbackToFileSystem = true;
        // This is read on every scan, so a change to the import setting applies from the next
        // change notice.
        options.excludeAllNewItems = !Controller.getInstance().getConfiguration().isAutomaticImportItemsIntoDigitalLife();
        if (scanner.scanNow(options) > 0 && !options.excludeAllNewItems) {
            Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
            plugins.addElement(plugin);
            Controller.getInstance().getRefreshTrigger().start(RefreshTrigger.PUSH, plugins);
        }
    }
}
