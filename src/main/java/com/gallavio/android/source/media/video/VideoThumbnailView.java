/*
 * Thumbnail view for videos, built on MediaThumbnailView like the picture view, but detailed
 * (non-summary) views also show a duration label. setItemMetadata lets the base class apply the
 * item, then fills the label from the item's "duration" field on the UI thread. reset clears the
 * label before the base reset, so a reused view starts empty.
 */
package com.gallavio.android.source.media.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

/**
 * Thumbnail view for video files.
 */
public class VideoThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = VideoThumbnailView.class.getSimpleName();

    public VideoThumbnailView(Activity activity, Boolean isSummaryView, Boolean useRoundedCornersInDetailedView) {
        super(activity, isSummaryView,useRoundedCornersInDetailedView);
    }

    protected int getLayoutResourceId() {
        return R.layout.vwvideothumbnail;
    }

    protected int getThumbnailResourceId() {
        return R.id.videothumbnail_laythumb;
    }

    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        // This view has no fixed image overlay on the thumbnail.
        return RESOURCE_UNDEFINED;
    }

    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgvideo;
    }

    /**
     * The duration layout is made visible only for detailed views; summary views keep whatever
     * visibility the layout file gives it.
     */
    protected ImageView buildView(Activity containerActivity) {
        ImageView view = super.buildView(containerActivity);
        if(!isSummaryView()) {
            View layoutDuration = findViewById(R.id.videothumbnail_layduration);
            layoutDuration.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * The base class handles the item first; the duration is then set in a runnable posted to the
     * UI thread.
     */
    public void setItemMetadata(final Tuple item) {

        super.setItemMetadata(item);

        // Set the duration if available
        runOnUiThread(new Runnable() {

            public void run() {
                setItemInternal(item);
            }
        });
    }

    public void setItemInternal(Tuple item) {
        // getColIndexOrThrow fails if the item has no duration column. An undefined value or a
        // duration of zero or less leaves the label unchanged; for example, a duration of 0 keeps
        // the empty text left by reset.
        if(!item.isUndefined(item.getColIndexOrThrow("duration"))) {
            Long duration = item.getLongField(item.getColIndexOrThrow("duration"));
            if(duration > 0) {
                TextView lblDuration = (TextView) findViewById(R.id.videothumbnail_lblduration);
                lblDuration.setText(StringUtil.getStringDuration(duration));
            }
        }
    }

    public void reset() {
        // Reset the duration
        TextView lblDuration = (TextView) findViewById(R.id.videothumbnail_lblduration);
        // Cleared here because setItemInternal never clears the label, so without this a reused
        // view would keep the previous video's duration.
        lblDuration.setText("");
        super.reset();
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // Same lookup as for pictures, but against the MediaStore video thumbnails.
        return MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(), itemId, MediaStore.Video.Thumbnails.MINI_KIND, null);
    }

    @Override
    public int getSourceId() {
        return 128;
    }
}
