/*
 * Draws one grid cell for a media item and keeps its sync marks current. setItemMetadata binds a
 * tuple; showRealImage decodes the image on a single background thread and shows it only if the
 * same item and bind are still current; updateMarks derives every mark from the tuple plus the
 * last bus messages and posts the view changes to the UI thread. Three bus listeners, handed out
 * by getters, store the upload code or the downloading flag and then recompute the marks. reset
 * clears all bound state so the cell can be reused.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.android.widget.statelayer.CustomStatesLayer;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.TaskMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A thumbnail cell bound to an item's metadata. It shows the item's image (its thumbnail file, or
 * the media store's thumbnail, or a placeholder), the selection and highlight, and marks of the
 * item's sync state: not uploaded yet, uploading, transfer in progress, and cloud-only while
 * offline. The marks follow the upload, download and connectivity messages of the bus.
 * A tap or a long press reaches the view's own click and long-click listeners.
 */
public abstract class MediaBaseThumbnailView extends FrameLayout implements ThumbnailView {

    private static final String TAG_LOG = MediaBaseThumbnailView.class.getSimpleName();

    /**
     * One thread shared by every cell in the process, so decodes run one at a time in submission
     * order and a slow decode delays all queued cells.
     */
    private static final ExecutorService IMAGE_LOADER = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final boolean summaryView;
    protected boolean useRoundedCornersInDetailedView;

    protected Tuple item;
    protected RoundedImageView accessDeniedMark;
    protected RoundedImageView localOnlyMark;
    protected RoundedImageView upArrowMark;
    protected CustomStatesLayer statesLayer;

    private final ImageView imageHolder;
    /**
     * Volatile because bus handlers and the loader thread read and write these alongside the UI
     * thread.
     */
    private volatile boolean selected;
    private volatile boolean downloading;
    /** The upload state given by the last upload message for this item; -1 when none. */
    private volatile int uploadMessageCode = -1;
    /**
     * The bind of the latest showRealImage call; a finished load whose token no longer matches is
     * dropped.
     */
    private volatile BindToken currentToken;

    /**
     * Only the upload listener stores message codes; the download and connectivity ones take the
     * other path, where a task message sets the downloading flag and any other message only
     * redraws.
     */
    private final BusMessageHandler uploadListener = new MarksUpdater(true);
    private final BusMessageHandler downloadListener = new MarksUpdater(false);
    private final BusMessageHandler connectivityListener = new MarksUpdater(false);

    public MediaBaseThumbnailView(Activity containerActivity, boolean summaryView,
            boolean useRoundedCornersInDetailedView) {
        super(containerActivity);
        this.activity = containerActivity;
        this.summaryView = summaryView;
        this.useRoundedCornersInDetailedView = useRoundedCornersInDetailedView;
        // buildView runs from the constructor, before a subclass's own field initializers, so an
        // implementation cannot rely on those fields yet.
        this.imageHolder = buildView(containerActivity);
    }

    /** Builds the cell's views; returns the image view the item's image goes into (may be null). */
    protected abstract ImageView buildView(Activity containerActivity);

    /** The device media store's thumbnail of the item with this media store id, or null. */
    protected abstract Bitmap getThumbnailFromProvider(long itemId);

    /** The image shown while there is no real image; -1 for none. */
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    public Long getItemId() {
        // The tuple key is cast to Long; a key of another type would throw ClassCastException
        // here.
        return item == null ? null : (Long) item.getKey();
    }

    public Object getThumbnailView() {
        return this;
    }

    public void setItemMetadata(Tuple item) {
        this.item = item;
        // Clears the upload code so a message about the previous item does not mark the new one;
        // selection and the downloading flag are left as they were.
        uploadMessageCode = -1;
    }

    public void setItemSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isItemSelected() {
        return selected;
    }

    public void setItemDownloading() {
        markItemDownloading();
    }

