// Stand-in for Google Cast's CastDevice (play-services-cast is not served by any registry).
package com.google.android.gms.cast;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A cast device found by the stand-in MediaRouter (its route extras hold "castDeviceId" and
 * "castDeviceName"). The device keeps its own state: volume, mute and the running receiver app.
 */
public class CastDevice {

    private static final Map<String, CastDevice> DEVICES = new HashMap<String, CastDevice>();

    private final String friendlyName;
    /**
     * The library's CastDevice holds no volume or mute state; here each device starts at half
     * volume and unmuted.
     */
    double volume = 0.5;
    boolean muted;
    String runningApplicationId;
    final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<String, Cast.MessageReceivedCallback>();

    private CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /** The device a route's extras name, always the same object for the same id; null if none. */
    public static CastDevice getFromBundle(Bundle extras) {
        String id = extras == null ? null : extras.getString("castDeviceId");
        if (id == null) {
            return null;
        }
        synchronized (DEVICES) {
            CastDevice device = DEVICES.get(id);
            if (device == null) {
                device = new CastDevice(extras.getString("castDeviceName"));
                DEVICES.put(id, device);
            }
            return device;
        }
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public synchronized double getVolume() {
        return volume;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized String getRunningApplicationId() {
        return runningApplicationId;
    }
}
