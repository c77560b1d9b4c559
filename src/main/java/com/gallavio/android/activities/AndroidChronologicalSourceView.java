package com.gallavio.android.activities;

import android.os.Bundle;

import com.gallavio.client.controller.FullSourceViewController;

/** The detailed picture/video widget: a grid in date order with timeline sections. */
public class AndroidChronologicalSourceView extends AndroidFullSourceView {

    public AndroidChronologicalSourceView() {
    }

    /** The source comes from the "SOURCE_PLUGIN_ID_PARAM" argument when one is given. */
    @Override
    public void onCreate(Bundle inState) {
        // Set before super.onCreate, so the source is in place while the parent is created.
        if (getArguments() != null && getArguments().containsKey(AndroidDisplayManager.SOURCE_PLUGIN_ID_PARAM)) {
            setSourcePlugin(getArguments().getInt(AndroidDisplayManager.SOURCE_PLUGIN_ID_PARAM));
        }
        super.onCreate(inState);
    }

    /** The timeline shows the date bucket of the items while it scrolls. */
    @Override
    public boolean showTimeframeBucket() {
        return true;
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidChronologicalFullViewController(this, globalController);
    }
}
