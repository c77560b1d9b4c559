/*
 * Square thumbnail for a music track. The resource getters point the superclass at the music
 * thumbnail layout and its fixed image, with no image or placeholder. setItemMetadata stores the
 * item, registers the upload, download and connectivity listeners, posts setItemInternal to the UI
 * thread and then calls updateMarks. setItemInternal shows the trimmed title and artist, hides
 * either label when it is empty, and tints the fixed image with a colour picked from the item's
 * size. Playing marks go straight to a PluginToMarkAsPlaying helper with no local state.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.util.MusicTrackUtils;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.telus.cloudapp.R;

public class MusicSquareThumbnailView extends MediaThumbnailView implements MarkableAsPlaying{

    private static final String TAG_LOG = MusicSquareThumbnailView.class.getSimpleName();

    private final PluginToMarkAsPlaying pluginToMarkAsPlaying;

    public MusicSquareThumbnailView(
            Activity containerActivity,
            Boolean isSummaryView,
            Boolean useRoundedCornerInDetailedView) {

        super(containerActivity, isSummaryView, useRoundedCornerInDetailedView);
        // The helper is built from the constructor's activity argument.
        this.pluginToMarkAsPlaying = new PluginToMarkAsPlaying(containerActivity, this );
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail;
    }

    @Override
    protected int getThumbnailResourceId() {
        return R.id.musicthumbnail_laythumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return RESOURCE_UNDEFINED; // we do not use this component
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {
        ImageView holder = super.buildView(containerActivity);
        // Runs after the superclass has built the view, so the layout exists.
        adjustVisualIndicators();
        return holder;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.musicthumbnail_fixedimgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return RESOURCE_UNDEFINED; // we do not use this component
    }

    @Override
    public void setItemMetadata(final Tuple item) {
        this.item = item;

        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        Bus.getInstance().registerMessageHandler(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, getConnectivityMessageListener());

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                setItemInternal(item);
            }
        });
        // updateMarks runs after posting, not inside the runnable.
        updateMarks();
    }

    private void adjustVisualIndicators(){
        runOnUiThread( new Runnable() { 
            @Override
            public void run() {
            }
        });
    }

    /**
     * Touches views directly, so it has to run on the UI thread; setItemMetadata posts it there.
     */
    public void setItemInternal(Tuple item) {
        // Set the title and the artist
        String title = MusicTrackUtils.getTrackName(item);
        String artist = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("trackArtist"));

        TextView lblTitle = (TextView) findViewById(R.id.musicthumbnail_lbltitle);
        // The empty check runs before trim, so a title of "  " leaves the label visible with empty
        // text, while " Song " becomes "Song".
        if(StringUtil.isNullOrEmpty(title)) {
            lblTitle.setVisibility(View.GONE);
        } else {
            lblTitle.setVisibility(View.VISIBLE);
            lblTitle.setText(title.trim());
            addEllipsizeIfNeeded(lblTitle);
        }

        TextView lblArtist = (TextView) findViewById(R.id.musicthumbnail_lblartist);
        if(StringUtil.isNullOrEmpty(artist)) {
            lblArtist.setVisibility(View.GONE);
        } else {
            lblArtist.setVisibility(View.VISIBLE);
            lblArtist.setText(artist.trim());
        }

        ImageView fixedThumbImg = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        Customization cust = AppInitializer.i(getContext()).getCustomization();
        // A missing "size" column throws here. The value is applied directly as a colour, unlike
        // the resource id used for file thumbnails.
        final int color = cust.pickColorForTrackIcon(item.getLongField(item.getColIndexOrThrow("size")));
        // The colour is skipped if the layout has no fixed image view.
        if(fixedThumbImg != null) {
            fixedThumbImg.setBackgroundColor(color);
        }
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    @Override
    public void markAsPlaying() {
        // No local playing state is kept; the helper alone tracks it.
        pluginToMarkAsPlaying.markAsPlaying();

    }

    @Override
    public void markAsPreparing() {
        pluginToMarkAsPlaying.markAsPreparing();
    }

    @Override
    public void markAsNonPlaying() {
        pluginToMarkAsPlaying.markAsNonPlaying();
    }

    @Override
    public int getSourceId() {
        return 512;
    }
}
