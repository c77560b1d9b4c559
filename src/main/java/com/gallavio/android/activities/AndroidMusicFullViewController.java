package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.FolderRowThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;
import com.telus.cloudapp.R;

public class AndroidMusicFullViewController extends AndroidFullSourceViewController {

    public AndroidMusicFullViewController(AndroidFullSourceView view, Controller controller) {
        super(view, controller);
    }

    @Override
    public boolean bindMetadataAndLocalThumbnail(ThumbnailView item, Tuple tuple, ThumbnailView.BindToken bindToken) {
        boolean isFolder = super.bindMetadataAndLocalThumbnail(item, tuple, bindToken);

        // Every bind sets one of the three marks, so no earlier mark on this view survives.
        if (item !=null && item instanceof MarkableAsPlaying) {
            MarkableAsPlaying markedItem = (MarkableAsPlaying)item;
            // Check if the item is the current one
            Long currentItem = sourcePlugin.getItemPlayer().getCurrentItem().getId();
            if (((Long)tuple.getKey()).equals(currentItem)) {
                int status = sourcePlugin.getItemPlayer().getStatus();
                switch (status) {
                    // Only the current item reflects player status: preparing, playing, or for
                    // any other value non-playing.
                    case ItemPlayer.STATUS_PREPARING: markedItem.markAsPreparing();
                        break;
                    case ItemPlayer.STATUS_PLAYING: markedItem.markAsPlaying();
                        break;
                    default: markedItem.markAsNonPlaying();
                }
            } else {
                markedItem.markAsNonPlaying();
            }
        }
        return isFolder;
    }

    @Override
    public FolderView createFolderView() {
        // The container screen must be an Activity, or this cast throws.
        return new FolderRowThumbnailView((Activity)view.getContainerUiScreen());
    }

    @Override
    protected boolean updateActionBarActions() {
        // When the base update fails, this returns false without touching the play item.
        if (super.updateActionBarActions()) {
            // Play all
            if (menu.findItem(R.id.menuid_multiselect_play) != null) {
                // Play is shown only while at least one item is selected. The null check covers
                // menus without this item.
                menu.findItem(R.id.menuid_multiselect_play).setVisible(selectedItemsIds.size() > 0);
            }
        } else {
            // Abort
            return false;
        }
        return true;
    }

    /**
     * Return true if the controller supports the filter by labels
     * @return true if filter by labels is supported, false otherwise
     */
    public boolean supportsLabelFilter() {
        return true;
    }

    /**
     * Return true if the controller supports the filter by folders
     * @return true if filter by folder is supported, false otherwise
     */
    public boolean supportsFolderFilter() {
        return true;
    }
    
    /**
     * Return true if the controller supports the filter by searchstring
     * @return true if filter by searchstring is supported, false otherwise
     */
    public boolean supportsSearchFilter() {
        return true;
    }
}
