package com.gallavio.client.source;

/**
 * A desktop client registered to the user's account.
 */
public class Device {

    /**
     * Only two types exist, so every device that is not Windows is reported as MAC.
     */
    public enum DeviceType {
        WINDOWS_PC,
        MAC
    }

    private final String id;
    private final String description;
    private final DeviceType deviceType;

    public Device(String id, String description, DeviceType deviceType) {
        this.id = id;
        this.description = description;
        this.deviceType = deviceType;
    }

    /** Maps the server's type text ("windows", "mac", ...) to a type; unknown ones are MAC. */
    public static DeviceType parseType(String type) {
        // Case-insensitive prefix test: "Windows", "WIN7" and "winxp" give WINDOWS_PC; "linux", ""
        // and null give MAC.
        if (type != null && type.toLowerCase().startsWith("win")) {
            return DeviceType.WINDOWS_PC;
        }
        return DeviceType.MAC;
    }

    public String getId() {
        return id;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceDescription() {
        return description;
    }

    /**
     * Devices are equal by id alone, so a renamed device still matches its earlier entry.
     */
    public boolean equals(Object o) {
        return o instanceof Device && id != null && id.equals(((Device) o).id);
    }

    /**
     * Consistent with equals: a null id hashes to 0.
     */
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
