/*
 * Base for square media thumbnails that stack status marks, a selection overlay and a check mark
 * over an image supplied by the subclass, all inside a bordered container. buildView inflates the
 * container, fills it with the subclass layout found through the abstract resource ids, creates
 * the three mark images and the states layer, and returns the thumbnail image. Selection and
 * highlight swap the container border among normal, highlighted and selected drawables, in summary
 * or detailed form, and are posted through runOnUiThread. When neither the summary view nor
 * detailed rounding is on, each border swap is followed by setting the border's corner radius to
 * zero.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.android.widget.statelayer.CustomStatesLayer;
import com.gallavio.storage.Tuple;
import com.telus.cloudapp.R;

public abstract class MediaThumbnailView extends MediaBaseThumbnailView {

    private static final String TAG_LOG = MediaThumbnailView.class.getSimpleName();

    protected static final int RESOURCE_UNDEFINED = -1;

    protected View thumbView;
    protected FrameLayout thumbContainer;

    private View selectedOverlay;
    private ImageView selectedCheckMark;

    /**
     * Subclasses supply the layout that is inflated into the container, the id of the view kept in
     * thumbView, and two image ids, at least one of which must name a RoundedImageView, or
     * buildView throws when it reads the radius.
     */
    protected abstract int getLayoutResourceId();
    protected abstract int getThumbnailResourceId();
    protected abstract int getThumbnailImageResourceId();
    protected abstract int getThumbnailFixedImageResourceId();

    public MediaThumbnailView(Activity activity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(activity, summaryView, useRoundedCornersInDetailedView);
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {

        // The container starts with the unselected border; the summary flag picks the summary or
        // the detailed variant here, as it does on every later border swap.
        thumbContainer = (FrameLayout)inflate(getContext(), R.layout.vwthumbnailcontainer, null);
        if (isSummaryView()) {
            thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder);
        } else {
            thumbContainer.setBackgroundResource(R.drawable.common_thumbborder);
        }

        // The subclass layout is attached to the container here, so its views are found later
        // through findViewById on this view.
        inflate(getContext(), getLayoutResourceId(), thumbContainer);
        // Inflated against the container to get its layout params, but not attached, so that it
        // can be added last below.
        selectedCheckMark = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.vwthumbnailselectedcheckmark, thumbContainer, false);
        selectedOverlay = inflate(getContext(), R.layout.vwthumbnailselectedoverlay, null);

        // Each mark is centered and hidden, and later gets the thumbnail's radius so its corners
        // match the image.
        accessDeniedMark = new RoundedImageView(getContext());
        accessDeniedMark.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        accessDeniedMark.setImageResource(R.drawable.ic_visual_indicator_cloud_with_cross);
        accessDeniedMark.setVisibility(View.GONE);

        localOnlyMark = new RoundedImageView(getContext());
        localOnlyMark.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        localOnlyMark.setImageResource(R.drawable.ic_visual_indicator_cloud_with_arrow_up);
        localOnlyMark.setVisibility(View.GONE);

        upArrowMark = new RoundedImageView(getContext());
        upArrowMark.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        upArrowMark.setImageResource(R.drawable.ic_visual_indicator_arrow_up);
        upArrowMark.setVisibility(View.GONE);

        statesLayer = new CustomStatesLayer(getContext());
        statesLayer.setImageResource(R.drawable.all_layers);

        // Order matters: in a FrameLayout later children draw on top, so the marks sit above the
        // subclass image, the states layer above them, then the selection overlay, and the check
        // mark topmost.
        thumbContainer.addView(accessDeniedMark);
        thumbContainer.addView(localOnlyMark);
        thumbContainer.addView(upArrowMark);
        thumbContainer.addView(statesLayer);
        thumbContainer.addView(selectedOverlay);
        thumbContainer.addView(selectedCheckMark);

        addView(thumbContainer);
        setClickable(true);

        thumbView  = findViewById(getThumbnailResourceId());

        setOnTouchListener(new ThumbnailTouchListener());
        ImageView thumbImage = (ImageView) findViewById(getThumbnailImageResourceId());

        ImageView thumbFixedImage = (ImageView) findViewById(getThumbnailFixedImageResourceId());

        RoundedImageView roundedThumbImage = null;

        // The regular image is preferred as the source of the radius; the fixed image is used only
        // if the regular one is not a RoundedImageView.
        if (thumbImage != null && thumbImage instanceof RoundedImageView) {
            roundedThumbImage = (RoundedImageView) thumbImage;
        } else if (thumbFixedImage != null && thumbFixedImage instanceof RoundedImageView) {
            roundedThumbImage = (RoundedImageView) thumbFixedImage;
        }

        // In a detailed view without rounding, both the image radius and the border's corner
        // radius are set to zero; the cast requires the border drawable to be a GradientDrawable.
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (!isSummaryView() && !useRoundedCornersInDetailedView) {
            roundedThumbImage.setRadius(0);
            final Drawable roundedBackground = thumbContainer.getBackground();
            // Disable the rounded corners for the background
            GradientDrawable gd = (GradientDrawable)roundedBackground;
            gd.setCornerRadius(0);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                thumbContainer.setBackground(gd);
            } else {
                thumbContainer.setBackgroundDrawable(gd);
            }
        }

        // Read after the possible reset, so the marks get 0 in a square-cornered detailed view and
        // the image's own radius otherwise.
        float radius = roundedThumbImage.getRadius();
        accessDeniedMark.setRadius(radius);
        localOnlyMark.setRadius(radius);
        upArrowMark.setRadius(radius);
        // The regular image is returned even when the radius came from the fixed one.
        return thumbImage;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Force the height of this view to be equal to the width, so this component will be always a square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setItemMetadata(final Tuple item) {
        // The marks are refreshed only after super.setItemMetadata has run.
        super.setItemMetadata(item);
        updateMarks();
    }

    public void setItemSelected(final boolean selected) {
        // The base selection state and every visual change run together in one runnable, so once
        // it has run, isItemSelected and the border agree.
        Runnable updateCode = new Runnable(){
            @Override
            public void run() {
            	MediaThumbnailView.super.setItemSelected(selected);
            	if (selected) {
                    if (isSummaryView()) {
                        thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder_selected);
                    } else {
                        thumbContainer.setBackgroundResource(R.drawable.common_thumbborder_selected);
                    }
                    selectedOverlay.setVisibility(VISIBLE);
                    selectedCheckMark.setVisibility(VISIBLE);
                } else {
                    if (isSummaryView()) {
                        thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder);
                    } else {
                        thumbContainer.setBackgroundResource(R.drawable.common_thumbborder);
                    }
                    selectedOverlay.setVisibility(GONE);
                    selectedCheckMark.setVisibility(GONE);
                }
            	
                // setBackgroundResource above installs the border from resources again, so the
                // zero radius must be set again on the newly installed drawable after every swap.
                if (!isSummaryView() && !useRoundedCornersInDetailedView) {
                    final Drawable roundedBackground = thumbContainer.getBackground();
                    // Disable the rounded corners for the background
                    GradientDrawable gd = (GradientDrawable)roundedBackground;
                    gd.setCornerRadius(0);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        thumbContainer.setBackground(gd);
                    } else {
                        thumbContainer.setBackgroundDrawable(gd);
                    }
                }
            }
        };
        runOnUiThread(updateCode);
    }

    public void setItemDownloading() {
        markItemDownloading();
    }

    public void setHighlighted(final boolean highlighted) {
        Runnable updateCode = new Runnable(){
            @Override
            public void run() {
                // There are three cases: highlighted and unselected animates the container and
                // shows the highlighted border; a selected item keeps the selected border whatever
                // the flag; otherwise the normal border returns. So highlighting a selected
                // thumbnail with true neither animates it nor changes its look.
                if (highlighted && !isItemSelected()) {
                    Animation highlightAnimation = AnimationUtils.loadAnimation(getActivity().
                            getApplicationContext(), R.anim.click_anim);
                    thumbContainer.startAnimation(highlightAnimation);

                    if (isSummaryView()) {
                        thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder_highlighted);
                    } else {
                        thumbContainer.setBackgroundResource(R.drawable.common_thumbborder_highlighted);
                    }

                } else if (isItemSelected()) {
                    if (isSummaryView()) {
                        thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder_selected);
                    } else {
                        thumbContainer.setBackgroundResource(R.drawable.common_thumbborder_selected);
                    }
                } else {
                    if (isSummaryView()) {
                        thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder);
                    } else {
                        thumbContainer.setBackgroundResource(R.drawable.common_thumbborder);
                    }
                }

                // Same square-corner reset as in setItemSelected, needed after each border swap.
                if (!isSummaryView() && !useRoundedCornersInDetailedView) {
                    final Drawable roundedBackground = thumbContainer.getBackground();
                    // Disable the rounded corners for the background
                    GradientDrawable gd = (GradientDrawable)roundedBackground;
                    gd.setCornerRadius(0);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        thumbContainer.setBackground(gd);
                    } else {
                        thumbContainer.setBackgroundDrawable(gd);
                    }
                }
            }
        };
        runOnUiThread(updateCode);
    }


    /**
     * Limits a text view to three lines with a trailing ellipsis. Below API 14 it trims the text
     * once after the next layout; on newer versions setEllipsize(END) does the work, and the line
     * limit comes from the view's own settings.
     */
    protected void addEllipsizeIfNeeded(final TextView textView) {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewTreeObserver vto = textView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener(){

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = textView.getViewTreeObserver();
                    // Removed before setText, so the relayout that setText causes does not run the
                    // trim again.
                    obs.removeGlobalOnLayoutListener(this);
                    if (textView.getLineCount() > 3) {
                        // getLineEnd(2) is the end of the third line: for a third line ending at
                        // offset 90, the text becomes characters 0 to 86 plus "...", 90 characters
                        // in all.
                        int lineEndIndex = textView.getLayout().getLineEnd(2);
                        String text = textView.getText().subSequence(0, lineEndIndex - 3) + "...";
                        textView.setText(text);
                    }
                }
            });
        } else {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
