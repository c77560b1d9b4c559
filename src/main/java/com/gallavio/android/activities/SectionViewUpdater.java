/*
 * Drives a floating section label from a grid's scroll and touch events. The label shows the title
 * of the first visible item only while a scroll is in progress, and hides when scrolling stops or
 * the section is unknown. The last scroll state is kept between callbacks, so onScroll can ignore
 * the scroll calls that fire while the grid is idle, such as during layout.
 */
package com.gallavio.android.activities;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.gallavio.android.activities.adapter.SectionedAdapter;

/** Shows the section title of the first visible item in a label while the grid scrolls. */
public class SectionViewUpdater implements View.OnTouchListener, AbsListView.OnScrollListener {

    private final TextView bucketView;
    private final SectionedAdapter adapter;
    /**
     * Starts idle, so scroll callbacks that arrive before any user scroll leave the label alone.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    public SectionViewUpdater(TextView bucketView, SectionedAdapter adapter) {
        this.bucketView = bucketView;
        this.adapter = adapter;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (scrollState == SCROLL_STATE_IDLE && bucketView != null) {
            bucketView.setVisibility(View.GONE);
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing is shown without a label, while idle, or on an empty list.
        if (bucketView == null || scrollState == SCROLL_STATE_IDLE || totalItemCount == 0) {
            return;
        }
        SectionedAdapter.Section section = adapter.getSectionForPosition(firstVisibleItem);
        if (section != null) {
            bucketView.setText(section.getTitle());
            bucketView.setVisibility(View.VISIBLE);
        } else {
            bucketView.setVisibility(View.GONE);
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        // When the finger lifts without starting a scroll, the grid stays idle and no state change
        // comes to hide the label, so this does it.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (scrollState == SCROLL_STATE_IDLE && bucketView != null) {
                bucketView.setVisibility(View.GONE);
            }
        }
        // Returns false so the grid still handles the touch itself.
        return false;
    }
}
