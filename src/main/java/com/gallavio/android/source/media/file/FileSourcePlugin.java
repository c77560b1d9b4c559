package com.gallavio.android.source.media.file;

import android.app.Activity;
import android.content.Context;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.view.ThumbnailView;

/**
 * The files source (id 256): files of any kind the user picks, up to the customization's size
 * limit; nothing is watched or scanned on the device, and files are not cast.
 */
public class FileSourcePlugin extends MediaSourcePlugin {

    public FileSourcePlugin(Context context, AndroidCustomization customization, Configuration configuration) {
        // No collection means no scanner or storage handler. Null extensions accept every file. A
        // null content type leaves cast info null, so the media type 0 is never used.
        super(context, customization, configuration, 256, "files", null, null, 0, null);
        // the largest file the user may pick is the customization's limit for local items
        getConfig().setMaxItemSize(customization.getMaxAllowedFileSizeForItems());
    }

    @Override
    protected ThumbnailView createDetailedThumbnailView(Activity activity, boolean roundedCorners) {
        return new FileThumbnailView(activity, false, roundedCorners);
    }
}
