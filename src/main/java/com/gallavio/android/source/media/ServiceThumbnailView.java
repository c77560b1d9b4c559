/*
 * Shows an external service as a square tile whose icon is looked up by service name, with no
 * label and no real thumbnail bitmap. buildView inflates the layout and keeps the icon and
 * highlight frame in fields. setService stores the service and sets the icon only when its name is
 * in the static map, so an unknown name leaves the icon unchanged. Highlight toggles the frame
 * through runOnUiThread unless the item is selected.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.client.services.Service;
import com.telus.cloudapp.R;

import java.util.HashMap;

public class ServiceThumbnailView extends MediaBaseThumbnailView {

    // UI elements the thumbnail is composed of
    private ImageView vwIcon;
    private FrameLayout vwHighlighted;

    /**
     * Keys are matched exactly and case-sensitively: "dropbox" finds the Dropbox drawable, but
     * "Dropbox" finds nothing. The map is filled once when the class loads and is only read
     * afterwards.
     */
    private final static HashMap<String, Integer> serviceIcons;
    static {
        serviceIcons = new HashMap<String, Integer>();
        serviceIcons.put("facebook", R.drawable.sourceselection_service_facebook);
        serviceIcons.put("dropbox", R.drawable.sourceselection_service_dropbox);
        serviceIcons.put("instagram", R.drawable.sourceselection_service_instagram);
    }

    private Service service;

    public ServiceThumbnailView(Activity containerActivity) {    	
        super(containerActivity, false, true);
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {

        // getInflatedView may be overridden, but its layout must hold both ids below.
        View view = getInflatedView();

        vwIcon  = (ImageView) view.findViewById(R.id.servicethumbnail_icon);
        vwHighlighted = (FrameLayout) view.findViewById(R.id.servicethumbnail_highlight);
        addView(view);

        setOnTouchListener(new ThumbnailTouchListener());
        return vwIcon;
    }

    /**
     * @return the inflated view
     */
    protected View getInflatedView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.vwservicethumbnail, null);
    }	
    
    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    /**
     * Throws if no service is set; an unknown name gives -1, for which no icon is shown.
     */
    protected int getPlaceHolderResourceId() {
        String serviceName = service.getServiceName();
        return serviceIcons.containsKey(serviceName) ? serviceIcons.get(serviceName) : -1;
    }

    public int getSourceId() {
        // No source associated to this view
        return -1;
    }

    @Override
    public void setItemDownloading() {
        // no downloading flag is displayed for this view
    }

    public void setService(Service service) {
        this.service=service;
        updateView();
    }

    private void updateView() {
        // The lookup runs twice; for an unknown name it returns -1, setImageResource is skipped,
        // and any previous icon stays.
        if (getPlaceHolderResourceId() != -1) {
            vwIcon.setImageResource(getPlaceHolderResourceId());
        }
    }

    public Service getService() {
        return service;
    }

    public void setHighlighted(boolean highlighted) {
        // The highlight is managed here instead of on super.
        if (!isItemSelected()) {
            Runnable updateCode = new Runnable() {
                @Override
                public void run() {
                    vwHighlighted.setVisibility(highlighted ? View.VISIBLE : View.GONE);
                }
            };
            runOnUiThread(updateCode);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isForceSquareDimensions()) {
            // The same width spec is used for both dimensions, so a tile 160px wide is measured
            // 160 x 160.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            // Measure normally
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * A subclass can return false to measure with the given height spec.
     */
    protected boolean isForceSquareDimensions() {
        return true;
    }
}
