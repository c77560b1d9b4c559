package com.gallavio.android.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.AndroidSourceSelectiveUploadView;
import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.music.MusicSelectiveUploadView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.telus.cloudapp.R;

/** The selective upload screen's controller on Android: it puts the source's picking page on the screen. */
public class AndroidSelectiveUploadScreenController extends SelectiveUploadScreenController {

    public AndroidSelectiveUploadScreenController(AndroidSelectiveUploadScreen screen, Controller controller,
            SourcePlugin sourcePlugin) {
        super(screen, controller, sourcePlugin);
    }

    /** The file system page: the file browser with the selective upload controller. */
    public static class FileSelectiveUploadView extends AndroidFileBrowserView {
        /**
         * Same browser, but driven by the selective upload controller.
         */
        @Override
        protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
            return new AndroidFileSelectiveUploadViewController(this, controller);
        }
    }

    /** @param loadData first creation: the page is added (a recreated screen gets it back from its fragment manager) */
    @Override
    public void initScreen(boolean loadData) {
        super.initScreen(loadData);
        // On recreation the fragment manager restores the page. Adding it again would put a second
        // copy in the container.
        if (!loadData) {
            return;
        }
        Fragment page;
        // Sources 512 and 256 each get their own page; any other source gets the generic one.
        if (sourcePlugin.getId() == 512) {
            page = new MusicSelectiveUploadView();
        } else if (sourcePlugin.getId() == 256) {
            page = new FileSelectiveUploadView();
        } else {
            page = new AndroidSourceSelectiveUploadView();
        }
        Bundle args = new Bundle();
        // The page reads its source from its arguments, which the fragment keeps across
        // recreation.
        args.putInt(AndroidDisplayManager.SOURCE_PLUGIN_ID_PARAM, sourcePlugin.getId());
        page.setArguments(args);
        ((AndroidSelectiveUploadScreen) screen).getSupportFragmentManager().beginTransaction()
                .add(R.id.common_fragmentcontainer, page).commit();
    }
}
