package com.gallavio.client.source;

/**
 * The set of items currently displayed, in display order.
 */
public interface MediaSetView {

    int getCount();

    /**
     * Positions run from 0 to getCount() - 1, in display order.
     */
    Long getItemId(int position);
}
