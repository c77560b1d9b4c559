/*
 * Wraps Spinner to track whether its dropdown is open. performClick marks it open and notifies the
 * listener; the close is seen when the window gets focus back, or is signalled through
 * performClosedEvent. A custom click handler replaces the normal click entirely unless
 * callSuperPressClick is set.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/** A Spinner that reports when its dropdown opens and closes and can take over the click. */
public class CustomSpinner extends Spinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    public interface OnCustomPerformClick {
        boolean performCustomClick();
    }

    private OnSpinnerEventsListener listener;
    private OnCustomPerformClick customPerformClick;
    private boolean callSuperPressClick;
    private boolean opened;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        this.listener = listener;
    }

    public void setCustomPerformClickListener(OnCustomPerformClick customPerformClick) {
        this.customPerformClick = customPerformClick;
    }

    /** @return the previous value */
    public boolean setCallSuperPressClick(boolean callSuperPressClick) {
        // Returning the old value lets a caller change it for one click and then restore it.
        boolean old = this.callSuperPressClick;
        this.callSuperPressClick = callSuperPressClick;
        return old;
    }

    public boolean hasBeenOpened() {
        return opened;
    }

    @Override
    public boolean performClick() {
        // With a custom handler and no override, the dropdown does not open and the open state
        // stays as it was.
        if (!callSuperPressClick && customPerformClick != null) {
            return customPerformClick.performCustomClick();
        }
        opened = true;
        if (listener != null) {
            listener.onSpinnerOpened();
        }
        return super.performClick();
    }

    public void performClosedEvent() {
        opened = false;
        if (listener != null) {
            listener.onSpinnerClosed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The dropdown takes focus while shown, so focus coming back to the window while marked
        // open counts as its closing.
        if (opened && hasWindowFocus) {
            performClosedEvent();
        }
    }
}
