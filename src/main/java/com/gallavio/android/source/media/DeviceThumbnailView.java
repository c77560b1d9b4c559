/*
 * Shows a desktop device as a square tile with its description and a Windows or Mac icon, and no
 * real thumbnail bitmap. buildView keeps the label, icon and highlight frame in fields, and
 * setDevice fills the label and icon from the device, so buildView must have set those fields
 * before the first setDevice. Highlight toggles the frame through runOnUiThread unless the item is
 * selected.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.source.Device;
import com.telus.cloudapp.R;

public class DeviceThumbnailView extends MediaBaseThumbnailView {

    // UI elements the thumbnail is composed of
    protected TextView lblName;
    protected ImageView vwIcon;
    protected FrameLayout vwHighlighted;

    private Device device;

    public DeviceThumbnailView(Activity containerActivity) {    	
        super(containerActivity, false, true);
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {

        // getInflatedView may be overridden for another layout, but that layout must hold all
        // three ids looked up below, or the later setters throw on a null view.
        View view = getInflatedView();

        lblName = (TextView) view.findViewById(R.id.devicethumbnail_name);
        vwIcon  = (ImageView) view.findViewById(R.id.devicethumbnail_icon);
        vwHighlighted = (FrameLayout) view.findViewById(R.id.devicethumbnail_highlight);
        addView(view);

        setOnTouchListener(new ThumbnailTouchListener());
        return vwIcon;
    }

    /**
     * @return the inflated view
     */
    protected View getInflatedView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.vwdevicethumbnail, null);
    }	
    
    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    protected int getPlaceHolderResourceId() {
        // Any device type other than WINDOWS_PC gets the Mac icon.
        return isWindowsDevice()
                ? R.drawable.sourceselection_desktop_win
                : R.drawable.sourceselection_desktop_mac;
    }

    private boolean isWindowsDevice() {
        return device.getDeviceType().equals(Device.DeviceType.WINDOWS_PC);
    }

    public int getSourceId() {
        // No source associated to this view
        return -1;
    }

    @Override
    public void setItemDownloading() {
        // no downloading flag is displayed for this view
    }

    public void setDevice(Device d) {
        this.device=d;
        updateView();
    }

    private void updateView() {
        // device must be non-null, since both lines dereference it, so setDevice(null) throws
        // here.
        lblName.setText(device.getDeviceDescription());
        vwIcon.setImageResource(getPlaceHolderResourceId());
    }

    public Device getDevice() {
        return device;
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
        // The width spec is used for both dimensions, so a tile 200px wide is measured 200 x 200.
        if (isForceSquareDimensions()) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            // Measure normally
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Always true here, so only a subclass that returns false gets the normal measure branch.
     */
    protected boolean isForceSquareDimensions() {
        return true;
    }
}
