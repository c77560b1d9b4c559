/*
 * Bus message that MediaSourcePluginScanner posts around each scan, with code STARTED before any
 * file is read and COMPLETED at the end, even after a failure. It also carries the plugin that was
 * scanned.
 */
package com.gallavio.client.source.scanner;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;

/**
 * State of a media scan: code 0 started, 1 completed.
 */
public class ScanMessage extends BusMessage {

    public static final int STARTED = 0;
    public static final int COMPLETED = 1;

    private final SourcePlugin sourcePlugin;
    private final int code;

    public ScanMessage(SourcePlugin sourcePlugin, int code) {
        this.sourcePlugin = sourcePlugin;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }
}