    /**
     * Clears all bound state for a recycled cell; with item null, a load still in flight fails the
     * check in showRealImage and is not shown.
     */
    public void reset() {
        item = null;
        selected = false;
        downloading = false;
        uploadMessageCode = -1;
        currentToken = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPlaceHolder();
            }
        });
        // Runs with no item bound, so the marks that test for a bound item come out hidden.
        updateMarks();
    }

    /** Loads the item's image in the background; it is shown only if the cell still shows that bind. */
    public void showRealImage(final BindToken token) {
        // Stored before the early return, so even a bind that loads nothing replaces the token of
        // an older one.
        currentToken = token;
        // Captured now, because item may be rebound or reset before the background task runs.
        final Tuple boundItem = item;
        if (imageHolder == null || boundItem == null) {
            return;
        }
        // Decoding stays off the UI thread; only the result is posted back to it.
        IMAGE_LOADER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadImage(boundItem);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the bitmap when the cell was rebound or reset meanwhile, or when a
                        // newer bind replaced the token; a null token skips the token test and
                        // relies on the item test alone.
                        if (item != boundItem || (token != null && !token.isSameBind(currentToken))) {
                            return;
                        }
                        if (bitmap != null) {
                            imageHolder.setImageBitmap(bitmap);
                        } else {
                            showPlaceHolder();
                        }
                    }
                });
            }
        });
    }

    private Bitmap loadImage(Tuple boundItem) {
        try {
            String path = MediaMetadataUtils.getString(boundItem, MediaMetadata.THUMBNAIL_PATH);
            // The thumbnail file wins when it exists; otherwise the media store id is tried, and a
            // negative id means there is no media store image.
            if (path != null && new File(path).exists()) {
                return BitmapFactory.decodeFile(path);
            }
            long mediaStoreId = MediaMetadataUtils.getLong(boundItem, MediaMetadata.MEDIA_STORE_ID);
            return mediaStoreId >= 0 ? getThumbnailFromProvider(mediaStoreId) : null;
        } catch (Exception e) {
            // Exceptions from either source are logged and treated as no image, so the cell shows
            // its placeholder.
            Log.error(TAG_LOG, "Cannot load the thumbnail", e);
            return null;
        }
    }

    private void showPlaceHolder() {
        if (imageHolder != null) {
            int placeHolder = getPlaceHolderResourceId();
            // A placeholder id of -1 clears the image instead of showing a resource.
            if (placeHolder != -1) {
                imageHolder.setImageResource(placeHolder);
            } else {
                imageHolder.setImageDrawable(null);
            }
        }
    }

    protected boolean isSummaryView() {
        return summaryView;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected void runOnUiThread(Runnable r) {
        activity.runOnUiThread(r);
    }

    protected void markItemDownloading() {
        // The flag stays set until a download message ends it or reset runs.
        downloading = true;
        updateMarks();
    }

    /** Shows the marks and states of the bound item's sync state (on the UI thread). */
    protected void updateMarks() {
        // Read once into a local so the whole computation sees one tuple even if the cell is
        // rebound meanwhile.
        final Tuple boundItem = item;
        long status = MediaMetadataUtils.getLong(boundItem, MediaMetadata.UPLOAD_CONTENT_STATUS);
        int code = uploadMessageCode;
        // A live upload message overrides the stored status: started or in progress means
        // uploading, done and failed map to their statuses, and with code -1 the tuple's status
        // stands.
        if (code == TaskMessage.STARTED || code == TaskMessage.IN_PROGRESS) {
            status = MediaMetadata.UPLOAD_IN_PROGRESS;
        } else if (code == TaskMessage.DONE) {
            status = MediaMetadata.UPLOAD_DONE;
        } else if (code == TaskMessage.FAILED) {
            status = MediaMetadata.UPLOAD_FAILED;
        }
        final boolean remote = boundItem != null && MediaMetadataUtils.isRemoteItem(boundItem);
        final boolean uploading = boundItem != null && status == MediaMetadata.UPLOAD_IN_PROGRESS;
        // Local-only means a local item never uploaded or whose upload failed.
        final boolean localOnly = boundItem != null && !remote
                && (status == MediaMetadata.UPLOAD_NOT_UPLOADED || status == MediaMetadata.UPLOAD_FAILED);
        // The access-denied mark is for remote items while the network reports disconnected.
        final boolean unreachable = remote && PlatformFactory.createNetworkStatus().isDisconnected();
        final String origin = MediaMetadataUtils.getString(boundItem, MediaMetadata.ORIGIN);
        // Ongoing covers an upload or a download of a bound item.
        final boolean ongoing = uploading || (downloading && boundItem != null);
        long syncStatus = MediaMetadataUtils.getLong(boundItem, MediaMetadata.SYNC_STATUS);
        final boolean overQuota = syncStatus == SyncReport.STATUS_CLIENT_FULL || syncStatus == SyncReport.STATUS_SERVER_FULL;
        final boolean toDownload = boundItem != null && isQueuedForDownload((Long) boundItem.getKey());
        // View changes go to the UI thread because bus handlers call updateMarks as well.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisible(accessDeniedMark, unreachable);
                // The local-only mark hides while an upload runs, so it and the up arrow never
                // show together.
                setVisible(localOnlyMark, localOnly && !uploading);
                setVisible(upArrowMark, uploading);
                if (statesLayer != null) {
                    statesLayer.setCloudItem(remote);
                    statesLayer.setToUpload(localOnly);
                    statesLayer.setOngoing(ongoing);
                    statesLayer.setOverQuota(overQuota);
                    statesLayer.setToDownload(toDownload);
                    // Origins compare ignoring case; any other origin clears both flags.
                    statesLayer.setIsFacebook("facebook".equalsIgnoreCase(origin));
                    statesLayer.setIsDropbox("dropbox".equalsIgnoreCase(origin));
                }
            }
        });
    }

    /** True while a download of the item to the device waits in the queue. */
    private boolean isQueuedForDownload(Long itemId) {
        // Finds the plugin by getSourceId(); an unknown id means no queued download is found.
        SourcePlugin plugin = AppInitializer.i(activity).getSourcePluginManager().getSourcePlugin(getSourceId());
        ItemDownloadTask task = plugin == null ? null : AppInitializer.i(activity).getController()
                .getNetworkTaskExecutor().findItemDownloadTask(itemId.longValue(), plugin.getSyncSource());
        // A task that has started counts as a transfer, not as queued, so it gives false here.
        return task != null && !task.isStarted();
    }

    private static void setVisible(View v, boolean visible) {
        if (v != null) {
            // GONE, not INVISIBLE, so a hidden mark takes no room in the layout.
            v.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    protected BusMessageHandler getUploadMessageListener() {
        return uploadListener;
    }

    protected BusMessageHandler getDownloadMessageListener() {
        return downloadListener;
    }

    protected BusMessageHandler getConnectivityMessageListener() {
        return connectivityListener;
    }

    /** Updates the marks on a message about the bound item (or on any connectivity change). */
    private class MarksUpdater implements BusMessageHandler {
        private final boolean upload;

        MarksUpdater(boolean upload) {
            this.upload = upload;
        }

        @Override
        public void receiveMessage(BusMessage message) {
            // Only task messages about this cell's current item change state; any other message
            // just recomputes the marks, which is how connectivity changes reach the offline mark.
            if (message instanceof TaskMessage) {
                TaskMessage task = (TaskMessage) message;
                Long id = getItemId();
                if (id == null || !id.equals(task.getItemId())) {
                    return;
                }
                int code = task.getMessageCode();
                if (upload) {
                    // The raw code is kept for updateMarks to map; a failed upload of a local
                    // item, for example, turns its status into UPLOAD_FAILED and shows the
                    // local-only mark.
                    uploadMessageCode = code;
                } else {
                    // Any other code, done or failed included, ends the downloading state.
                    downloading = code == TaskMessage.STARTED || code == TaskMessage.IN_PROGRESS;
                }
            }
            // Reached for matching task messages and for every non-task message.
            updateMarks();
        }

        @Override
        public boolean runOnSeparateThread() {
            // False: the bus is not asked to use a separate thread; updateMarks posts its view
            // work to the UI thread anyway.
            return false;
        }
    }

    /** Highlights the cell while it is pressed; the view's own click handling does the rest. */
    public class ThumbnailTouchListener implements View.OnTouchListener {

        public ThumbnailTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The masked action leaves out the pointer index, so only the first finger down and
            // the final up or cancel toggle the highlight.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                setHighlighted(true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                setHighlighted(false);
            }
            // Returning false leaves the event unconsumed, so the view's click and long-click
            // listeners still fire.
            return false;
        }
    }

    /** Swallows every touch, so a disabled cell can be neither pressed nor clicked. */
    public class DisabledTouchListener implements View.OnTouchListener {

        public DisabledTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consuming every event keeps the view's own click and long-click handling from ever
            // seeing it.
            return true;
        }
    }
}
