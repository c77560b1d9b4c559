package com.gallavio.client.engine;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background queue of network jobs (content downloads, profile picture upload), run by a few
 * threads, higher priority first. Download tasks stay findable while pending or running.
 */
public class NetworkTaskExecutor {

    private static final String TAG_LOG = NetworkTaskExecutor.class.getSimpleName();
    private static final int THREADS = 2;

    private final ThreadPoolExecutor executor;
    private final Vector<ItemDownloadTask> downloads = new Vector<ItemDownloadTask>();
    private long sequence = 0;

    public NetworkTaskExecutor() {
        // Core and maximum sizes are equal, and with an unbounded queue the pool never grows, so
        // at most THREADS tasks run at once.
        executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>());
        // Idle threads stop after 30 seconds, so a quiet executor holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * @param priority higher runs first
     * @param maxRetries times the task runs again when it throws
     */
    public void scheduleTaskWithPriority(Runnable task, int priority, int maxRetries) {
        long seq;
        synchronized (this) {
            // Sequence numbers break priority ties in submission order.
            seq = sequence++;
        }
        executor.execute(new QueuedTask(task, priority, maxRetries, seq));
    }

    /** Schedules the download of an item's content to target, or returns the one already pending. */
    public ItemDownloadTask scheduleItemDownload(GallavioMediaSyncSource source, Long itemId, File target) {
        return scheduleItemDownload(source, itemId, target, false);
    }

    /** @param toGallery the media scanner is told of the file once it is downloaded */
    public ItemDownloadTask scheduleItemDownload(GallavioMediaSyncSource source, Long itemId, File target, boolean toGallery) {
        // The lookup and the add share one lock, so two calls for the same item cannot both
        // schedule a download.
        synchronized (downloads) {
            ItemDownloadTask existing = findItemDownloadTask(itemId.longValue(), source);
            if (existing != null) {
                return existing;
            }
            ItemDownloadTask task = new ItemDownloadTask(source, itemId, target, toGallery);
            downloads.addElement(task);
            // Downloads run at priority 50 with no retries.
            scheduleTaskWithPriority(task, 50, 0);
            return task;
        }
    }

    /** The pending or running download of the item, or null. */
    public ItemDownloadTask findItemDownloadTask(long itemId, SyncSource syncSource) {
        synchronized (downloads) {
            for (int i = 0; i < downloads.size(); i++) {
                ItemDownloadTask t = downloads.elementAt(i);
                // The source is matched by identity, not equals.
                if (t.getSyncSource() == syncSource && t.getItemId().longValue() == itemId) {
                    return t;
                }
            }
        }
        return null;
    }

    private void taskEnded(Runnable task) {
        if (task instanceof ItemDownloadTask) {
            // Removed after the last attempt, failed or not, so a later request schedules a new
            // download.
            downloads.removeElement(task);
        }
    }

    private class QueuedTask implements Runnable, Comparable<QueuedTask> {

        private final Runnable task;
        private final int priority;
        private final long seq;
        private int retriesLeft;

        QueuedTask(Runnable task, int priority, int retries, long seq) {
            this.task = task;
            this.priority = priority;
            this.retriesLeft = retries;
            this.seq = seq;
        }

        public void run() {
            while (true) {
                try {
                    task.run();
                    break;
                } catch (RuntimeException e) {
                    Log.error(TAG_LOG, "Network task failed", e);
                    // maxRetries 2 allows up to 3 runs. Retries start at once on the same thread,
                    // with no delay, and only RuntimeExceptions trigger a retry.
                    if (retriesLeft-- <= 0) {
                        break;
                    }
                }
            }
            taskEnded(task);
        }

        public int compareTo(QueuedTask o) {
            if (priority != o.priority) {
                // Higher priority sorts first; equal priorities fall back to seq, earlier first.
                return priority > o.priority ? -1 : 1;
            }
            return seq < o.seq ? -1 : (seq == o.seq ? 0 : 1);
        }
    }
}
