/*
 * Shows a folder as a row with its name and a folder icon, and no real thumbnail bitmap. buildView
 * inflates the row layout and keeps the label, icon and highlight frame in fields. setFolder fills
 * the label and picks the icon, and setViewEnabled dims the row and swaps its touch listener.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.source.Folder;
import com.gallavio.client.ui.view.FolderView;
import com.telus.cloudapp.R;

public class FolderRowThumbnailView extends MediaBaseThumbnailView implements FolderView {

    private static final String TAG_LOG = FolderRowThumbnailView.class.getSimpleName();

    private TextView lblName;
    private ImageView vwIcon;
    private FrameLayout vwHighlighted;
    private Folder folder;

    public FolderRowThumbnailView(Activity containerActivity) {
        super(containerActivity, false, true);
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {

        // The layout is inflated without a parent and then added as a child of this view; all
        // three ids below must exist in it, or the later setters throw on a null view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.vwfolderrowthumbnail, null);

        lblName = (TextView) view.findViewById(R.id.folderrowthumbnail_name);
        vwIcon  = (ImageView) view.findViewById(R.id.folderrowthumbnail_icon);
        vwHighlighted = (FrameLayout) view.findViewById(R.id.folderrowthumbnail_highlight);

        addView(view);

        setOnTouchListener(new ThumbnailTouchListener());
        return vwIcon;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    @Override
    public void setItemDownloading() {
    	return;
    }

    /**
     * Change the visibility of the UI element used to highlight the view,
     * unless the item is selected.
     * @param highlighted
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        // Selected items ignore this call, so the frame keeps its last visibility until the item
        // is deselected and highlighted again.
        if (!isItemSelected()) {
            Runnable updateCode = new Runnable(){
                @Override
                public void run() {
                    vwHighlighted.setVisibility(highlighted ? View.VISIBLE : View.GONE);
                }
            };
            runOnUiThread(updateCode);
        }
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.folder_icon;
    }

    @Override
    public int getSourceId() {
        // There is no sourceId associated to this
        return -1;
    }

    public void setViewEnabled(boolean enabled) {
        // A disabled row draws the icon at 127 of 255 alpha, about half opacity, shows the name in
        // the disabled color and gets a DisabledTouchListener in place of the normal one; passing
        // true restores all three.
        vwIcon.setAlpha(enabled ? 255 : 127);
        lblName.setTextColor(getResources().getColor(enabled ? R.color.folder_rowthumb_text : R.color.folder_rowthumb_text_disabled));
        setOnTouchListener(enabled ? new ThumbnailTouchListener() : new DisabledTouchListener());
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
        // A null folder is allowed: the label is cleared, the plain folder icon is shown, and
        // getFolder then returns null.
        String folderName = "";
        if(folder != null) {
            folderName = folder.getName();
        }
        lblName.setText(folderName);
        // Magic folders get their own icon; every other folder, and null, gets folder_icon.
        vwIcon.setImageResource(folder != null && folder.isMagicFolder() ? R.drawable.omh_folder_icon : R.drawable.folder_icon);
    }

    public Folder getFolder() {
        return folder;
    }
}
