/*
 * Shows a folder as a square tile with its name, a folder icon and a highlight frame, and no real
 * thumbnail bitmap. buildView inflates the tile and keeps the three child views in fields.
 * setFolder fills the name, picks the icon and then limits a long name with a trailing ellipsis.
 * setViewEnabled dims the tile and swaps its touch listener, and onMeasure always makes the height
 * equal to the width.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.source.Folder;
import com.gallavio.client.ui.view.FolderView;
import com.telus.cloudapp.R;

public class FolderThumbnailView extends MediaBaseThumbnailView implements FolderView {

    private static final String TAG_LOG = FolderThumbnailView.class.getSimpleName();

    protected TextView lblName;
    protected ImageView vwIcon;
    protected FrameLayout vwHighlighted;
    private Folder folder;

    public FolderThumbnailView(Activity containerActivity) {
        super(containerActivity, false,  true);
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {

        // Inflated without a parent and then added as a child; the three ids below must exist in
        // this layout, or the later setters throw on a null view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.vwfolderthumbnail, null);

        lblName = (TextView) view.findViewById(R.id.folderthumbnail_name);
        vwIcon  = (ImageView) view.findViewById(R.id.folderthumbnail_icon);
        vwHighlighted = (FrameLayout) view.findViewById(R.id.folderthumbnail_highlight);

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
        // Highlight changes are dropped while the item is selected.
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
        // 127 of 255 alpha draws the icon at about half opacity when the tile is disabled.
        vwIcon.setAlpha(enabled ? 255 : 127);
        lblName.setTextColor(getResources().getColor(enabled ? R.color.folder_thumb_text : R.color.folder_thumb_text_disabled));
        setOnTouchListener(enabled ? new ThumbnailTouchListener() : new DisabledTouchListener());
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
        // With a null folder the label is cleared and the plain folder icon is shown.
        String folderName = "";
        if(folder != null) {
            folderName = folder.getName();
        }
        lblName.setText(folderName);
        vwIcon.setImageResource(folder != null && folder.isMagicFolder() ? R.drawable.omh_folder_icon : R.drawable.folder_icon);

        // Runs after setText, so the truncation works on the new name.
        addEllipsizeIfNeeded(lblName);
    }

    public Folder getFolder() {
        return folder;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as both specs, so a tile 300px wide is measured 300 x 300.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    private void addEllipsizeIfNeeded(final TextView textView) {
        // Below API 14 the name is cut by hand after the next layout; from API 14 on,
        // setEllipsize(END) alone does the truncation.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewTreeObserver vto = textView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener(){
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = textView.getViewTreeObserver();
                    // The listener removes itself first, so the relayout caused by the setText
                    // below does not run it again.
                    obs.removeGlobalOnLayoutListener(this);
                    // Truncate manually to 4 lines
                    if (textView.getLineCount() > 4) {
                        // getLineEnd(3) is the end offset of the fourth line, and three characters
                        // before it are dropped to make room for the dots: a fourth line ending at
                        // offset 120 keeps characters 0 to 116 plus "...", 120 characters in all.
                        int lineEndIndex = textView.getLayout().getLineEnd(3);
                        String text = textView.getText().subSequence(0, lineEndIndex - 3) + "...";
                        textView.setText(text);
                    }
                }
            });
        } else {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
