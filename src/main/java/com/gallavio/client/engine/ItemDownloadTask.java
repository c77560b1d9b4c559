/*
 * Looks up the item's GUID, name and size in the metadata table. It streams the content into a
 * ".part" file through a counting stream, renames that file onto the target and writes the path
 * back to the item's row. Each stage sends a DownloadTaskMessage: STARTED, then IN_PROGRESS on
 * each percentage change, then DONE or FAILED. The listener receives the same Progress objects as
 * the IN_PROGRESS messages.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads an item's content from the server to a local file, records the file as the item's
 * "item_path" and reports progress (listener and DownloadTaskMessage).
 */
public class ItemDownloadTask implements Runnable {

    private static final String TAG_LOG = ItemDownloadTask.class.getSimpleName();

    private final GallavioMediaSyncSource source;
    private final Long itemId;
    private final File target;
    private final boolean toGallery;
    private volatile ProgressListener progressListener;
    /**
     * Set as run() begins; volatile so other threads that poll isStarted() see the change.
     */
    private volatile boolean started;

    /** @param toGallery the media scanner is told of the file once it is downloaded */
    public ItemDownloadTask(GallavioMediaSyncSource source, Long itemId, File target, boolean toGallery) {
        this.source = source;
        this.itemId = itemId;
        this.target = target;
        this.toGallery = toGallery;
    }

    public GallavioMediaSyncSource getSyncSource() {
        return source;
    }

    public Long getItemId() {
        return itemId;
    }

    public File getTarget() {
        return target;
    }

    /** False while the task waits in the queue. */
    public boolean isStarted() {
        return started;
    }

    /** Null detaches the listener. */
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void run() {
        started = true;
        Table table = source.getMetadataTable();
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, table);
        String guid = MediaMetadataUtils.getString(item, MediaMetadata.GUID);
        String name = MediaMetadataUtils.getString(item, MediaMetadata.NAME);
        final long size = MediaMetadataUtils.getLong(item, MediaMetadata.SIZE);
        // Without a GUID there is nothing to fetch, so this sends FAILED with no progress and
        // deviceFull false.
        if (guid == null) {
            Log.error(TAG_LOG, "Item " + itemId + " is not on the server");
            send(TaskMessage.FAILED, name, null, false);
            return;
        }
        // getAbsoluteFile() gives a relative target a parent directory that can be created and
        // measured.
        File dir = target.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Checked only when the size is known (> 0); the FAILED message then carries deviceFull
        // true.
        if (dir != null && size > 0 && dir.getUsableSpace() < size) {
            send(TaskMessage.FAILED, name, null, true);
            return;
        }
        send(TaskMessage.STARTED, name, new Progress(0, size), false);
        // Writing to a side file keeps the target from ever holding partial content.
        File tmp = new File(target.getPath() + ".part");
        final String fullName = name;
        try {
            OutputStream out = new FilterOutputStream(new FileOutputStream(tmp)) {
                private long done = 0;
                // -1 matches no percentage, so the first write always reports.
                private int lastPercentage = -1;

                // Overridden because FilterOutputStream's own array write goes byte by byte
                // through write(int). This version passes the chunk on whole and counts it once.
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    count(len);
                }

                public void write(int b) throws IOException {
                    out.write(b);
                    count(1);
                }

                private void count(int n) {
                    done += n;
                    Progress p = new Progress(done, size);
                    // Reports only on a change. With size 2000, 300 bytes give 15%; a following 5
                    // bytes give 305*100/2000 = 15 again, so nothing is sent.
                    if (p.getPercentage() != lastPercentage) {
                        lastPercentage = p.getPercentage();
                        // The local copy means a concurrent setProgressListener(null) between the
                        // check and the call cannot cause a NullPointerException.
                        ProgressListener l = progressListener;
                        if (l != null) {
                            l.notifyProgress(p);
                        }
                        send(TaskMessage.IN_PROGRESS, fullName, p, false);
                    }
                }
            };
            try {
                source.downloadItemContent(guid, out);
            } finally {
                // Closing in finally releases the file even when the download throws.
                out.close();
            }
            // The old target is removed first because File.renameTo may fail when the destination
            // exists. A failed rename goes to the FAILED path.
            if (target.exists()) {
                target.delete();
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("Cannot move " + tmp + " to " + target);
            }
            // The row is read again after the download and is updated only when one comes back.
            Tuple row = MediaMetadataUtils.retrieveItemTuple(itemId, table);
            if (row != null) {
                row.setField(row.getColIndexOrThrow(MediaMetadata.ITEM_PATH), target.getAbsolutePath());
                table.update(row);
            }
            if (toGallery) {
                PlatformFactory.createMediaUtils().refreshMediaProvider(target.getAbsolutePath());
            }
            send(TaskMessage.DONE, name, new Progress(size, size), false);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot download item " + itemId, e);
            tmp.delete();
            // Space is measured again so that a disk that filled up during the download is
            // reported as deviceFull.
            boolean full = dir != null && size > 0 && dir.getUsableSpace() < size;
            send(TaskMessage.FAILED, name, null, full);
        }
    }

    private void send(int code, String name, Progress progress, boolean deviceFull) {
        BusService.sendMessage(new DownloadTaskMessage(source, itemId, code, MediaMetadata.ITEM_PATH,
                name, progress, deviceFull));
    }
}
