/*
 * Row-shaped thumbnail for a music track. buildView inflates the track layout, caches its child
 * views in fields, and on the UI thread attaches the layout plus the status marks and states layer
 * to the square container. setItemMetadata reads title, artist and album, builds an "artist
 * (album)" subtitle with a localized fallback for the artist, picks a colour from the item's size
 * and posts the text and colour updates. Selection and highlight toggle overlay views. The playing
 * state lives in a three-valued Boolean field and is also passed to a PluginToMarkAsPlaying
 * helper. The setters use the cached fields, so buildView must have run first.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.widget.statelayer.CustomStatesLayer;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.util.MusicTrackUtils;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

/**
 * A row view used as music track thumbnail in the Android version, with a background color
 * picked by the customization
 *
 * TODO merge this class with MusicSquareThumbnail view
 */
public class MusicRowThumbnailView extends MediaBaseThumbnailView implements MarkableAsPlaying {

    private static final String TAG_LOG = MusicRowThumbnailView.class.getSimpleName();

    /**
     * These view fields are assigned in buildView and stay null until it runs.
     */
    private TextView lblArtist;
    private TextView lblTitle;
    private View vwSelected;
    private View vwHighlighted;
    private View vwCheckmark;


    private ImageView imgCoverImage;
    private View imgTrackBackground;
    private ImageView equalizerImageView;
    private FrameLayout imgPreparingContainer;

    /**
     * Three states: FALSE is not playing, TRUE is playing, and null is preparing, as set by
     * markAsPreparing and read by mark.
     */
    private Boolean playing = Boolean.FALSE;
    /**
     * Helper that receives every markAsPlaying, markAsPreparing and markAsNonPlaying call; it is
     * built from the activity and this view.
     */
    private final PluginToMarkAsPlaying pluginToMarkAsPlaying;

    public MusicRowThumbnailView(
            Activity containerActivity,
            Boolean isSummaryView,
            Boolean useRoundedCornerInDetailedView) {

        super(containerActivity, isSummaryView, useRoundedCornerInDetailedView);
        this.pluginToMarkAsPlaying = new PluginToMarkAsPlaying(getActivity(), this);
    }

