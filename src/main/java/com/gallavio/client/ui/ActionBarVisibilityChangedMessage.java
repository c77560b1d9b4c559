package com.gallavio.client.ui;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the open-item screen shows or hides its action bar.
 */
public class ActionBarVisibilityChangedMessage extends BusMessage {

    /**
     * True when the action bar became visible, false when it was hidden.
     */
    private final boolean visible;

    public ActionBarVisibilityChangedMessage(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
