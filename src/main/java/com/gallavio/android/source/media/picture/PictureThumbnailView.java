/*
 * Supplies the picture-specific layout, view ids and placeholder drawable to MediaThumbnailView,
 * and loads thumbnails from the MediaStore image thumbnails for an item id.
 */
package com.gallavio.android.source.media.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.gallavio.android.source.media.MediaThumbnailView;
import com.telus.cloudapp.R;

public class PictureThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = PictureThumbnailView.class.getSimpleName();

    public PictureThumbnailView(Activity activity, Boolean isSummaryView, Boolean useRoundedCornersInDetailedView) {

        super(activity, isSummaryView,useRoundedCornersInDetailedView);
    }

    protected int getLayoutResourceId() {
        return R.layout.vwpicturethumbnail;
    }

    protected int getThumbnailResourceId() {
        return R.id.picturethumbnail_laythumb;
    }

    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        // This view has no fixed image overlay on the thumbnail.
        return RESOURCE_UNDEFINED;
    }

    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgpicture;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // MINI_KIND asks the platform for its mini-size image thumbnail; the null options use the
        // default decoding.
        return MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), itemId, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    @Override
    public int getSourceId() {
        // Fixed source id reported for picture thumbnails; the video thumbnail view reports a
        // different value.
        return 16;
    }
}
