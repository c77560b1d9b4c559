/*
 * Draws the slices as wedges of the largest square that fits inside the padding, centered in the
 * view. The wedges start at the top and go clockwise in list order. Negative values count as zero,
 * and when all values are zero or below nothing is drawn. Adding slices or clearing them calls
 * postInvalidate, which schedules the next draw.
 */
package com.gallavio.android.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A pie chart whose slices are proportional to their values. */
public class PieGraph extends View {

    private final List<PieSlice> slices = new ArrayList<PieSlice>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSlice(PieSlice slice) {
        slices.add(slice);
        postInvalidate();
    }

    public void removeSlices() {
        slices.clear();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0;
        for (PieSlice s : slices) {
            // Negatives are clamped to zero here and again in the sweep, so the sweeps always add
            // up to 360 degrees.
            total += Math.max(0, s.getValue());
        }
        if (total <= 0) {
            return;
        }
        // The side is the smaller of the inner width and height; for example, 400 by 300 with no
        // padding gives 300.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centers the square in the spare space; for the 400 by 300 example, left is (400 - 300) /
        // 2 = 50 and top is 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left, top, left + size, top + size);
        // Canvas angles run clockwise from the 3 o'clock position, so -90 starts at 12 o'clock.
        float start = -90;
        for (PieSlice s : slices) {
            // For example, values 1 and 3 give sweeps of 90 and 270 degrees.
            float sweep = 360f * Math.max(0, s.getValue()) / total;
            paint.setColor(s.getColor());
            // Passing true for useCenter closes each arc to the center, which makes a filled
            // wedge.
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
    }
}
