/*
 * Inflates a layout into this RelativeLayout, picks out its CustomStatesLayer and thumbnail
 * container, then copies every ThumbnailState read from the XML attributes onto the layer. The
 * layer's own map holds the states; this view only forwards them once, at construction.
 */
package com.gallavio.android.widget.statelayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.telus.cloudapp.R;

public class ThumbnailView extends RelativeLayout {

    private static final String TAG_LOG = ThumbnailView.class.getName();

    CustomStatesLayer layers = null;

    FrameLayout thumbailContainer = null;

    public ThumbnailView(Context context) {
        super(context);
        init(null);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        // The cast needs the view to be built with an Activity context; any other Context makes it
        // throw ClassCastException.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        inflater.inflate(R.layout.thumbnailview, this, true);
        layers = (CustomStatesLayer)findViewById(R.id.customstatelayer);
        thumbailContainer = (FrameLayout)findViewById(R.id.thumbnail_container);

        Log.d(TAG_LOG, "at init time, logging attributes:");
        Utils.logAttributes(attrs);

        if (attrs != null) {
             ThumbnailStateAttributeSet thumbAttrs = ThumbnailStateAttributeSet.from(attrs);
             // Each state is assigned whatever thumbAttrs.is returns, so a false there overrides
             // any value the inflated layer already holds, and setStateValue refreshes only states
             // that actually change.
             for (ThumbnailState state: ThumbnailState.values()) {
                 layers.setStateValue(state, thumbAttrs.is(state));
             }
        }
    }

}
