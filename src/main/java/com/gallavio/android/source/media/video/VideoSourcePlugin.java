/*
 * Sets up the videos source (id 128) as a media source over the device's external video
 * collection, so the parent makes a scanner and storage handler for it. Its extensions come from
 * the video resource array, and items are cast as movies with "video/mp4" as the default content
 * type.
 */
package com.gallavio.android.source.media.video;

import android.app.Activity;
import android.content.Context;
import android.provider.MediaStore;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.view.ThumbnailView;
import com.telus.cloudapp.R;

/**
 * The videos source (id 128): the device's videos, cast as movies.
 */
public class VideoSourcePlugin extends MediaSourcePlugin {

    public VideoSourcePlugin(Context context, AndroidCustomization customization, Configuration configuration) {
        super(context, customization, configuration, 128, "videos", MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                context.getResources().getStringArray(R.array.extensions_video), CAST_MOVIE, "video/mp4");
    }

    @Override
    protected ThumbnailView createDetailedThumbnailView(Activity activity, boolean roundedCorners) {
        // The parent makes picture cells for every id but 512; videos get their own cells here.
        return new VideoThumbnailView(activity, false, roundedCorners);
    }
}
