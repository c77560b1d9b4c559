/*
 * Maps each open-item state to a fixed info bar template and turns a template into the state to
 * show. Templates are built once, when the class loads, and hold a localization key, a drawable
 * resource id (-1 where none is given) and a progress flag. buildState looks up the template for a
 * state. When the template's key is not empty, it returns a fresh state whose message is the
 * localized text, keeping the drawable and the flag.
 */
package com.gallavio.android;

import com.gallavio.android.activities.view.InfoBarView;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.util.HashMap;

/**
 * A factory class for InfoBarStates.
 */
public class AndroidInfoBarStateFactory {
    
    /**
     * Filled by an instance initializer on an anonymous HashMap subclass. After that the entries
     * are only read, so the stored templates keep their untranslated keys for every later call.
     */
    private static HashMap<OpenItemScreen.OpenItemState, InfoBarView.AndroidInfoBarState> map =
        new HashMap<OpenItemScreen.OpenItemState, InfoBarView.AndroidInfoBarState> () {{
        // Only the uploading and saving templates ask for a progress indicator; every other entry
        // passes false.
        put(OpenItemScreen.OpenItemState.UPLOADING, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_uploading", -1, true));
        put(OpenItemScreen.OpenItemState.SAVING, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_saving", -1, true));
        put(OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_notuploaded_pendingwifi", -1, false));
        put(OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_notdownloaded_pendingwifi", -1, false));
        put(OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD,
                new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_notuploaded_pendingnetwork", -1, false));
        // NOT_ENOUGH_SPACE and its subscriptions variant differ only in their key and share the
        // same drawable.
        put(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_quota_exceeded",
                R.drawable.ic_visual_indicator_cloud_with_cross_infobar, false));
        put(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED,
                new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_quota_exceeded_subscriptions_enabled",
                R.drawable.ic_visual_indicator_cloud_with_cross_infobar, false));
        put(OpenItemScreen.OpenItemState.REMOTE_ITEM, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_not_saved_on_device",
                R.drawable.ic_visual_indicator_device_with_cross, false));
        put(OpenItemScreen.OpenItemState.FAMILY_ITEM, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_posted_by", -1, false));
        put(OpenItemScreen.OpenItemState.FACEBOOK_ITEM, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_item_retrieved_by_facebook",
                R.drawable.ic_visual_indicator_facebook, false));
        put(OpenItemScreen.OpenItemState.FACEBOOK_ITEM_PICTURE, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_picture_retrieved_by_facebook",
                R.drawable.ic_visual_indicator_facebook, false));
        put(OpenItemScreen.OpenItemState.FACEBOOK_ITEM_VIDEO, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_video_retrieved_by_facebook",
                R.drawable.ic_visual_indicator_facebook, false));
        put(OpenItemScreen.OpenItemState.DROPBOX_ITEM, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_item_retrieved_by_dropbox",
                R.drawable.ic_visual_indicator_dropbox, false));
        put(OpenItemScreen.OpenItemState.DROPBOX_ITEM_PICTURE, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_picture_item_retrieved_by_dropbox",
                R.drawable.ic_visual_indicator_dropbox, false));
        put(OpenItemScreen.OpenItemState.DROPBOX_ITEM_VIDEO, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_video_item_retrieved_by_dropbox",
                R.drawable.ic_visual_indicator_dropbox, false));
        put(OpenItemScreen.OpenItemState.DROPBOX_ITEM_MUSIC, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_music_item_retrieved_by_dropbox",
                R.drawable.ic_visual_indicator_dropbox, false));
        put(OpenItemScreen.OpenItemState.DROPBOX_ITEM_FILE, new InfoBarView.AndroidInfoBarState(
                "open_item_infobar_file_item_retrieved_by_dropbox",
                R.drawable.ic_visual_indicator_dropbox, false));
        // The empty key marks the one state that buildState returns as stored, with no
        // localization call.
        put(OpenItemScreen.OpenItemState.DEFAULT_STATE, new InfoBarView.AndroidInfoBarState(
                "",
                -1, false));
    }};

    public static InfoBarView.AndroidInfoBarState buildState(OpenItemScreen.OpenItemState openItemState,
                                                      Localization localization) {
        // openItemState must be one of the keys put above; for any other value get returns null
        // and the next line fails with a NullPointerException.
        InfoBarView.AndroidInfoBarState state = map.get(openItemState);
        if (!StringUtil.isNullOrEmpty(state.getMessage())) {
            // A new state is built rather than changing the template, so the map keeps the key.
            // For example, UPLOADING gives localization.getLanguage("open_item_infobar_uploading")
            // as its message, with -1 and true carried over.
            state = new InfoBarView.AndroidInfoBarState(localization.getLanguage(state.getMessage()),
                    state.getDrawableId(), state.isShowProgress());
        }
        // For DEFAULT_STATE this is the shared map entry itself, so every caller gets that one
        // instance.
        return state;
    }
}
