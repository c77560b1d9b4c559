/*
 * Shows a file item as a coloured tile with its extension in the middle and its name underneath,
 * with no bitmap loaded. The resource-id getters point the superclass at this layout's container
 * and fixed image view, and leave the image and placeholder ids undefined. setItemMetadata splits
 * the tuple's "name" column at the last dot, posts the label and colour updates to the UI thread,
 * then registers the superclass's upload, download and connectivity listeners on the bus. reset
 * clears both labels before the superclass reset runs.
 */
package com.gallavio.android.source.media.file;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;
import com.telus.cloudapp.R;

/**
 * A fixed image view used as thumbnail in the Android version with
 * * a background color picked by the customization
 * * the file extension in the middle
 * * a small label with the file name under it
 */
public class FileThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = FileThumbnailView.class.getSimpleName();

    public FileThumbnailView(Activity containerActivity, Boolean isSummaryView, Boolean useRoundedCornerInDetailedView) {
        super(containerActivity, isSummaryView, useRoundedCornerInDetailedView);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwfilethumbnail;
    }

    @Override
    protected int getThumbnailResourceId() {
        return R.id.filethumbnail_laythumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        // No separate image view is declared for this layout; only the fixed image id below is
        // set.
        return RESOURCE_UNDEFINED;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumbnail_fixedimgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return RESOURCE_UNDEFINED;
    }

    @Override
    public void setItemMetadata(Tuple item) {
        this.item = item;

        String substr = item.getStringField(item.getColIndexOrThrow("name"));
        String fileName = substr;
        String fileExtension = "";

        // Splits at the last dot, so "report.final.pdf" gives name "report.final" and extension
        // "pdf". With no dot, sep is -1 and the whole string stays the name with an empty
        // extension. ".bashrc" gives an empty name and extension "bashrc".
        int sep = substr.lastIndexOf('.');

        if(sep >= 0) {
            fileExtension = substr.substring(sep + 1);
            fileName = substr.substring(0, sep);
        }

        // View changes go through runOnUiThread, so they reach the views on the UI thread
        // whichever thread calls setItemMetadata.
        setDataOnUIThread(fileName, fileExtension);

        // These registrations are made on every setItemMetadata call, after the UI update has been
        // posted.
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        Bus.getInstance().registerMessageHandler(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, getConnectivityMessageListener());
    }

    private void setDataOnUIThread(final String fileName, final String fileExtension) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView lblFileExtension = (TextView) findViewById(R.id.filethumbnail_lblfileextension);
                lblFileExtension.setText(fileExtension.toUpperCase());

                TextView lblFileName = (TextView) findViewById(R.id.filethumbnail_lblfilename);
                lblFileName.setText(fileName);
                addEllipsizeIfNeeded(lblFileName);
                // Marks and colour are updated in the same runnable as the labels, after the texts
                // are set.
                updateMarks();
                // The colour lookup gets the extension in its original case; only the label is
                // upper-cased.
                setColor(fileExtension);
            }
        });
    }

    @Override
    public void reset() {
        // Unlike setItemMetadata, reset touches the views directly without posting, so it has to
        // be called on the UI thread.
        TextView lblFileExtension = (TextView) findViewById(R.id.filethumbnail_lblfileextension);
        lblFileExtension.setText("");

        TextView lblFileName = (TextView) findViewById(R.id.filethumbnail_lblfilename);
        lblFileName.setText("");

        // Call the superclass implementation
        super.reset();
    }

    /**
     * The customization returns a colour resource id, not a colour value. getResources().getColor
     * resolves it before it is used as the fixed image's background.
     */
    private void setColor(String fileExtension) {
        AppInitializer init = AppInitializer.i(getActivity());
        int colorId = init.getCustomization().getFileThumbnailIconColor(fileExtension);
        ImageView fixedThumbImg = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        fixedThumbImg.setBackgroundColor(getResources().getColor(colorId));
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // No provider bitmap is fetched; the tile is made only of the coloured fixed image and the
        // labels.
        return null;
    }

    @Override
    public int getSourceId() {
        return 256;
    }
}
