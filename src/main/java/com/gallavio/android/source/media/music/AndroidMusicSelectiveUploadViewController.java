/*
 * Runs the track rows of the selective upload screen. It reuses the music full view controller and
 * adds what the selective upload interface asks for. Which selected tracks are illicit is decided
 * by the static check of the chronological selective upload controller, given the selected ids and
 * this source's config.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadViewController;
import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadViewController;

import java.util.Vector;

/** The music list of the selective upload screen. */
public class AndroidMusicSelectiveUploadViewController extends AndroidMusicFullViewController
        implements SelectiveUploadViewController {

    public AndroidMusicSelectiveUploadViewController(MusicSelectiveUploadView view, Controller controller) {
        super(view, controller);
    }

    /**
     * Builds the whole list again on each call and counts it, so it costs as much as
     * getSelectedIllicitItemsIds.
     */
    public int getSelectedIllicitItemsCount() {
        return getSelectedIllicitItemsIds().size();
    }

    public Vector<Long> getSelectedIllicitItemsIds() {
        return AndroidChronologicalSelectiveUploadViewController.getIllicitItems(this, getSelectedItemsIds(), sourcePlugin.getConfig());
    }

    public void notifyScanCompleted() {
        reloadDataSetAndUpdateView();
    }
}