    @Override
    public void setItemMetadata(Tuple item) {
        super.setItemMetadata(item);

        String artist = "";
        String title = "";
        String album = "";
        // If getColIndexOrThrow throws, the remaining fields keep their earlier values. For
        // example, a missing trackAlbum column leaves album as "" while artist and title are
        // already filled. The artist lookup can also return null, which the isNullOrEmpty check
        // below handles.
        try {
            artist = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("trackArtist"));
            title = MusicTrackUtils.getTrackName(item);
            album = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("trackAlbum"));
        } catch (Exception e) {
           // do nothing
        }

        AppInitializer appInitializer = AppInitializer.i(getContext());
        Localization loc = appInitializer.getLocalization();
        Customization cust = appInitializer.getCustomization(); 
        // This lookup is outside the try, so a missing "size" column throws out of
        // setItemMetadata. The picked value is used directly as a colour, not as a resource id.
        final int color = cust.pickColorForTrackIcon(item.getLongField(item.getColIndexOrThrow("size")));
        // Artist null with album "Blue" gives the localized unknown-artist text followed by "
        // (Blue)". Artist "Ann" with an empty album gives just "Ann".
        if(StringUtil.isNullOrEmpty(artist)) {
            artist = loc.getLanguage("musicview_unknown_artist");
        }

        if(StringUtil.isNotNullNorEmpty(album)){
            artist += " (" + album + ")";
        }

        // updateMarks is called after the post, not inside the runnable.
        setDataOnUIThread(title, artist, color);

        updateMarks();
    }

    private void setDataOnUIThread(final String title, final String artist, final int color) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lblTitle.setText(title);
                lblArtist.setText(artist);
                imgTrackBackground.setBackgroundColor(color);
                // The preparing container gets the same colour as the track background, so the two
                // match while preparing is shown.
                imgPreparingContainer.setBackgroundColor(color);
            }
        });

    }

    @Override
    public void setItemSelected(final boolean selected) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The superclass call runs inside the runnable, so it stays in order with the
                // overlay changes. The checkmark follows the selected overlay: both are visible or
                // both are gone.
                MusicRowThumbnailView.super.setItemSelected(selected);
                vwSelected.setVisibility(selected ? View.VISIBLE : View.GONE);
                vwCheckmark.setVisibility(!selected ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void setItemDownloading() {
        // Downloading has no overlay of its own here; it goes straight to markItemDownloading.
        markItemDownloading();
    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(highlighted) {
                    vwHighlighted.setVisibility(View.VISIBLE);
                } else {
                    vwHighlighted.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void reset() {
        // Texts are cleared directly, so, as with the other view updates, reset is meant for the
        // UI thread.
        lblArtist.setText("");

        lblTitle.setText("");

        super.reset();
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgmusic;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {
        LayoutInflater factory = LayoutInflater.from(getContext());
        // The layout is inflated with no parent and attached later through addView in the posted
        // runnable.
        final View view = factory.inflate(R.layout.vwmusictrack, null);
        final ViewGroup squarecontainer  = (ViewGroup) view.findViewById(R.id.musicsquarethumbnailcontainer);

        // The marks must exist before the runnable below adds them to the container.
        createMarksImages();

        lblArtist = (TextView) view.findViewById(R.id.musictrack_lblartist);
        lblTitle = (TextView) view.findViewById(R.id.musictrack_lbltitle);
        vwSelected = view.findViewById(R.id.musictrack_laySelectedOverlay);
        vwHighlighted = view.findViewById(R.id.musictrack_layHighlightedOverlay);
        vwCheckmark = view.findViewById(R.id.musictrack_imgSelectedCheckmark);
        imgCoverImage = (ImageView) view.findViewById(R.id.musictrack_imgcover);
        imgTrackBackground = view.findViewById(R.id.musictrack_background);
        equalizerImageView = (ImageView) view.findViewById(R.id.musictrack_imgequalizer);
        imgPreparingContainer = (FrameLayout) view.findViewById(R.id.musictrack_imgpreparing);

        // The fields above are assigned at once on the calling thread, while attaching the views
        // is posted to the container activity's UI thread.
        containerActivity.runOnUiThread(new Runnable() {				
            @Override
            public void run() {
                addView(view);
                // Children added later draw above earlier ones, so the states layer covers the
                // three marks.
                squarecontainer.addView(localOnlyMark);
                squarecontainer.addView(upArrowMark);
                squarecontainer.addView(accessDeniedMark);
                squarecontainer.addView(statesLayer);
            }
        });

        setOnTouchListener(new ThumbnailTouchListener());

        // The cover ImageView is returned as this view's image holder.
        return imgCoverImage;
    }

    private void createMarksImages() {
        // Each mark is centred, wraps its content and starts hidden with GONE.
        accessDeniedMark = new RoundedImageView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        accessDeniedMark.setLayoutParams(layoutParams);
        accessDeniedMark.setImageResource(R.drawable.ic_visual_indicator_cloud_with_cross);
        accessDeniedMark.setVisibility(View.GONE);

        localOnlyMark = new RoundedImageView(getContext());
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        localOnlyMark.setLayoutParams(layoutParams);
        localOnlyMark.setImageResource(R.drawable.ic_visual_indicator_cloud_with_arrow_up);
        localOnlyMark.setVisibility(View.GONE);

        upArrowMark = new RoundedImageView(getContext());
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        upArrowMark.setLayoutParams(layoutParams);
        upArrowMark.setImageResource(R.drawable.ic_visual_indicator_arrow_up);
        upArrowMark.setVisibility(View.GONE);


        statesLayer = new CustomStatesLayer(getContext());
        statesLayer.setImageResource(R.drawable.all_layers);
    }

    @Override
    public void showRealImage(final ThumbnailView.BindToken token) {
        // Left empty, so the cover keeps what it shows. markAsNonPlaying calls this with a null
        // token.
        return;
    }


    // Mark the item depending if the player is playing this item
    private boolean mark() {
        // Returns false when not playing. Otherwise it re-applies the playing or preparing mark
        // and returns true.
        boolean res = true;
        Log.trace(TAG_LOG, "mark");
        if (Boolean.FALSE.equals(playing)) {
            res = false;
        } else if (Boolean.TRUE.equals(playing)) {
            markAsPlaying();
        } else {
            markAsPreparing();
        }
        return res;
    }

    public void markAsPlaying(){
        Log.trace(TAG_LOG, "markAsPlaying");
        pluginToMarkAsPlaying.markAsPlaying();
        // The equalizer's current drawable is reused if set; otherwise the equalizer animation is
        // loaded. Either one is cast to AnimationDrawable, so any other drawable type would throw
        // ClassCastException.
        if(equalizerImageView != null){
            AnimationDrawable draw = (AnimationDrawable) equalizerImageView.getDrawable();
            if(draw == null){
                draw = (AnimationDrawable) getResources().getDrawable(R.drawable.equalizer_animation);
            }
            equalizerImageView.setImageDrawable(draw);
            draw.start();
        }
        playing = Boolean.TRUE;
    }
    public void markAsPreparing(){
        Log.trace(TAG_LOG, "markAsPreparing");
        pluginToMarkAsPlaying.markAsPreparing();
        playing = null;
    }
    public void markAsNonPlaying(){
        Log.trace(TAG_LOG, "markAsNonPlaying");
        pluginToMarkAsPlaying.markAsNonPlaying();
        playing = Boolean.FALSE;
        showRealImage(null);
    }

    @Override
    public int getSourceId() {
        // The same source id as MusicSquareThumbnailView and the plugin id that
        // MusicSelectiveUploadView selects.
        return 512;
    }

}
