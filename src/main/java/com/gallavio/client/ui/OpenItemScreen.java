/*
 * Screen interface for one open item. Its controller sets the item's state, progress and play
 * control, shows or hides the info bar and progress bar, and tells it when the file has been
 * deleted.
 */
package com.gallavio.client.ui;

import com.gallavio.client.engine.Progress;

/**
 * A screen showing one item (picture, video, track, file) of a source.
 */
public interface OpenItemScreen extends Screen {

    /**
     * Passed to setOpenItemState, one value at a time; DEFAULT_STATE is the one not tied to an
     * upload, a download, space or a service.
     */
    enum OpenItemState {
        UPLOADING,
        SAVING,
        NEED_WIFI_TO_UPLOAD,
        NEED_WIFI_TO_DOWNLOAD,
        NEED_NETWORK_TO_UPLOAD,
        NOT_ENOUGH_SPACE,
        NOT_ENOUGH_SPACE_SUBS_ENABLED,
        REMOTE_ITEM,
        FAMILY_ITEM,
        FACEBOOK_ITEM,
        FACEBOOK_ITEM_PICTURE,
        FACEBOOK_ITEM_VIDEO,
        DROPBOX_ITEM,
        DROPBOX_ITEM_PICTURE,
        DROPBOX_ITEM_VIDEO,
        DROPBOX_ITEM_MUSIC,
        DROPBOX_ITEM_FILE,
        DEFAULT_STATE
    }

    interface OnPlayListener {
        void onPlay();
    }

    void showPlayControl(OnPlayListener onPlayListener, int iconType);

    void setOpenItemState(OpenItemState state);

    void setOpenItemProgress(Progress progress);

    void onFileDeleted();

    void hideInfoBarLayout();

    void setProgressBarVisible(boolean visible);
}
