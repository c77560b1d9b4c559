/*
 * Builds one equal-width tab per ViewPager page from the adapter's page titles. Draws a colored
 * bar under the tab of the pager's current page. setViewPager links the two: it clears the old
 * tabs, registers a page listener that redraws the bar and scrolls to the selected tab, forwards
 * each pager event to the listener given by setOnPageChangeListener, and then adds one clickable
 * tab per page. The inner strip reads the pager and the colorizer from the outer layout each time
 * it draws, so a change to either shows on its next redraw.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A row of tab titles for a ViewPager, with an indicator under the selected one. */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies colors by page position; only getIndicatorColor is read by the strip.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabStrip strip;
    private ViewPager viewPager;
    private TabColorizer colorizer;
    /**
     * Read when each pager event arrives, so it can be set before or after setViewPager.
     */
    private ViewPager.OnPageChangeListener pageListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport makes the strip at least as wide as the scroll view, so the
        // weighted tabs spread across the full width.
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
        strip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Tabs from any earlier pager are dropped first; a null pager leaves the strip empty, and
        // the strip then draws no bar.
        strip.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Scroll progress is only forwarded; the bar does not follow a drag and moves only
            // when a page is selected.
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (pageListener != null) {
                    pageListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            public void onPageSelected(int position) {
                strip.invalidate();
                // The child index equals the page position because the tabs are added in page
                // order.
                View tab = strip.getChildAt(position);
                if (tab != null) {
                    // Scrolls the row so the selected tab's left edge lines up with the start of
                    // the visible area.
                    smoothScrollTo(tab.getLeft(), 0);
                }
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
            }

            public void onPageScrollStateChanged(int state) {
                if (pageListener != null) {
                    pageListener.onPageScrollStateChanged(state);
                }
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        // Converts 12 dp to pixels; for example, a density of 2 gives 24 px of padding on every
        // side.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        // A null adapter adds no tabs. The count is read only here, so the tabs match the adapter
        // as it was when setViewPager ran.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            // The final copy lets each click listener keep its own page number.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 splits the strip evenly; for example, 4 tabs on a 1080 px
            // strip get 270 px each.
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips its own onDraw by default, and the bar is drawn there, so
            // drawing has to be enabled.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // With no pager or no tabs there is nothing to underline.
            if (viewPager == null || getChildCount() == 0) {
                return;
            }
            int position = viewPager.getCurrentItem();
            View selected = getChildAt(position);
            if (selected == null) {
                return;
            }
            // Without a colorizer, the bar uses the fixed default color.
            paint.setColor(colorizer != null ? colorizer.getIndicatorColor(position) : 0xFF33B5E5);
            // A 3 dp bar; at density 3 it is 9 px high, running along the strip's bottom edge from
            // the selected tab's left edge to its right edge.
            int thickness = (int) (3 * getResources().getDisplayMetrics().density);
            canvas.drawRect(selected.getLeft(), getHeight() - thickness, selected.getRight(), getHeight(), paint);
        }
    }
}
