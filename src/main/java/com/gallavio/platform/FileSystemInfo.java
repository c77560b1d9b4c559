package com.gallavio.platform;

import android.os.Environment;

/** State of the device's storage. */
public class FileSystemInfo {

    /** True when the external storage (SD card) is mounted with write access. */
    public boolean isSDCardAvailable() {
        // A read-only mount (MEDIA_MOUNTED_READ_ONLY) gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
