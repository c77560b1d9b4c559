/*
 * Callback with one method for each kind of pick: a device or a service.
 */
package com.gallavio.client.ui;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;

public interface SourceSelectionCallback {

    void onDeviceSelected(Device device);

    void onServiceSelected(Service service);
}
