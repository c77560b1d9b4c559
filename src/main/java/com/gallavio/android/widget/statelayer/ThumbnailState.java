/*
 * Lists the custom thumbnail states, each pairing an attribute name, a starting value and an
 * attribute resource id; CustomStatesLayer seeds its state map from getDefaultValue and pushes
 * getAttributeId into the drawable state whenever that state is true.
 */
package com.gallavio.android.widget.statelayer;

import com.telus.cloudapp.R;

/** States accepted by the system */
public enum ThumbnailState {
    /**
     * Every constant starts false, so a fresh CustomStatesLayer adds no custom drawable states
     * until a setter or a layout attribute turns one on.
     */
    CLOUD_ITEM("state_cloud_item", false, R.attr.state_cloud_item),
    TO_DOWNLOAD("state_to_download", false, R.attr.state_to_download),
    TO_UPLOAD("state_to_upload", false, R.attr.state_to_upload),
    ONGOING("state_ongoing", false, R.attr.state_ongoing),
    OVERQUOTA("state_overquota", false, R.attr.state_over_quota),
    IS_FACEBOOK("state_is_facebook", false, R.attr.state_is_facebook),
    IS_DROPBOX("state_is_dropbox", false, R.attr.state_is_dropbox);

    private String attributeName;
    private boolean defaultValue;
    private int attributeId;

    /**
     * The defaultValue argument becomes the value a state holds until a setter changes it.
     */
    ThumbnailState(String attributeName, boolean defaultValue, int attributeId) {
        this.attributeName = attributeName;
        this.defaultValue = defaultValue;
        this.attributeId = attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    public int getAttributeId() {
        return attributeId;
    }

}
