/*
 * Marks a music item's view as playing, preparing or non-playing by showing one indicator and
 * hiding the other two, where each indicator is a child view found by tag. Each public mark method
 * posts its work to the UI thread. There it first re-runs the tag lookups, which refresh the
 * cached view fields, and then sets the visibilities. The playing image, and the optional
 * preparing background, reuse the non-playing image's background so all states share one backdrop.
 * The playing state also starts a frame animation, and the preparing state attaches a spinning
 * animation.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.telus.cloudapp.R;

/**
 * Contains the logic to mark items of the music source as playing, preparing
 * or non playing. The mark is made by toggling the visibility of views found by tag.
 */
class PluginToMarkAsPlaying implements MarkableAsPlaying {

    private final Activity activity;

    private final View view;

    private ImageView imageViewForPreparing;

    private FrameLayout frameLayoutForPreparing;

    private ImageView imageViewForPlaying;

    private ImageView imageViewForNonPlaying;

    private ImageView imageViewForPreparingBackground;

    private static final int ON = View.VISIBLE;
    /**
     * INVISIBLE rather than GONE, so hidden indicators keep their layout space and switching
     * states does not shift neighbouring views.
     */
    private static final int OFF = View.INVISIBLE;

    public PluginToMarkAsPlaying(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    private View findViewWithTag(String tag) {
        return view.findViewWithTag(tag);
    }

    /**
     * Runs at the start of every mark, so the fields always point at the current children of view.
     * The non-playing, playing, preparing frame and preparing image tags must exist, or later
     * calls on them throw NullPointerException.
     */
    private void findViewsForDynamicMarks() {
        imageViewForNonPlaying = (ImageView) findViewWithTag("imageViewForNonPlaying");
        imageViewForPlaying = (ImageView) findViewWithTag("imageViewForPlaying");

        imageViewForPlaying.setBackgroundDrawable(imageViewForNonPlaying.getBackground());

        frameLayoutForPreparing =
                (FrameLayout) findViewWithTag("frameLayoutForPreparing");

        imageViewForPreparing =
                (ImageView) findViewWithTag("imageViewForPreparing");

        imageViewForPreparingBackground = (ImageView) findViewWithTag("imageViewBackgroundForPreparing");
        // Only the background view is optional; layouts without that tag skip the background copy.
        if(imageViewForPreparingBackground != null) {
            imageViewForPreparingBackground.setBackgroundDrawable(imageViewForNonPlaying.getBackground());
        }
    }

    public void markAsPlaying() {
        // View changes must run on the UI thread, so callers on background threads can still mark
        // items.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                findViewsForDynamicMarks();
                frameLayoutForPreparing.setVisibility(OFF);
                imageViewForNonPlaying.setVisibility(OFF);
                imageViewForPlaying.setVisibility(ON);
                // The cast assumes the playing image's drawable is an AnimationDrawable; a null
                // drawable just skips starting the animation.
                AnimationDrawable anim =
                        (AnimationDrawable) imageViewForPlaying.getDrawable();
                if(anim!=null)
                    anim.start();
            }
        });
    }

    public void markAsPreparing() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                findViewsForDynamicMarks();
                imageViewForNonPlaying.setVisibility(OFF);
                imageViewForPlaying.setVisibility(OFF);
                frameLayoutForPreparing.setVisibility(ON);
                // A fresh animation is loaded on each call and set on the preparing image,
                // replacing any animation attached earlier.
                Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.spinning);
                imageViewForPreparing.setAnimation(animation);
            }
        });
    }

    public void markAsNonPlaying() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                findViewsForDynamicMarks();
                imageViewForPlaying.setVisibility(OFF);
                frameLayoutForPreparing.setVisibility(OFF);
                imageViewForNonPlaying.setVisibility(ON);
            }
        });
    }
}
