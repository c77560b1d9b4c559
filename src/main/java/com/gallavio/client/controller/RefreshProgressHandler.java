/*
 * Switches a RefreshablePluginView's progress indicator on and off from bus messages about one
 * RefreshablePlugin. A SyncMessage for that plugin turns it on, and a RefreshMessage reporting
 * that the plugin finished or failed turns it off. register must be called to receive both message
 * types and unregister to stop. Messages about other plugins are ignored by identity comparison.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.SyncMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.RefreshablePluginMonitor;
import com.gallavio.client.ui.view.RefreshablePluginView;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

/**
 * Shows a page's sync spinner from the start of its plugin's sync to the end or failure of it.
 */
public class RefreshProgressHandler implements BusMessageHandler {

    private final RefreshablePluginView view;
    private final RefreshablePlugin plugin;

    public RefreshProgressHandler(RefreshablePluginView view, RefreshablePlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    public void register() {
        BusService.registerMessageHandler(SyncMessage.class, this);
        BusService.registerMessageHandler(RefreshMessage.class, this);
    }

    public void unregister() {
        BusService.unregisterMessageHandler(SyncMessage.class, this);
        BusService.unregisterMessageHandler(RefreshMessage.class, this);
    }

    public void receiveMessage(BusMessage message) {
        if (message instanceof SyncMessage) {
            RefreshablePluginMonitor monitor = plugin.getMonitor();
            // under the monitor's lock, so a sync that already ended is never shown as running
            synchronized (monitor) {
                // Shown when the monitor has not started yet or is still running. Only the
                // started-and-stopped case is skipped, such as a SyncMessage handled after that
                // sync already ended.
                if (((SyncMessage) message).getRefreshablePlugin() == plugin
                        && !(monitor.hasStarted() && !monitor.isRunning())) {
                    view.setRefreshInProgress(true);
                }
            }
        } else {
            RefreshMessage rm = (RefreshMessage) message;
            // Other result codes leave the indicator as it is.
            if (rm.getRefreshablePlugin() == plugin && (rm.getCode() == RefreshMessage.SOURCE_FINISHED
                    || rm.getCode() == RefreshMessage.SOURCE_FAILED)) {
                view.setRefreshInProgress(false);
            }
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }
}
