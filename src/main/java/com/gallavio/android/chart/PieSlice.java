/*
 * Holds one wedge's color and value; setting them does not redraw the graph, so changes appear on
 * its next draw.
 */
package com.gallavio.android.chart;

/** One slice of a PieGraph. */
public class PieSlice {

    private int color;
    private float value;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
