package com.gallavio.android.source.media.music;

import android.os.Bundle;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.client.controller.FullSourceViewController;

/** The detailed music widget: the tracks as rows. */
public class MusicFullView extends AndroidFullSourceView {

    public MusicFullView() {
    }

    /** The source comes from the "SOURCE_PLUGIN_ID_PARAM" argument when one is given. */
    @Override
    public void onCreate(Bundle inState) {
        // Without arguments, or without this key, whatever source was set earlier stays.
        if (getArguments() != null && getArguments().containsKey(AndroidDisplayManager.SOURCE_PLUGIN_ID_PARAM)) {
            setSourcePlugin(getArguments().getInt(AndroidDisplayManager.SOURCE_PLUGIN_ID_PARAM));
        }
        super.onCreate(inState);
    }

    @Override
    protected FullSourceViewController createController() {
        // Music views get the music controller, given the base class's global controller.
        return new AndroidMusicFullViewController(this, globalController);
    }
}
