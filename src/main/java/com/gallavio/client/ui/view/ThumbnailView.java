package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * One thumbnail cell bound to an item's metadata tuple.
 */
public interface ThumbnailView {

    /**
     * Identifies one bind of a recycled cell, so that an image loaded for an older bind is dropped.
     */
    class BindToken {

        /**
         * Shared by all tokens and only changed under the class lock, so no two tokens get the
         * same id, even across threads.
         */
        private static long counter = 0;

        private final long id;
        private final Long itemId;

        public BindToken(Long itemId) {
            synchronized (BindToken.class) {
                // Ids start at 1 and only grow.
                this.id = ++counter;
            }
            this.itemId = itemId;
        }

        public Long getItemId() {
            return itemId;
        }

        /**
         * Compares ids only, not items. Two binds of the same item therefore still differ, and the
         * older bind's image is dropped.
         */
        public boolean isSameBind(BindToken other) {
            return other != null && other.id == id;
        }
    }

    Long getItemId();

    Object getThumbnailView();

    void setPadding(int left, int top, int right, int bottom);

    void setItemMetadata(Tuple item);

    void setItemSelected(boolean selected);

    void setItemDownloading();

    void setHighlighted(boolean highlighted);

    void reset();

    /**
     * token is the bind the image was loaded for.
     */
    void showRealImage(BindToken token);

    int getSourceId();
}
