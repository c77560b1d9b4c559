package com.gallavio.android.widget.statelayer;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.telus.cloudapp.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Image view whose drawable state carries one extra state attribute per enabled ThumbnailState, so
 * state-list drawables in its layers can react to them.
 */
public class CustomStatesLayer extends ImageView {

    private static final String TAG_LOG = CustomStatesLayer.class.getCanonicalName();

    /**
     * Contains the current state for every possible image state
     */
    private Map<ThumbnailState, Boolean> statesToValue = null;

    /**
     * The pulse animation of the progress layer while the ongoing state is set
     */
    private ObjectAnimator progressAnimation;

    public CustomStatesLayer(Context context) {
        super(context);
        init(null);
    }

    public CustomStatesLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomStatesLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Called from every constructor after super; with no attributes every state keeps its enum
     * default from getStatesToValue.
     */
    protected void init(AttributeSet attrs) {
        if (attrs != null) {
            // Load the input attributes: will set the additional states defined in the layout
            ThumbnailStateAttributeSet thumbAttrs = ThumbnailStateAttributeSet.from(attrs);
            // Each setter goes through setStateValue, so only states whose layout value differs
            // from the default trigger a drawable refresh.
            setCloudItem(thumbAttrs.is(ThumbnailState.CLOUD_ITEM));
            setOngoing(thumbAttrs.is(ThumbnailState.ONGOING));
            setOverQuota(thumbAttrs.is(ThumbnailState.OVERQUOTA));
            setToDownload(thumbAttrs.is(ThumbnailState.TO_DOWNLOAD));
            setToUpload(thumbAttrs.is(ThumbnailState.TO_UPLOAD));
            setIsFacebook(thumbAttrs.is(ThumbnailState.IS_FACEBOOK));
            setIsDropbox(thumbAttrs.is(ThumbnailState.IS_DROPBOX));
        }
    }

