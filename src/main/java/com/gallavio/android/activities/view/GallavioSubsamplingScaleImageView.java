/*
 * Displays a picture file reduced at decode time and, when zoomable, pinch-zoomed through an image
 * matrix. The scale is kept between 1 and 5, and any scale of 1 or less falls back to FIT_CENTER.
 * Above 1 the matrix first fits the drawable centered in the view, then scales it around the last
 * gesture focus. Zoom is reset whenever a new image is set or zooming is switched off.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Image view for large pictures: decodes a file subsampled to the screen size and, when zoomable,
 * lets the user pinch to zoom around a center.
 */
public class GallavioSubsamplingScaleImageView extends ImageView {

    /**
     * Longest side, in pixels, a decoded picture may keep.
     */
    private static final int MAX_SIDE = 2048;

    private boolean zoomable;
    private float scale = 1f;
    private final PointF center = new PointF();
    private final ScaleGestureDetector scaleDetector;

    public GallavioSubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new scale multiplies the current one and is clamped to 1..5; for example 4
                // times a factor of 1.5 gives 6, held at 5.
                setScaleAndCenter(Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f)),
                        new PointF(detector.getFocusX(), detector.getFocusY()));
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            resetImageScaleAndPosition();
        }
    }

    @Override
    public void setImageResource(int resId) {
        resetImageScaleAndPosition();
        super.setImageResource(resId);
    }

    /** Shows the picture file; IOException if it cannot be decoded. */
    public void setImageFile(String path) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A file that is not a readable image yields no size, so IOException is raised before any
        // pixels are decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot decode image " + path);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Doubles until the longest side fits: a 5000 pixel side gives 2500 at 2, still too large,
        // and 1250 at 4, so the sample size is 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        // The second pass decodes the pixels at that reduced size; a null result also counts as
        // failure.
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + path);
        }
        resetImageScaleAndPosition();
        setImageBitmap(bitmap);
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    public void resetImageScaleAndPosition() {
        scale = 1f;
        setScaleType(ScaleType.FIT_CENTER);
    }

    public float getScale() {
        return scale;
    }

    public void setScaleAndCenter(float newScale, PointF newCenter) {
        scale = newScale;
        if (newCenter != null) {
            center.set(newCenter);
        }
        // At scale 1 or below, or with no image, the view goes back to plain FIT_CENTER; the new
        // center is still stored.
        if (scale <= 1f || getDrawable() == null) {
            resetImageScaleAndPosition();
            return;
        }
        Matrix fit = new Matrix();
        // This fit places the image as FIT_CENTER does, so zooming starts from the picture the
        // user already sees.
        fit.setRectToRect(new android.graphics.RectF(0, 0, getDrawable().getIntrinsicWidth(),
                getDrawable().getIntrinsicHeight()), new android.graphics.RectF(0, 0, getWidth(), getHeight()),
                Matrix.ScaleToFit.CENTER);
        // Scaling around the gesture focus keeps the point under the fingers in place.
        fit.postScale(scale, scale, center.x, center.y);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(fit);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomable) {
            scaleDetector.onTouchEvent(event);
            // While zoomed, or with two or more fingers down, the event is consumed here, so
            // ImageView's own handling does not also act on it.
            if (isZoomed() || event.getPointerCount() > 1) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
