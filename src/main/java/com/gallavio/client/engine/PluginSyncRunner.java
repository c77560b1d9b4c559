/*
 * receiveMessage filters incoming SyncMessages and starts a thread that calls runSync. runSync
 * performs the plugin's SAPI sync under a lock on the plugin, saves the outcome in the plugin
 * config and sends the RefreshMessage. The running list links the two paths: runSync adds each
 * source for the length of its sync, and a cancel message walks the list to cancel them all.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.AutologoutWarningDisplayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.RefreshablePluginMonitor;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.Vector;

/**
 * Runs the syncs that SyncMessages ask for, one thread per request, and answers each request
 * with exactly one RefreshMessage (1 finished, 2 failed) carrying the report. A sync the server
 * refuses with HTTP-403 (credentials changed elsewhere) logs the user out.
 */
public class PluginSyncRunner implements BusMessageHandler {

    private static final String TAG_LOG = PluginSyncRunner.class.getSimpleName();

    private final SourcePluginManager manager;
    /**
     * Holds only the sources currently inside sapiSource.sync(); Vector's own locking covers add
     * and remove.
     */
    private final Vector<SapiSyncSource> running = new Vector<SapiSyncSource>();

    public PluginSyncRunner(SourcePluginManager manager) {
        this.manager = manager;
    }

    public void register() {
        Bus.getInstance().registerMessageHandler(SyncMessage.class, this);
    }

    public void unregister() {
        Bus.getInstance().unregisterMessageHandler(SyncMessage.class, this);
    }

    public void receiveMessage(BusMessage message) {
        final SyncMessage sm = (SyncMessage) message;
        // A cancel request only signals the running sources; their own runSync calls then send the
        // RefreshMessages.
        if (sm.isCancel()) {
            cancelAll();
            return;
        }
        // Requests for plugins this manager does not handle are dropped without any reply.
        if (!manager.manages(sm.getRefreshablePlugin())) {
            return;
        }
        Thread t = new Thread("sync-" + sm.getRefreshablePlugin().getTag()) {
            public void run() {
                runSync(sm);
            }
        };
        t.start();
    }

    /** The sync runs on its own thread, so the sender is never blocked. */
    public boolean runOnSeparateThread() {
        return false;
    }

    private void cancelAll() {
        // Holding the Vector's lock stops runSync from adding or removing a source while the loop
        // iterates.
        synchronized (running) {
            for (SapiSyncSource s : running) {
                s.cancel();
            }
        }
    }

    /** Runs one plugin sync on the calling thread and sends its RefreshMessage. */
    public void runSync(SyncMessage sm) {
        RefreshablePlugin plugin = sm.getRefreshablePlugin();
        RefreshablePluginMonitor monitor = plugin.getMonitor();
        SyncReport report = null;
        boolean cancelled = false;
        // Locking the plugin makes two requests for the same plugin run one after the other; the
        // second thread waits here.
        synchronized (plugin) {
            if (monitor != null) {
                monitor.syncStarted();
            }
            try {
                SyncSource source = plugin.getSyncSource();
                if (source instanceof SapiSyncSource) {
                    SapiSyncSource sapiSource = (SapiSyncSource) source;
                    if (plugin.getConfig() != null) {
                        // Links the plugin config to the source's config before the sync.
                        plugin.getConfig().setSourceConfig(sapiSource.getConfig());
                    }
                    // A reset request clears the sync anchor before syncing. The direction is
                    // passed only with a reset; otherwise it is -1.
                    if (sm.isReset()) {
                        sapiSource.getSyncAnchor().reset();
                    }
                    sapiSource.setResetDirection(sm.isReset() ? sm.getDirection() : -1);
                    // The source is listed only while sync() runs, and the finally block removes
                    // it so a throwing sync never stays in the list.
                    running.addElement(sapiSource);
                    try {
                        report = sapiSource.sync(sm.getSyncContext());
                    } finally {
                        running.removeElement(sapiSource);
                    }
                    cancelled = report.getStatusCode() == SyncReport.STATUS_CANCELLED;
                    saveState(plugin, sapiSource, report);
                } else {
                    report = new SyncReport(plugin.getTag());
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Source " + plugin.getTag() + " has nothing to sync with the server");
                    }
                }
            } catch (Throwable e) {
                Log.error(TAG_LOG, "Sync of " + plugin.getTag() + " failed", e);
                if (report == null) {
                    report = new SyncReport(plugin.getTag());
                }
                report.setError(SyncReport.STATUS_ERROR, e);
            } finally {
                if (monitor != null) {
                    monitor.syncEnded();
                }
            }
        }
        // Everything from here on runs after the plugin lock is released.
        int code = report.isSuccess() ? RefreshMessage.SOURCE_FINISHED : RefreshMessage.SOURCE_FAILED;
        RefreshMessage rm = new RefreshMessage(sm.getSyncType(), plugin, code, new GallavioSourceReport(report));
        rm.setCancelled(cancelled);
        if (code == RefreshMessage.SOURCE_FAILED) {
            rm.setErrorCode(report.getStatusCode());
            // Failures caused by cancellation are not stored as notifications.
            if (!cancelled) {
                NotificationStorage.getInstance().addNotification(System.currentTimeMillis(), true, plugin.getTag());
            }
            // An HTTP-403 from the server is taken as changed credentials: the user is logged out
            // and told why.
            if (report.getError() instanceof SapiException
                    && "HTTP-403".equals(((SapiException) report.getError()).getCode())) {
                Controller controller = Controller.getInstance();
                AutologoutWarningDisplayer.invalidCredentials(controller);
                new NotificationController(controller).showNotificationChangedCredentials();
            }
        }
        Bus.getInstance().sendMessage(rm);
    }

    /**
     * Records the status after each SAPI sync but updates the server end time only on success, so
     * after a failure the config keeps the previous value. A plugin without a config is skipped.
     */
    private void saveState(RefreshablePlugin plugin, SapiSyncSource source, SyncReport report) {
        RefreshablePluginConfig config = plugin.getConfig();
        if (config == null) {
            return;
        }
        config.setLastSyncStatus(report.getStatusCode());
        if (report.isSuccess()) {
            config.setServerLastSyncEndTime(source.getSyncAnchor().getLast());
        }
        config.saveSourceSyncConfig();
    }
}