    // Overridden in order to add custom states defined
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Collects the attribute ids of enabled states; the map is iterated, so their order
        // follows the HashMap, not the enum.
        Vector<Integer> additionalStates = new Vector<Integer>();
        for (ThumbnailState state : getStatesToValue().keySet()) {
            if (getStatesToValue().get(state)) {
                additionalStates.add(state.getAttributeId());
            }
        }
        // Init the drawable state already keeping room for the custom states added above
        final int[] drawableState = super.onCreateDrawableState(extraSpace + additionalStates.size());
        // Unboxed copy of the ids, since mergeDrawableStates takes an int array; with no enabled
        // states this is empty and nothing is merged.
        final int[] statesId = new int[additionalStates.size()];
        int index = 0;
        for (Integer resId : additionalStates) {
            statesId[index++] = resId;
        }
        // This is the magic: merges the custom states to the current state
        mergeDrawableStates(drawableState, statesId);
        return drawableState;
    }

    /**
     * Sets the cloud item state.
     *
     * @param cloudItem
     */
    public void setCloudItem(boolean cloudItem) {
        setStateValue(ThumbnailState.CLOUD_ITEM, cloudItem);
    }

    /**
     * Sets the specified image state. The drawable state is refreshed only if the state
     * was modified.
     *
     * @param thumbState The image state to be set to the value specified
     * @param value
     */
    public void setStateValue(ThumbnailState thumbState, boolean value) {
        // Set the new image state to the view layer. Only when the state is changed.
        if (getStatesToValue().get(thumbState) != value) {
            getStatesToValue().put(thumbState, value);
            // Specific treatments for possible specific states
            if (thumbState.equals(ThumbnailState.ONGOING) && progressAnimation != null) {
                progressAnimation.cancel();
                progressAnimation = null;
            }
            if (thumbState.equals(ThumbnailState.ONGOING) && value) {
                // Requires the current drawable to be a LayerDrawable with a StateListDrawable
                // layer of id progressLayer, otherwise the cast fails.
                StateListDrawable progressDrawable = (StateListDrawable)
                    ((LayerDrawable) this.getDrawable()).findDrawableByLayerId(R.id.progressLayer);
                // Mutated so the alpha change and animation affect only this view, not other users
                // of the same drawable resource.
                Drawable mutatedDrawable = progressDrawable.mutate();
                mutatedDrawable.setAlpha(0);
                // ObjectAnimator exists only above API 10; below that the layer stays at alpha 0.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    // Fades the layer from 0 to 255 in 1000 ms and back, forever, giving a pulse
                    // of 2 s per full cycle.
                    progressAnimation = ObjectAnimator.ofInt(mutatedDrawable, "alpha", 0, 255);
                    progressAnimation.setDuration(1000);
                    progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    progressAnimation.setRepeatCount(ValueAnimator.INFINITE);
                    progressAnimation.setRepeatMode(ValueAnimator.REVERSE);
                    progressAnimation.start();
                }
            }
            // As soon as it could be necessary... inform the view that the drawable state changed
            refreshDrawableState();
        }
    }

    /**
     * Returns the state value for the current view
     *
     * @param thumbState
     * @return true iff the specified state is enabled
     */
    public boolean getStateValue(ThumbnailState thumbState) {
        // Unboxes the stored Boolean; a state absent from the map would throw here, but the lazy
        // init fills every enum value.
        return getStatesToValue().get(thumbState);
    }

    /**
     * Returns the cloud item state, true when set, meaning the item is stored onto the cloud,
     * false otherwise.
     *
     * @return the cloud item state.
     */
    public boolean isCloudItem() {
        return getStateValue(ThumbnailState.CLOUD_ITEM);
    }

    /**
     * Sets the To Download state. When set, an "download" image layer is displayed
     *
     * @param toDownload true: downloads, false: download image is not drawn
     */
    public void setToDownload(boolean toDownload) {
        setStateValue(ThumbnailState.TO_DOWNLOAD, toDownload);
    }

    public void setToUpload(boolean isToUpload) {
        setStateValue(ThumbnailState.TO_UPLOAD, isToUpload);
    }

    public void setIsFacebook(boolean isFacebook) {
        setStateValue(ThumbnailState.IS_FACEBOOK, isFacebook);
    }

    public void setIsDropbox(boolean isDropbox) {
        setStateValue(ThumbnailState.IS_DROPBOX, isDropbox);
    }

    public boolean isToDownload() {
        return getStateValue(ThumbnailState.TO_DOWNLOAD);
    }

    public boolean isToUpload() {
        return getStateValue(ThumbnailState.TO_UPLOAD);
    }

    /**
     * Property on demand: retrieving the current view's state at the properties level.
     *
     * @return the updated states from the properties to values map.
     */
    private Map<ThumbnailState, Boolean> getStatesToValue() {
        // Lazy creation is needed because the superclass constructor can call
        // onCreateDrawableState before this class's field initializers and init run.
        if (statesToValue == null) {
            statesToValue = new HashMap<ThumbnailState, Boolean>();
            for (ThumbnailState state : ThumbnailState.values()) {
                statesToValue.put(state, state.getDefaultValue());
            }
        }
        return statesToValue;
    }

    /**
     * Sets the ongoing state, when true an "ongoing" icon is drawn over the picture
     * @param ongoing true | false for enabling or disabling the ongoing state.
     */
    public void setOngoing(boolean ongoing) {
        setStateValue(ThumbnailState.ONGOING, ongoing);
    }

    /**
     * @return the ongoing state.
     */
    public boolean isOngoing() {
        return getStateValue(ThumbnailState.ONGOING);
    }

    /**
     * Sets overQuota state. When the state is set, an "Quota exceeded" icon is displayed
     *
     * @param over true|false: the set|unset the over quota state.
     */
    public void setOverQuota(boolean over) {
        setStateValue(ThumbnailState.OVERQUOTA, over);
    }

    /**
     * Returns the over quota state.
     *
     * @return true iff the state is overquota
     */
    public boolean isOverQuota() {
        return getStateValue(ThumbnailState.OVERQUOTA);
    }

}
