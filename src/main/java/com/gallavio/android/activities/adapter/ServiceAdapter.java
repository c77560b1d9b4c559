/*
 * Adapts a list of services to grid cells. Each position reuses the recycled view when it is a
 * ServiceThumbnailView, fills it with its service and wires its click to the selection controller.
 */
package com.gallavio.android.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.gallavio.android.source.media.ServiceThumbnailView;
import com.gallavio.client.controller.SourceSelectionViewController;
import com.gallavio.client.services.Service;

import java.util.ArrayList;
import java.util.List;

/** The services a user can browse, one ServiceThumbnailView each; a click selects the service. */
public class ServiceAdapter extends ArrayAdapter<Service> {

    private final SourceSelectionViewController controller;

    public ServiceAdapter(Context context, List<Service> services, SourceSelectionViewController controller) {
        // Copies the given list, or uses an empty one for null, so changes made through the
        // adapter never touch the caller's list.
        super(context, 0, services != null ? new ArrayList<Service>(services) : new ArrayList<Service>());
        this.controller = controller;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServiceThumbnailView view = convertView instanceof ServiceThumbnailView
                ? (ServiceThumbnailView) convertView : new ServiceThumbnailView((Activity) getContext());
        final Service service = getItem(position);
        view.setService(service);
        // The listener is replaced on every bind, so a recycled view selects the service it now
        // shows, not the one it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                controller.onServiceSelected(service);
            }
        });
        return view;
    }
}
