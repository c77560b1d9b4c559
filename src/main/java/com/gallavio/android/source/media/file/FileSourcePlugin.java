package com.gallavio.android.source.media.file;

import android.app.Activity;
import android.content.Context;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.view.ThumbnailView;

/**
 * The files source (id 256): files of any kind the user picks; nothing is watched or scanned on
 * the device, and files are not cast.
 */
public class FileSourcePlugin extends MediaSourcePlugin {

    public FileSourcePlugin(Context context, AndroidCustomization customization, Configuration configuration) {
        super(context, customization, configuration, 256, "files", null, null, 0, null);
    }

    @Override
    protected ThumbnailView createDetailedThumbnailView(Activity activity, boolean roundedCorners) {
        return new FileThumbnailView(activity, false, roundedCorners);
    }
}
