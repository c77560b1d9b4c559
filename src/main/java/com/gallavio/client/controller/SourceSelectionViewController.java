/*
 * Supplies a source selection view with the user's devices and external services, and passes the
 * user's pick back to the view's caller. The constructor starts a thread that refreshes the
 * devices from the server, then the services. Each list is pushed to the view once it is ready,
 * unless onDestroy has set the destroyed flag. getDevices and getServices return copies, which are
 * empty when the controller has no devices or services object.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.view.SourceSelectionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists where the items of a source can come from: the user's computers (devices) and the
 * connected external services. The lists are read again from the server when the view opens.
 */
public class SourceSelectionViewController {

    private final SourceSelectionView view;
    private final SourcePlugin sourcePlugin;
    private final Controller controller;
    /**
     * Written by onDestroy and read by the refresh thread; volatile makes the write visible there.
     */
    private volatile boolean destroyed;

    public SourceSelectionViewController(SourceSelectionView view, SourcePlugin sourcePlugin, Controller controller) {
        this.view = view;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        // The thread starts before the constructor returns, so every field refresh reads is
        // assigned above it.
        new Thread() {
            public void run() {
                refresh();
            }
        }.start();
    }

    private void refresh() {
        Devices devices = controller.getDevices();
        if (devices != null) {
            devices.refreshDevices();
            // The flag is checked after the blocking refresh, so a view closed meanwhile gets no
            // device list.
            if (!destroyed) {
                view.setDevices(getDevices());
            }
        }
        ExternalServices services = controller.getExternalServices();
        if (services != null) {
            // Services are refreshed only after devices, so the device list can reach the view
            // first.
            services.refreshAllServices(null);
            if (!destroyed) {
                view.setServices(getServices());
            }
        }
    }

    public List<Device> getDevices() {
        Devices devices = controller.getDevices();
        // The list is a new copy, so a later refresh does not change a list already handed to the
        // view.
        return devices != null ? new ArrayList<Device>(devices.getDevices()) : new ArrayList<Device>();
    }

    public List<Service> getServices() {
        ExternalServices services = controller.getExternalServices();
        return services != null ? new ArrayList<Service>(services.getServices()) : new ArrayList<Service>();
    }

    public void onDeviceSelected(Device device) {
        view.notifyCallerOfSelectedDevice(device);
    }

    public void onServiceSelected(Service service) {
        view.notifyCallerOfSelectedService(service);
    }

    public String getTitle() {
        return controller.getLocalization().getLanguageWithSource("sourceselection_title", sourcePlugin.getTag());
    }

    public String getEmptyViewTitle() {
        return controller.getLocalization().getLanguage("sourceselection_empty_title");
    }

    public String getEmptyViewDescription() {
        return controller.getLocalization().getLanguageWithSource("sourceselection_empty_description", sourcePlugin.getTag());
    }

    public void onDestroy() {
        destroyed = true;
    }
}
