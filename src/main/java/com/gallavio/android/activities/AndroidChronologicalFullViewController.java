/*
 * Full-source view controller that builds thumbnail folder views inside the view's container
 * activity and shows the share action only while at least one item is selected. It reports support
 * for label, folder and search filters and leaves saving and restoring state to the superclass.
 */
package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.FolderThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.telus.cloudapp.R;

import java.util.Map;

public class AndroidChronologicalFullViewController extends AndroidFullSourceViewController {
  
    public AndroidChronologicalFullViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }

    @Override
    public FolderView createFolderView() {
        // The container screen is cast to Activity, so the view must be hosted by one.
        return new FolderThumbnailView((Activity)view.getContainerUiScreen());
    }

    @Override
    protected boolean updateActionBarActions() {
        // Share visibility changes only when the superclass update succeeds and the menu has a
        // share item; the superclass result is passed through unchanged.
        if (super.updateActionBarActions()) {

        	if (menu.findItem(R.id.menuid_share) != null) {
        		menu.findItem(R.id.menuid_share).setVisible(selectedItemsIds.size() > 0);
        	}

            return true;
        } else {
            return false;
        }

    }

    public void saveState(Map<String, Object> bundle) {
        super.saveState(bundle);
    }

    public void restoreState(Map<String, Object> bundle) {
        super.restoreState(bundle);
    }

    public boolean supportsLabelFilter() {
        return true;
    }

    public boolean supportsFolderFilter() {
        return true;
    }

    public boolean supportsSearchFilter() {
        return true;
    }
}
