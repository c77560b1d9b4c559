/*
 * Adapts a list of devices to grid cells. Each position reuses the recycled view when it is a
 * DeviceThumbnailView, fills it with its device and wires its click to the selection controller.
 */
package com.gallavio.android.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.gallavio.android.source.media.DeviceThumbnailView;
import com.gallavio.client.controller.SourceSelectionViewController;
import com.gallavio.client.source.Device;

import java.util.ArrayList;
import java.util.List;

/** The devices a user can browse, one DeviceThumbnailView each; a click selects the device. */
public class DeviceAdapter extends ArrayAdapter<Device> {

    private final SourceSelectionViewController controller;

    public DeviceAdapter(Context context, List<Device> devices, SourceSelectionViewController controller) {
        // Copies the given list, or uses an empty one for null, so changes made through the
        // adapter never touch the caller's list.
        super(context, 0, devices != null ? new ArrayList<Device>(devices) : new ArrayList<Device>());
        this.controller = controller;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceThumbnailView view = convertView instanceof DeviceThumbnailView
                ? (DeviceThumbnailView) convertView : new DeviceThumbnailView((Activity) getContext());
        final Device device = getItem(position);
        view.setDevice(device);
        // The listener is replaced on every bind, so a recycled view selects the device it now
        // shows, not the one it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                controller.onDeviceSelected(device);
            }
        });
        return view;
    }
}
