/*
 * Draws the image through a rounded-rectangle clip that covers the whole view whenever the radius
 * is positive. A radius of zero or below draws it as a plain ImageView. Setting the radius
 * invalidates the view, so the new corners appear on the next draw.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView clipped to a rounded rectangle of the given corner radius. */
public class RoundedImageView extends ImageView {

    private float radius;
    /**
     * The path and rectangle are reused on every draw instead of being allocated inside onDraw.
     */
    private final Path clip = new Path();
    private final RectF rect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public float getRadius() {
        return radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius > 0) {
            clip.reset();
            // The clip is rebuilt from the current width and height on each draw, so it follows
            // any size change.
            rect.set(0, 0, getWidth(), getHeight());
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            // The save and restore pair limits the clip to this view's own drawing; without the
            // restore, the clip would stay on the canvas for whatever draws next.
            canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
