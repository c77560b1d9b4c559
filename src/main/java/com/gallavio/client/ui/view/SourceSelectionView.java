/*
 * View that receives device and service lists, with one method per kind of pick to pass the
 * selection on.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;

import java.util.List;

public interface SourceSelectionView {

    void setDevices(List<Device> devices);

    void setServices(List<Service> services);

    void notifyCallerOfSelectedDevice(Device device);

    void notifyCallerOfSelectedService(Service service);
}
