/*
 * Builds the browser controller for picking a save folder: it reads the source's last save
 * location from the fragment arguments before the controller exists, then, after init, selects
 * that folder so the browser opens there. A filter hides every entry that is not a directory.
 */
package com.gallavio.android.fragments;

import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserFilter;
import com.gallavio.client.source.SourcePlugin;

import java.io.File;

/**
 * Folder picker of the save-to screen: shows folders only and opens at the last folder chosen
 * for the source given in the "SOURCE_PLUGIN_ID_PARAM" argument.
 */
public class AndroidSaveToFileBrowserView extends AndroidFileBrowserView {

    @Override
    protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
        // Read once here and made final so the anonymous init can use it; a later change of the
        // saved location does not move this controller.
        final File start = getLastSaveToLocation(controller);
        AndroidFileBrowserViewController c = new AndroidFileBrowserViewController(this, controller) {
            @Override
            public void init() {
                super.init();
                if (start != null) {
                    // Runs after super.init so the start folder is selected once the browser is
                    // set up; a null start keeps the browser's default folder.
                    onFileSelected(start);
                }
            }
        };
        c.setFilter(new FileBrowserFilter() {
            public File filterFile(File f) {
                // Returning null drops the entry from the listing, so files vanish and folders
                // pass through unchanged.
                return f.isDirectory() ? f : null;
            }
        });
        return c;
    }

    private File getLastSaveToLocation(Controller controller) {
        if (getArguments() == null) {
            return null;
        }
        SourcePlugin plugin = controller.getSourcePluginManager()
                .getSourcePlugin(getArguments().getInt("SOURCE_PLUGIN_ID_PARAM"));
        if (plugin == null || !(plugin.getConfig() instanceof MediaSourcePluginConfig)) {
            return null;
        }
        String path = ((MediaSourcePluginConfig) plugin.getConfig()).getLastSaveToLocation();
        File folder = path != null ? new File(path) : null;
        // A saved path that was deleted or now names a file falls back to null, keeping the
        // browser's default start.
        return folder != null && folder.isDirectory() ? folder : null;
    }
}
