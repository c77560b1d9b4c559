/*
 * Picks the analytics monitor from the customization: when there is no customization or monitoring
 * is off it returns a shared monitor that reports nothing; otherwise it creates on first use, then
 * reuses, one process-wide instance for the framework named. Unknown names also get the empty
 * monitor.
 */
package com.gallavio.android.monitor;

import com.gallavio.android.monitor.azure.AzureMonitor;
import com.gallavio.android.monitor.capptain.CapptainMonitor;
import com.gallavio.client.customization.Customization;

/**
 * Gives the Monitor of the framework the customization names ("AZURE", "CAPPTAIN"), or one that
 * reports nothing. There is one monitor per framework in the process.
 */
public class MonitorHelper {

    /**
     * Static, so every helper shares one instance per framework; created lazily under the class
     * lock.
     */
    private static AzureMonitor azureMonitor;
    private static CapptainMonitor capptainMonitor;
    private static final EmptyMonitor EMPTY_MONITOR = new EmptyMonitor();

    private final Customization customization;

    public MonitorHelper(Customization customization) {
        this.customization = customization;
    }

    public Monitor getMonitor() {
        if (customization == null || !customization.isMonitorFrameworkEnabled()) {
            return EMPTY_MONITOR;
        }
        String framework = customization.getMonitorFramework();
        // Locking on the class keeps two threads from both creating a monitor; names compare
        // ignoring case, so "azure" also matches.
        synchronized (MonitorHelper.class) {
            if ("AZURE".equalsIgnoreCase(framework)) {
                if (azureMonitor == null) {
                    azureMonitor = new AzureMonitor();
                }
                return azureMonitor;
            }
            if ("CAPPTAIN".equalsIgnoreCase(framework)) {
                if (capptainMonitor == null) {
                    capptainMonitor = new CapptainMonitor();
                }
                return capptainMonitor;
            }
        }
        // Reached for a null or unknown framework name.
        return EMPTY_MONITOR;
    }
}
