package com.gallavio.client.controller;

import com.gallavio.client.account.AccountInformation;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.FolderSyncTask;
import com.gallavio.client.engine.GallavioSourceReport;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.engine.SyncMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.BaseMonitor;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.GallavioSyncContext;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.RefreshablePluginMonitor;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.TimerHandler;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Handles refresh requests of the application. Based on the programmed
 * refreshes or on some pre-defined conditions (e.g. in response to push
 * notifications) automatically starts the sync engine for all sources that
 * need a refresh. The bulk of the sync engine running is actually inside the
 * syncsources, while the Refresh Trigger only sends commands to the various
 * sync sources to actually start the synchronization.
 *
 */

public class RefreshTrigger implements BusMessageHandler {

    /**
     * Timer task firing a delayed refresh request.
     */
    private class RequestTimer implements Runnable {

        private RefreshRequest request;

        public RequestTimer(RefreshRequest request) {
            this.request = request;
        }

        public void run() {

            // A delayed request never starts while another refresh runs; it is pushed back instead
            // of queued.
            if(isRefreshInProgress()) {
                reprogramDelayedRequest(request);
            } else {
                enqueueRequest(request);
            }
        }

       private void reprogramDelayedRequest(RefreshRequest request) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Reprogram delayed request: " + request);
            }
            // Each postponement adds 30 seconds to the previous expire time, not to the current
            // time, so a request that fired at 10:00:00 during a running refresh is reprogrammed
            // for 10:00:30, then 10:01:00, and so on until the refresh ends.
            long newExpireTime = request.getExpireTime()+30*1000; // 30 seconds later
            request.setExpireTime(newExpireTime);
            // This replaces delayedRequestTimer, so only the latest delayed request keeps a live
            // timer.
            RefreshTrigger.this.programDelayedRequest(request);
        }
    }

    /**
     * Deamon thread.
     */
    private class SyncDaemon extends Thread {

        public void run() {

            RefreshRequest currentRequest;
            // The loop never exits; the thread lives as long as the process, which is why it is
            // marked as a daemon.
            while(true) {

                // All reads and writes of the queue happen under its own monitor, matching the
                // notify in enqueueRequest.
                synchronized(pendingRequests) {
                    currentRequest = null;
                    // After a wakeup the loop goes round again with no request, so a spurious
                    // wakeup or an interrupt only re-checks the queue.
                    if(pendingRequests.isEmpty()) {
                        try {
                            pendingRequests.wait();
                        } catch (Exception ex) {
                            // pass through
                        }
                    } else {

                        // Getting the first request of the fifo
                        currentRequest = pendingRequests.elementAt(0);
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "SyncDaemon received a request: " + currentRequest);
                        }
                        // lastRequest records the request being served, so that retry requests
                        // built while it runs copy this one.
                        lastRequest = currentRequest;
                        pendingRequests.removeElementAt(0);
                    }
                }

                // If we have a pending request, perform it
                if (currentRequest != null) {
                    // Requests are served one at a time on this thread, and the next is not taken
                    // until fireRefreshRequest returns.
                    try {
                        fireRefreshRequest(currentRequest);
                    } catch (Throwable t) {
                        // Any failure is swallowed so the daemon keeps serving later requests.
                        Log.error(TAG_LOG, "Error while performing a refresh",t);
                    }
                }
            }
        }
    }

    /**
     * Immutable description of one refresh, apart from expireTime, which a postponed delayed
     * request moves forward.
     */
    private class RefreshRequest {

        private String syncMode;
        private Vector<RefreshablePlugin> refreshablePlugins;
        private long expireTime;
        private boolean isReset;
        private int resetDirection;
        private boolean isRetry;
        private int retryAttempt;

        public RefreshRequest(String syncMode, Vector<RefreshablePlugin> refreshablePlugins, long expireTime, boolean isReset, int resetDirection, boolean isRetry, int retryAttempt) {
            this.syncMode = syncMode;
            this.refreshablePlugins = refreshablePlugins;
            this.expireTime = expireTime;
            this.isReset = isReset;
            this.resetDirection = resetDirection;
            this.isRetry = isRetry;
            this.retryAttempt = retryAttempt;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public String getSyncMode() {
            return syncMode;
        }

        public Vector<RefreshablePlugin> getRefreshablePlugins() {
            return refreshablePlugins;
        }

        public boolean getIsReset() {
            return isReset;
        }

        public boolean getIsRetry() {
            return isRetry;
        }

        public int getRetryAttempt() {
            return retryAttempt;
        }

        public int getResetDirection() {
            return resetDirection;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append(RefreshRequest.class.getSimpleName()).append(" { ");
            result.append("syncMode:").append(syncMode).append(", ");
            result.append("sources:[");
            if(refreshablePlugins != null) {
                for(int i=0; i<refreshablePlugins.size(); ++i) {
                    RefreshablePlugin plugin = refreshablePlugins.get(i);
                    if(i > 0) {
                        result.append(", ");
                    }
                    result.append(plugin.getTag());
                }
            }
            result.append("]").append(", ");
            result.append("isReset:").append(isReset).append(", ");
            result.append("resetDirection:").append(resetDirection).append(", ");
            result.append("isRetry:").append(isRetry).append(", ");
            result.append("retryAttempt:").append(retryAttempt).append(", ");
            result.append("expireTime:").append(new Date(expireTime));
            result.append("}");
            return result.toString();
        }


        /**
         * Equality ignores expireTime, isRetry and retryAttempt, so a retry equals the original
         * request with the same mode, reset flags and plugins, and enqueueRequest drops it as a
         * duplicate.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if(o instanceof RefreshRequest) {
                RefreshRequest request = (RefreshRequest)o;
                // getSyncMode() must not be null here, or this throws NullPointerException.
                result = getSyncMode().equals(request.getSyncMode())
                      && getIsReset() == request.getIsReset()
                      && getResetDirection() == request.getResetDirection()
                      && refreshablePluginsEquals(request.getRefreshablePlugins());
            }
            return result;
        }

        /**
         * Order-insensitive comparison: both vectors must have the same size and every plugin of
         * the argument must be contained in this one. With duplicates, [a, a] and [a, b] compare
         * equal in one direction only.
         */
        private boolean refreshablePluginsEquals(Vector<RefreshablePlugin> refreshablePlugins) {

            boolean result = false;
            if(getRefreshablePlugins() != null && refreshablePlugins != null) {
                if(getRefreshablePlugins().size() == refreshablePlugins.size()) {
                    result = true;

                    // Making sure all plugins are present in the second vector
                    for(int i=0; i<refreshablePlugins.size(); ++i) {
                        result &= getRefreshablePlugins().contains(refreshablePlugins.get(i));
                    }
                }
            } else {
                // When either vector is null, the two are equal only if both are null.
                if(getRefreshablePlugins() == refreshablePlugins) {
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Marker that a retry is owed, holding the request to repeat. While it is non-null, further
     * failures do not program another retry.
     */
    private class RetryRequest {

        private RefreshRequest lastRequest;

        public RetryRequest(RefreshRequest lastRequest) {
            this.lastRequest = lastRequest;
        }

        public RefreshRequest getLastRequest() {
            return lastRequest;
        }
    }

    private static final String FAMILY_STATUS_CHANGED_FLAG = "familystatus";

    public static final String MANUAL = "manual";
    public static final String SCHEDULED = "scheduled";
    public static final String PUSH = "push";

    private final static String TAG_LOG = RefreshTrigger.class.getSimpleName();


    private static final String PROFILE_PICTURE_CHANGED_FLAG = "profilephoto";
    private static final String PROFILE_INFO_CHANGED_FLAG = "profile";
    private static final String QUOTA_CHANGED_FLAG = "quota";
    private static final String SUBSCRIPTIONS_CHANGED_FLAG = "subscription";

    /**
     * The controller we are using.
     */
    private final Controller controller;

    /**
     * The account configuration.
     */
    private final Configuration configuration;

    /**
     * Monitor of the services imports
     */
    private final ServicesImportMonitor servicesImportMonitor;

    /**
     * The notification manager
     */
    private final NotificationController notificationController;

    /**
     * Record refresh status
     */
    private boolean refreshInProgress = false;
    /**
     * Set by cancelSync and checked between sources in fireSynchronization; it is cleared when a
     * refresh starts and again when it ends.
     */
    private boolean refreshIsCancelling = false;
    /**
     * Number of sources started but not yet reported as finished or failed through a
     * RefreshMessage. It is guarded by sourceStatusLock, and fireSynchronization waits for it to
     * reach zero.
     */
    private int numRefreshingSources = 0;

    /**
     * Object used to synchronize control to all sources being updated to the same
     * status
     */
    private final Object sourceStatusLock = new Object();

    /** 
     * The sync screen to be used by the sync monitor.
     */
    private Screen notificationScreen = null;

    /**
     * Timer for delayed sync requests. Each timer is used only once and
     * immediately thrown away.
     */
    private TimerHandler timerHandler;
    /**
     * Only one delayed request is pending at a time; programming another cancels the previous
     * timer.
     */
    private RequestTimer delayedRequestTimer = null;

    private RescheduleStrategyProvider rescheduleStrategyProvider;
    /**
     * Consecutive failures seen by the reschedule strategy. It is reset by every new request that
     * is not a retry, and increased each time a retry is computed.
     */
    private int retryAttempt = 0;
    private RefreshRequest lastRequest;
    private RetryRequest retryRequest;

    /**
     * Incoming refresh requests are first stored in a queue. This deamon is
     * started at cunstruction time and runs all the time, receiving
     * synchronization requests (scheduled and not), storing them, and when
     * the refresh trigger is done serving a refreshing request, it runs the
     * next refresh request.
     */
    private SyncDaemon syncDaemon;

    /**
     * Incoming sync requests are added to this vactor, that acts as a fifo.
     */
    private final Vector<RefreshRequest> pendingRequests = new Vector<RefreshRequest>();

    /**
     * After a manual sync fails, should we immediately show some feedback on
     * the UI? The default value is true, it is turned to false once a manual
     * failure has been handled and it is reset to true whenever a refresh
     * starts.
     * This value is guarded by the immediateManualRefreshFailureFeedback object.
     */
    private Boolean immediateManualRefreshFailureFeedback = Boolean.TRUE;

    /**
     * Task used to sync the folders before the media sources
     */
    private FolderSyncTask folderSyncTask;
    private SourcePluginManager sourcePluginManager;
    /**
     * Uploaded item counts per plugin for the current push refresh; plugins with a count of 0 are
     * removed. It is cleared when a refresh starts and after the end-of-upload notification.
     */
    private Map<RefreshablePlugin, Integer> autoUploaded = new HashMap<RefreshablePlugin, Integer>(2);

    public RefreshTrigger(Controller controller) {

        this.controller = controller;

        // The handler is registered before the fields below are set, so a message arriving during
        // construction could see them still null.
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, this);

        sourcePluginManager = controller.getSourcePluginManager();
        configuration = controller.getConfiguration();
        notificationController = controller.getNotificationController();
        servicesImportMonitor = controller.getServicesImportMonitor();

        timerHandler = PlatformFactory.getTimerHandler();

        rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();

        FoldersPlugin foldersSource = sourcePluginManager.getFoldersSource();
        folderSyncTask = new FolderSyncTask(foldersSource, controller);

        // Starting the worker deamon thread
        syncDaemon = new SyncDaemon();
        syncDaemon.setDaemon(true);
        syncDaemon.start();
        // The constructor returns only once the daemon is running, so requests queued right
        // afterwards are picked up.
        while(!syncDaemon.isAlive()) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
                // pass through
            }
        }
    }

    /**
     * Set the notification screen to be used by the sync monitor.
     * @param screen
     */
    public void setNotificationScreen(Screen screen) {
        notificationScreen = screen;
    }

    /**
     * Also drops any owed retry, so a new user request or a served request never triggers a retry
     * of an older one.
     */
    private void cancelDelayedRequests() {
        if(delayedRequestTimer != null) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cancelling delayed requests");
            }
            timerHandler.cancelTimer(delayedRequestTimer);
            delayedRequestTimer = null;
        }
        retryRequest = null;
    }

    /**
     * Reset the failure information.
     */
    private void resetRetryInfo() {
        retryAttempt = 0;
    }


    /**
     * Reprogram a permanently failed refresh request. WARNING: the programmed
     * request is just a copy of the last request made so, in case the last
     * request has modified the user configuration, the retried sync might
     * be inconsistent with current user configuration.
     * @param delay the desired delay
     */
    protected void programRetry(long delay) {

        // Callers must ensure retryRequest is non-null; programRetryIfNeeded checks this before
        // calling.
        RefreshRequest lastReq = retryRequest.getLastRequest();
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Programming retry refresh in " + delay);
        }
        if(lastReq != null) {
            // isRetry is true, so the private start overload is used and the retry counter and
            // owed retry are kept rather than reset.
            start(
                    lastReq.getSyncMode(),
                    lastReq.getRefreshablePlugins(),
                    delay,
                    lastReq.getIsReset(),
                    lastReq.getResetDirection(),
                    true
                    );
        } else {
            Log.error(TAG_LOG, "Cannot program retry: request is null");
        }
    }

    /**
     * Received a message.
     * @param BusMessage message
     */
    public void receiveMessage(BusMessage message) {

        RefreshMessage refreshMessage = (RefreshMessage) message;

        boolean ignoreFailure;
        // Only a source finishing or failing falls through to release a refreshing source.
        switch (refreshMessage.getCode()) {

            case RefreshMessage.SOURCE_FINISHED:

                // A source terminated its refresh, handled below
                break;

            case RefreshMessage.SOURCE_FAILED:

                // In case of a scheduled sync failure, we wanna retry the sync
                // later. In case we get a source failure but that particular source
                // has already been retried, we ignore it since programming another
                // retry would be wrong.

                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Source failure message received for " +
                                            refreshMessage.getSyncType() + " sync of " +
                                            refreshMessage.getRefreshablePlugin().getTag());
                }

                // A full client or server, or payment required, is not retried because repeating
                // the same sync would fail the same way.
                ignoreFailure = false;

                GallavioSourceReport report = refreshMessage.getReport();
                if(report != null) {
                    SyncReport syncReport = report.getMetadataReport();
                    if(syncReport != null) {
                        // Client full or server full
                        if(syncReport.getStatusCode() == SyncReport.STATUS_CLIENT_FULL ||
                           syncReport.getStatusCode() == SyncReport.STATUS_SERVER_FULL)
                        {
                            if(Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Do not retry for client/server full errors");
                            }
                            ignoreFailure = true;
                        }
                        // Payment required
                        if(syncReport.getStatusCode() == SyncReport.STATUS_PAYMENT_REQUIRED) {
                            if(Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Do not retry for payment required error");
                            }
                            ignoreFailure = true;
                        }
                    }
                }

                if(refreshMessage.isCancelled()) {
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Ignoring failure since the sync got cancelled");
                    }
                    ignoreFailure = true;
                }

                if(!ignoreFailure) {
                   // Manual failures are not retried unless forced; instead the first one per
                   // refresh flips the feedback flag, and only if the main screen exists and no
                   // forced logout warning is pending.
                   if ((!SCHEDULED.equals(refreshMessage.getSyncType())) &&
                       (!PUSH.equals(refreshMessage.getSyncType())) &&
                       (!refreshMessage.getForceRetry())) {
                        if(Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Not going to retry because the failed sync was manual");
                        }
                        // The flag object is reassigned inside this block, so the monitor taken
                        // here differs from the one taken after the assignment. Exclusion holds
                        // only between threads locking the same Boolean instance.
                        synchronized(immediateManualRefreshFailureFeedback) {
                            if (immediateManualRefreshFailureFeedback.booleanValue()) {
                                MainScreenController mainScreenController = controller.getMainScreenController();
                                if ((mainScreenController != null) && (!configuration.getForceLogoutWarning())) {
                                    immediateManualRefreshFailureFeedback = Boolean.FALSE;
                                }
                            }
                        }
                        ignoreFailure = true;
                    }
                }

                // A forced retry always replaces the owed retry; otherwise at most one retry is
                // owed per refresh.
                if((!refreshMessage.getForceRetry()) && (ignoreFailure || retryRequest != null)) {
                    break;
                }
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "A source has failed, programming refresh retry");
                }
                // The retry copies lastRequest, which is the request currently being served by the
                // daemon.
                retryRequest = new RetryRequest(lastRequest);
                break;

            case RefreshMessage.REFRESH_STARTED:
                Log.trace(TAG_LOG, "Received message marking start of refresh");
                // Starting a new refresh discards push upload counts left over from an earlier
                // one.
                forgetAutoUpload();
                return;

            case RefreshMessage.REFRESH_ENDED:
                Log.trace(TAG_LOG, "Received message marking end of refresh");
                return;

            default:
                return;
        }

        // Both a source termination and a source failure release a refreshing source
        synchronized(sourceStatusLock) {
            // Every finished or failed message must match exactly one increment made in
            // fireSynchronization; an extra message would drive the count below zero and release
            // the waits early.
            numRefreshingSources--;
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Received message for source refresh termination " + numRefreshingSources);
            }
            // A single notify is enough because only the daemon thread running fireSynchronization
            // waits on this lock.
            sourceStatusLock.notify();

            if (refreshMessage.getSyncType().equals(PUSH)) {
                // getReport() is assumed non-null for push messages, unlike the null-checked use
                // in case 2.
                rememberAutoUpload(refreshMessage.getRefreshablePlugin(), refreshMessage.getReport().getUploadedItemsCount());
            }
        }
    }

    /**
     * No, we dont run on a separate thread.
     */
    public boolean runOnSeparateThread() {
        // Bus messages are handled on the sender's thread, so this method must not block.
        return false;
    }

    public boolean isRefreshInProgress() {
        return refreshInProgress;
    }


    public boolean isRefreshCancelling() {
        return refreshIsCancelling;
    }
    
    /**
     * Sync requested by the user using the sync button.
     *
     * @param syncMode the sync mode selected by the user, or empty.
     * @param refreshablePlugins the refreshable plugins to start the sync for
     */
    public void start(String syncMode, Vector<RefreshablePlugin> refreshablePlugins) {
        start(syncMode, refreshablePlugins, 0);
    }

    /**
     * Request a refresh with a delay
     */
    public void start(String syncMode, Vector<RefreshablePlugin> refreshablePlugins, int delay) {
        start(syncMode, refreshablePlugins, delay, false, 0);
    }

    /**
     * Request a reset
     */
    public void reset(int sourceIds, int direction) {
        // sourceIds is a bit mask: a plugin is selected when its id shares any bit with it, so ids
        // 1 and 4 with mask 5 select both.
        Vector<RefreshablePlugin> sources = new Vector<RefreshablePlugin>();
        Enumeration<SourcePlugin> sourcePluginsEnum = sourcePluginManager.getEnabledAndWorkingSources();
        while (sourcePluginsEnum.hasMoreElements()) {
            SourcePlugin sourcePlugin = sourcePluginsEnum.nextElement();
            if ((sourcePlugin.getId() & sourceIds) != 0) {
                sources.addElement(sourcePlugin);
            }
        }
        start(MANUAL, sources, 0, true, direction);
    }

    /**
     * Request a reset
     */
    public void reset(Vector<RefreshablePlugin> sources, int direction) {
        start(MANUAL, sources, 0, true, direction);
    }

    private void start(String syncMode, Vector<RefreshablePlugin> refreshablePlugins, long delay, boolean reset, int direction) {

        // Every new external request cancels a pending delayed or retry request and resets the
        // failure count.
        cancelDelayedRequests();
        resetRetryInfo();
        start(syncMode, refreshablePlugins, delay, reset, direction, false);
    }

    private void start(String syncMode, Vector<RefreshablePlugin> refreshablePlugins, long delay, boolean reset, int direction, boolean isRetry) {

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Received refresh request");
        }
        if(refreshablePlugins == null) {
            Log.error(TAG_LOG, "refreshablePlugins is null");
            return;
        } else if(delay == 0 && isRefreshInProgress()) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Ignoring request to start a refresh as there is one running");
            }
            return;
        }
        long now = System.currentTimeMillis();
        // The current retryAttempt is stored only for logging; the counter itself lives in the
        // trigger.
        RefreshRequest request = new RefreshRequest(syncMode, refreshablePlugins, now+delay, reset, direction, isRetry, retryAttempt);
        if(delay == 0) {
            enqueueRequest(request);
        } else {
            programDelayedRequest(request);
        }
    }

    private void enqueueRequest(RefreshRequest request) {

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Enqueue refresh request: " + request);
        }
        
        // Duplicates by equals are dropped, so repeated pushes for the same sources collapse into
        // one queued request.
        synchronized(pendingRequests) {
            // do not queue the same request twice
            for(int i=0; i<pendingRequests.size(); ++i) {
                if(pendingRequests.get(i).equals(request)) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "The same request has been already queued, abort it");
                    }
                    return;
                }
            }
            pendingRequests.add(request);
            // Wakes the daemon if it is waiting on an empty queue.
            pendingRequests.notify();
        }
    }

    /**
     * Performs the quick request to gather the changes in order to determine
     * which source has changes and would therefore need to be deep synced.
     * @param deepSyncChanges
     */
    private long computeDeepSyncSources(
            Vector<RefreshablePlugin> refreshablePlugins,
            LinkedHashMap<String,Boolean> deepSyncChanges) {
        
        // Stays -1 when no server query is made or the response carries no responsetime. That -1
        // is then saved as the server last sync end time of unchanged plugins.
        long responseTime = -1;
        // oldestTs becomes the minimum last-sync time among plugins with no local changes, so a
        // single query covers everyone; newer plugins may then report changes they already have.
        long oldestTs = Long.MAX_VALUE;
        SapiHandler sapiHandler = createSapiHandler();
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Checking if there are local changes");
        }
        Vector<String> origins = new Vector<String>();
        try {

            boolean hasLocalChanges = false;

            // Iterate over all enabled and simple sources, find out what is their
            // newest status. We never force ChangeTracker access if the last
            // sync was not successful.
            StringBuilder sourcesList = new StringBuilder();
            for (int i = 0; i < refreshablePlugins.size(); i++) {
                RefreshablePlugin refreshablePlugin = refreshablePlugins.elementAt(i);

                SyncSource syncSource = refreshablePlugin.getSyncSource();

                // Any plugin whose last sync did not end OK is always deep synced and left out of
                // the remote query.
                if (refreshablePlugin.getConfig().getLastSyncStatus() != RefreshablePluginConfig.LAST_SYNC_STATUS_OK) {
                    deepSyncChanges.put(refreshablePlugin.getSapiDataType(), true);
                    continue;
                }

                // check if there are local changes
                hasLocalChanges = false;
                // A plugin that is not trackable keeps the false value set by the caller unless
                // the server reports changes for it.
                if (syncSource instanceof TrackableSyncSource) {
                    TrackableSyncSource tss = (TrackableSyncSource) syncSource;
                    ChangesTracker tracker = tss.getTracker();
                    hasLocalChanges = tracker.hasChanges();
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Source " + refreshablePlugin.getTag() + " local changes=" + hasLocalChanges);
                    }
                    deepSyncChanges.put(refreshablePlugin.getSapiDataType(), hasLocalChanges);
                }
                // Only plugins without local changes take part in the remote query; those with
                // local changes are already marked for a deep sync.
                if(!hasLocalChanges) {
                    long ts = refreshablePlugin.getConfig().getServerLastSyncEndTime();
                    if(ts < oldestTs) {
                        oldestTs = ts;
                    }
                    //let's prepare origin list
                    if (refreshablePlugin.getSyncSource() instanceof SapiSyncSource) {
                        Vector<String> sourceOrigins = ((SapiSyncSource) refreshablePlugin.getSyncSource()).getSupportedOrigins();
                        if ((sourceOrigins != null) && !sourceOrigins.isEmpty()) {
                            Iterator<String> iterator = sourceOrigins.iterator();
                            while (iterator.hasNext()) {
                                String sourceOrigin = iterator.next();
                                if (!origins.contains(sourceOrigin)) {
                                    origins.add(sourceOrigin);
                                }
                            }
                        }
                    }
                    if(sourcesList.length() > 0) {
                        sourcesList.append(",");
                    }
                    sourcesList.append(refreshablePlugin.getSapiDataType());
                }
            }

            // The type list always ends with the profile, subscription, family and family-status
            // flags, for example "pictures,profile,subscription,family,familystatus".
            if(sourcesList.length() > 0) {
                sourcesList.append(",");
            }
            sourcesList.append(PROFILE_INFO_CHANGED_FLAG).append(",");
            sourcesList.append(SUBSCRIPTIONS_CHANGED_FLAG).append(",");
            
            //add the family if it is not there
            if(!sourcesList.toString().contains("family,")){
                 sourcesList.append("family").append(",");
            }
            
            sourcesList.append(FAMILY_STATUS_CHANGED_FLAG);

            // With no plugin in the query, or a negative timestamp, everything is treated as
            // changed.
            if(oldestTs == Long.MAX_VALUE || oldestTs < 0) {
                oldestTs = 0; // this will trigger the retrieval of all changes
            }

            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Checking if there are remote changes");
            }
            // A zero timestamp skips the network round trip and marks every key true, including
            // the extra flags.
            if(oldestTs == 0) {
                // in this case we can avoid the additional request for remote
                // changes and consider them all as changed.
                Iterator<String> dataTypesIt = deepSyncChanges.keySet().iterator();
                while(dataTypesIt.hasNext()) {
                    String dataType = dataTypesIt.next();
                    deepSyncChanges.put(dataType, Boolean.TRUE);
                }
            } else {
                Vector<String> params = new Vector<String>();
                params.addElement("from=" + oldestTs);
                params.addElement("type=" + sourcesList.toString());
                if (!origins.isEmpty()) {
                    params.addElement("origin=" + StringUtil.toCommaSeparatedList(origins));
                }
                JSONObject response = sapiHandler.query("profile/changes", "get", params, null, null, "GET");
                if(response != null) {

                    // In case the server time is returned
                    if (response.has("responsetime")) {
                        responseTime = response.getLong("responsetime");
                    }

                    // Checking if there are some data
                    if (response.has("data")) {

                        JSONObject data = response.getJSONObject("data");

                        // Iterating over every changes
                        for(int i=0; i<refreshablePlugins.size(); ++i) {
                            String dataType = refreshablePlugins.elementAt(i).getSapiDataType();

                            // If there is a list of changes for that data type, we force the refresh
                            if(data.has(dataType)) {
                                JSONObject items = data.getJSONObject(dataType);
                                if (items != null) {
                                    deepSyncChanges.put(dataType, Boolean.TRUE);
                                }
                                deepSyncChanges.put(QUOTA_CHANGED_FLAG, Boolean.TRUE);
                            }
                        }

                        if (data.has("changes")) {
                            // If there is a list of profile info or profile picture changes, we update
                            JSONArray items = data.getJSONArray("changes");
                            // Only known change types set a flag; other types in the array are
                            // ignored.
                            for(int i=0;i<items.length(); ++i){
                                JSONObject item = items.getJSONObject(i);
                                if(item.getString("type").equals(PROFILE_PICTURE_CHANGED_FLAG)){
                                    deepSyncChanges.put(PROFILE_PICTURE_CHANGED_FLAG, Boolean.TRUE);
                                } else if (item.getString("type").equals(PROFILE_INFO_CHANGED_FLAG)){
                                    deepSyncChanges.put(PROFILE_INFO_CHANGED_FLAG, Boolean.TRUE);
                                } else if(item.getString("type").equals(SUBSCRIPTIONS_CHANGED_FLAG)){
                                    deepSyncChanges.put(SUBSCRIPTIONS_CHANGED_FLAG, Boolean.TRUE);
                                } else if (item.getString("type").equals(FAMILY_STATUS_CHANGED_FLAG)) {
                                    deepSyncChanges.put(FAMILY_STATUS_CHANGED_FLAG, Boolean.TRUE);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

            // Failing the quick sync we try to brutally refresh all servers
            Log.error(TAG_LOG, "Cannot get list of incremental changes", e);
            Iterator<String> dataTypesIt = deepSyncChanges.keySet().iterator();
            while(dataTypesIt.hasNext()) {
                String dataType = dataTypesIt.next();
                deepSyncChanges.put(dataType, Boolean.TRUE);
            }
        }

        return responseTime;
    }

    private void programDelayedRequest(RefreshRequest request) {

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Program delayed request: " + request);
        }
        
        // Only one delayed timer is live at a time; a new delayed request replaces the pending
        // one.
        if(delayedRequestTimer != null) {
            // We throw away the old delayedRequestTimer and schedule a new one.
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cancelling previous timer");
            }
            timerHandler.cancelTimer(delayedRequestTimer);
        }

        long startTime = request.getExpireTime();
        delayedRequestTimer = new RequestTimer(request);
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Timer set at: " + new Date(startTime));
        }
        // If scheduling fails the request is lost, while delayedRequestTimer still points at it.
        try {
            timerHandler.setTimer(startTime, delayedRequestTimer);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot schedule timer", ex);
        }
    }

    /**
     * Refresh the given sources.
     *
     * @param syncType the type of sync triggered (scheduled, manual, push)
     * @param refreshablePlugins a vector of refreshable plugins to refresh
     */
    private void refresh(String syncType, final Vector<RefreshablePlugin> refreshablePlugins, final boolean reset, final int direction) {

        // A pending credentials check aborts the refresh without any message or retry.
        if (configuration.getCredentialsCheckPending())  {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "User is not logged in, giving up");
            }
            return;
        }

        boolean needsBandwidthSaverControlAfterCheck = true;
        if (!MANUAL.equals(syncType)) {
            // We don't show the bandwidth saver control for non manual syncs
            needsBandwidthSaverControlAfterCheck = false;
        }
        if (notificationScreen == null) {
            // We don't show the bandwidth saver control if the screen within we have to show it is null
            needsBandwidthSaverControlAfterCheck = false;
        }
        // Only manual syncs with a screen available ask the bandwidth saver; both outcomes
        // continue the sync, and only the override flag differs.
        if (needsBandwidthSaverControlAfterCheck) {
            BandwidthSaverController.ContinueTask doContinueTask =  
                new BandwidthSaverController.ContinueTask() {
                    public void run(boolean bwsCheckWasNeeded) {
                        continueSyncAfterNetworkUsage(syncType, refreshablePlugins, reset, direction, bwsCheckWasNeeded);
                    }

                    public boolean transfersItemsBiggerThan(long size) {
                        // The bandwidth saver asks this to decide whether the transfer is large
                        // enough to warn about.
                        return (computeMaxItemSizeToBeTransferred(refreshablePlugins) > size);
                    }
            };
            BandwidthSaverController.CancelTask doCancelTask = new BandwidthSaverController.CancelTask() {
                public void run() {
                    continueSyncAfterNetworkUsage(syncType, refreshablePlugins, reset, direction, false);
                }

                
            };
            BandwidthSaverController bwsc = controller.getBandwidthSaverController();
            bwsc.performTaskUnderBandwidthSaverControl(notificationScreen, doContinueTask, doCancelTask, false, true, true);
        } else {
            // A manual sync without a screen overrides the bandwidth saver behavior
            continueSyncAfterNetworkUsage(syncType, refreshablePlugins, reset, direction, MANUAL.equals(syncType));
        }
    }

    /**
     * We can increase the precision of this method by going through all items
     * and find the exact size of the items to be transferred. However this
     * method would be too slow, so we are approximating here by looking at the
     * biggest item in every source that is marked as incompletely uploaded or
     * downloaded.
     */
    private long computeMaxItemSizeToBeTransferred(
            Vector<RefreshablePlugin> refreshablePlugins) {

        long maxItemSize = 0;

        try {

            // Only media plugins are measured, and errors yield 0, which makes the transfer look
            // small.
            for (RefreshablePlugin refreshablePlugin : refreshablePlugins) {
                if (refreshablePlugin.isMedia()) {
                    long maxItemSizeForSource = getMaxItemSizeForPlugin(refreshablePlugin);
                    if (maxItemSizeForSource > maxItemSize) {
                        maxItemSize = maxItemSizeForSource;
                    }
                }
            }

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to compute max transferred item size", ex);
        }

        return maxItemSize;

    }

    private long getMaxItemSizeForPlugin(RefreshablePlugin refreshablePlugin) {
        Table metadata = refreshablePlugin.getMetadataTable();
        return getMaxItemSizeForPluginIncludingUploadContentStatusField(metadata);
    }

    /**
     * Returns the largest size among non-deleted dirty items in upload content status 1, 3 or 0,
     * checking one item per status, or 0 on any error.
     */
    protected long getMaxItemSizeForPluginIncludingUploadContentStatusField(Table metadata) {
        long maxSize = 0;

        try {

            metadata.open();

            int uploadContentStatusIndex = metadata.getColIndexOrThrow("upload_content_status");
            int dirtyContentIndex = metadata.getColIndexOrThrow("dirty_content");
            int sizeIndex = metadata.getColIndexOrThrow("size");

            QueryFilter filter = metadata.createQueryFilter();

            // Only items with dirty content are considered
            filter.setProjection(new String[] {
                "deleted", "size" }); // removing non-needed fields
            // The filter keeps rows whose dirty_content is 1.
            filter.setValueFilter(dirtyContentIndex,
                    false,
                    QueryFilter.EQUAL,
                    1);

            // The order of uncomplete content is used by preference
            long[] uncompleteUploadStates = new long[3];
            // The statuses are queried in this order, but the overall maximum is kept, so the
            // order does not change the result.
            uncompleteUploadStates[0] = MediaMetadata.UPLOAD_IN_PROGRESS;
            uncompleteUploadStates[1] = MediaMetadata.UPLOAD_FAILED;
            uncompleteUploadStates[2] = MediaMetadata.UPLOAD_NOT_UPLOADED;

            // For every state ...
            for(long uploadState : uncompleteUploadStates) {

                // Grab the items with that state ordered by size
                filter.setValueFilter(uploadContentStatusIndex,
                        false,
                        QueryFilter.EQUAL,
                        Long.valueOf(uploadState));
                // Sorted by size in descending order, so the first non-deleted row holds the
                // maximum for this status.
                QueryResult result = metadata.query(filter, sizeIndex, false);

                try {
                    // We are only interested in the item with highest size
                    while (result.hasMoreElements()) {
                        Tuple tuple = result.nextElement();

                        if(TupleUtils.isDeleted(tuple)) {
                            continue;
                        }

                        int projectionSizeIndex = tuple.getColIndexOrThrow("size");
                        long thisSize = tuple.getLongField(projectionSizeIndex);
                        if(thisSize > maxSize) {
                            maxSize = thisSize;
                        }

                        // We found a value for this state, it is the biggest as the
                        // query result is sorted. We check the next state
                        break;
                    }
                } finally {
                    result.close();
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "exception getting the max size of not completely uploaded items", e);
        } finally {
            try {
                metadata.close();
            } catch (Exception e) {
                Log.error(TAG_LOG, "exception closing the metadata table", e);
            }
        }

        return maxSize;
    }

    private void continueSyncAfterNetworkUsage(String syncType, Vector<RefreshablePlugin> refreshablePlugins, boolean reset, int direction, boolean overrideBandwidthSaverBehavior) {
        // Non manual syncs are rescheduled when there is no network connection
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();

        // A non-manual sync with no network owes a retry instead of running; an owed retry is not
        // doubled.
        if(!MANUAL.equals(syncType) && !networkStatus.isConnected()) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "No signal, reschedule a refresh");
            }
            if(retryRequest == null) {
                // we are not already in a retry request
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating a new retry request");
                }
                retryRequest = new RetryRequest(lastRequest);
                programRetryIfNeeded();
            }
            return;
        }

        // We fill a sync context and we use it to decide if the set of sync sources to be synced
        // has to be somehow adjusted according to the current configuration of the sync context
        GallavioSyncContext syncContext = new GallavioSyncContext()
                .setOverrideBandwidthSaverBehavior(overrideBandwidthSaverBehavior)
                .setSyncType(syncType);
        // This can return null or an empty vector, in which case the required-sync check is
        // skipped.
        refreshablePlugins = checkIfBandwidthSaverAllowsSyncs(refreshablePlugins, syncContext);
        // Starts empty, so if no plugin is allowed the sync ends with no changes and no deep sync.
        Vector<String> refreshableChanges = new Vector<String>();

        // check if a sync of the PIM sources is required
        // TODO: implement a local test here, checking if there are local
        // changes, before the remote call.
        try {
        	if (refreshablePlugins != null && !refreshablePlugins.isEmpty()) {
        		refreshableChanges = checkIfSyncsAreRequired(syncType, refreshablePlugins, reset);
        	}
        } catch (Throwable e) {

        	// A failure in the check is swallowed when nothing was found or a refresh is running;
        	// otherwise it is rethrown to the daemon, which logs it.
        	if(refreshableChanges != null && refreshableChanges.isEmpty()) {
        		// There are no changes so let's just terminate the sync
        		if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "No changes to deep sync");
                }
        		return;
        	}

        	if(refreshableChanges != null && Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Number of changes to deep sync " + refreshableChanges.size());
            }

        	if (isRefreshInProgress()){
        		// avoid to throw exception while a refresh is in progress
        		return;
        	}

        	// Rethrowing if not cancelled
        	throw e;
        }

        // Empty means nothing to do: no start message is sent and syncEnded is not called, so no
        // retry is programmed from here.
        if(refreshableChanges != null && refreshableChanges.isEmpty()) {
            
            // There are no changes so let's just terminate the sync
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "No changes to deep sync");
            }
        } else {

            if(refreshableChanges != null && Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Number of changes to deep sync " + refreshableChanges.size());
            }

            // Only the daemon thread sets this flag, so the check and the set do not race with
            // other refreshes.
            if (!isRefreshInProgress()) {
                try {
                    refreshInProgress = true;
                    refreshIsCancelling = false;
                    fireSynchronization(syncType, refreshableChanges, reset, direction, syncContext);
                } finally {
                    refreshInProgress = false;
                    refreshIsCancelling = false;
                    // The finally block always runs retry programming, the end message and
                    // analytics, even when the synchronization throws.
                    syncEnded(syncType);
                    sendAnalytics();
                }
            }
        }
    }

    /**
     * Returns the refreshable plugins that are not denied because of the rules in their sync source
     */
    private Vector<RefreshablePlugin> checkIfBandwidthSaverAllowsSyncs(Vector<RefreshablePlugin> refreshablePlugins, SyncContext syncContext) {
    	// Returns null only when given null, and the given empty vector when it is empty;
    	// otherwise a new filtered vector.
    	Vector<RefreshablePlugin> allowed = null;
    	if (refreshablePlugins != null && !refreshablePlugins.isEmpty()) {
    		allowed = new Vector<RefreshablePlugin>();
    		for (int i=0; i<refreshablePlugins.size(); ++i) {
                RefreshablePlugin refreshablePlugin = refreshablePlugins.elementAt(i);
                if(!refreshablePlugin.getSyncSource().syncContextDeniesTheSync(syncContext)) {
                	allowed.add(refreshablePlugin);
                }
    		}
    	} else {
    		allowed = refreshablePlugins;
    	}
    	return allowed;
    }
    
    /**
     * Invoked when the sync ends with any result: success, failure, cancel, error.
     * This trigger the rescheduling for a failure situation.
     */
    protected void syncEnded(String syncType) {

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Refresh ended, syncType was: " + syncType);
        }

        // If the refresh failed or was cancelled we program a retry here
        programRetryIfNeeded();

        // Marks the end of the refresh
        RefreshMessage rm = new RefreshMessage(syncType, RefreshMessage.REFRESH_ENDED);
        rm.setWillBeRetried(retryRequest != null);
        Bus.getInstance().sendMessage(rm);

        if (PUSH.equals(syncType)) {
            // Push refreshes report uploaded counts, then clear them for the next refresh.
            notificationController.showNotificationUploadEnded(autoUploaded);
            forgetAutoUpload();
        }

        NativeNotificationHandler nativeNotificationHandler = new NativeNotificationHandler(controller);
        nativeNotificationHandler.checkAndNotifyIfNeeded();
    }

    private void rememberAutoUpload(RefreshablePlugin refreshablePlugin, int counter) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "rememberAutoUpload " + refreshablePlugin.getTag() + " " + counter);
        }
        if (counter == 0) {
            autoUploaded.remove(refreshablePlugin);
            return;
        }

        autoUploaded.put(refreshablePlugin, Integer.valueOf(counter));
    }

    private void forgetAutoUpload() {
        Log.trace(TAG_LOG, "forgetAutoUpload");
        autoUploaded.clear();
    }

    /**
     * Sends some analytic information at the end of the sync.
     */
    protected void sendAnalytics() {
        BaseMonitor baseMonitor = PlatformFactory.getMonitor();
        Configuration configuration = Controller.getInstance().getConfiguration();
        Localization localization = Controller.getInstance().getLocalization();
        
        // Total quota analytics event.
        long totalQuota = configuration.getOldSpaceQuota();
        // Unlimited quota is sent as -1 for total and percentage, while used quota is still
        // computed from the raw total.
        long totalSpace = totalQuota;
        if (totalQuota == AccountStorageController.UNLIMITED_QUOTA_SIZE) {
            totalSpace = -1;
        }
        long totalQuotaInMB = bytesToMegabytes(totalSpace);
        String totalQuotaKey = localization.getLanguage("monitor_appinfo_total_quota");
        baseMonitor.sendAppInfo(totalQuotaKey, totalQuotaInMB);

        // Used quota analytics event.
        long usedQuota = totalQuota - configuration.getOldSpaceFree();
        long usedQuotaInMB = bytesToMegabytes(usedQuota);
        String usedQuotaKey = localization.getLanguage("monitor_appinfo_used_quota");
        baseMonitor.sendAppInfo(usedQuotaKey, usedQuotaInMB);

        // Used quota percentage analytics event.
        long usedPercentage;
        if (totalSpace == -1) {
            usedPercentage = -1;
        } else {
            usedPercentage = computePercentage(usedQuota, totalSpace);
        }
        String usedPercentageKey = localization.getLanguage("monitor_app_info_used_percentage");
        baseMonitor.sendAppInfo(usedPercentageKey, usedPercentage);
    }

    private long bytesToMegabytes(long value) {
        if (value != -1) {
            // Integer division truncates: 1572864 bytes gives 1 MB.
            return value/(1024*1024);
        }
        return -1;
    }

    /**
     * If total is 0 the double division yields infinity or NaN, and Math.round turns those into
     * Long.MAX_VALUE or 0.
     */
    private long computePercentage(long used, long total) {
        double usedAsDouble = used;
        double totalAsDouble = total;
        // For example, 300 used of 1000 total gives 30.
        double percentageAsDouble = usedAsDouble/totalAsDouble*100;
        return Math.round(percentageAsDouble);
    }

    /**
     * Checks if a PIM sync is allowed. A PIM refresh is allowed if at least one
     * of the media sources is correctly synced. In fact if the user is doing
     * a reset account we do not want to proceed with the PIM sync.
     *
     * @return boolean true if a PIM sync can be performed.
     */
    protected boolean isPimSyncAllowed() {
        Enumeration<SourcePlugin> sourcePluginEnum = sourcePluginManager.getEnabledSources();
        return hasOneMediaSourceSynced(sourcePluginEnum);
    }

    /**
     * Check if among the given enabled sources at least one of the 
     * media sources is enabled and has a non-empty sync anchor.
     *
     * @return boolean true if at least one media source has a non-empty sync
     *                 anchor or no media sources are enabled
     */
    protected boolean hasOneMediaSourceSynced(Enumeration<SourcePlugin> enabledSources) {
        
        boolean noEnabledMediaSources = true;
        boolean oneSourceSynced = false;
        while (enabledSources.hasMoreElements()) {
            SourcePlugin plugin = enabledSources.nextElement();
            // getSyncAnchor() must not return null for enabled media sources.
            if (plugin.isMedia() && !plugin.getSyncSource().getSyncAnchor().isEmpty()) {
                oneSourceSynced = true;
            }

            if(plugin.isMedia()) {
                noEnabledMediaSources = false;
            }
        }  

        // True when no media source is enabled, so PIM-only setups still sync.
        return noEnabledMediaSources || oneSourceSynced;
    }

    /**
     * Based on the reschedule startegy, if present, schedules a refresh
     */
    protected void programRetryIfNeeded() {

        if(retryRequest != null && rescheduleStrategyProvider != null) {
            // The attempt number is passed before being increased, so the first retry uses 0. A
            // return of -1 means give up, and the owed retry then stays set.
            long delay = rescheduleStrategyProvider.computeNextRescheduleDelay(retryAttempt++);
            if(delay != -1) {

                // The delay can be safely considered passed to the system timer
                if(delay < 1000) {
                    delay = 1000;
                }
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Rescheduling failed refresh in " + delay);
                }
                programRetry(delay);
            }
        }
    }

    /**
     * Linear scan of all refreshable plugins; data types that match no plugin are the extra flags
     * such as quota or profile.
     */
    private boolean changeIsRefreshablePlugin(String dataType) {

        boolean result = false;

        Enumeration<RefreshablePlugin> refreshablePluginsEnum = sourcePluginManager.getRefreshablePlugins();
        while (refreshablePluginsEnum.hasMoreElements()) {
            RefreshablePlugin refreshablePlugin = refreshablePluginsEnum.nextElement();
            if (refreshablePlugin.getSapiDataType().equals(dataType)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private RefreshablePlugin getRefreshablePlugin(String dataType) {

        RefreshablePlugin result = null;
        Enumeration<RefreshablePlugin> refreshablePluginsEnum = sourcePluginManager.getRefreshablePlugins();
        while (refreshablePluginsEnum.hasMoreElements()) {
            RefreshablePlugin refreshablePlugin = refreshablePluginsEnum.nextElement();
            if (refreshablePlugin.getSapiDataType().equals(dataType)) {
                result = refreshablePlugin;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the set of flags to consider in check for remote changes this method is supposed to
     * have one entry for each refresh of non-SAPI data (profile picture, profile
     * information, quota, subscriptions and family status)
     */
    private HashMap<String,Boolean> getExtraChangeFlags() {
        HashMap<String,Boolean> changeFlags = new HashMap<String, Boolean>();
        // These keys are added to every change set, and fireSynchronization handles them before
        // the plugin sources.
        changeFlags.put(PROFILE_PICTURE_CHANGED_FLAG, false);
        changeFlags.put(PROFILE_INFO_CHANGED_FLAG, false);
        changeFlags.put(QUOTA_CHANGED_FLAG, false);
        changeFlags.put(SUBSCRIPTIONS_CHANGED_FLAG, false);
        changeFlags.put(FAMILY_STATUS_CHANGED_FLAG, false);
        return changeFlags;
    }

    /**
     * Checks if a synchronization is required for any of the enabled
     * refreshable plugins. Removes from the list of enabled plugins those ones
     * that are not involved in the sync.
     *
     * @param syncType the type of refresh invoked
     * @param refreshablePlugins the list of enabled plugins
     *
     * @return vector a vector of the changes to be synced
     */
    public Vector<String> checkIfSyncsAreRequired(String syncType, Vector<RefreshablePlugin> refreshablePlugins, boolean reset) {

    	final Vector<String> ret;

        // if it is a manual sync or a reset, no check can be made
        if(    "manual".equals(syncType)
            || reset)
        {
            // All plugins are potentially changed
            Vector<String> filteredChanges = new Vector<String>();
            Iterator iterator = refreshablePlugins.iterator();
            while(iterator.hasNext()) {
                RefreshablePlugin plugin = (RefreshablePlugin)iterator.next();
                filteredChanges.add(plugin.getSapiDataType());
            }
            iterator = getExtraChangeFlags().entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, Boolean> entry = (Map.Entry<String, Boolean>)iterator.next();
                filteredChanges.add(entry.getKey());
            }
            ret = filteredChanges;
        } else {

            // push and scheduled
            
            // Perform the quick sync
            LinkedHashMap<String,Boolean> deepSyncChanges = new LinkedHashMap<String, Boolean>();            
            Iterator iterator = refreshablePlugins.iterator();        
            while(iterator.hasNext()) {
                RefreshablePlugin plugin = (RefreshablePlugin)iterator.next();
                deepSyncChanges.put(plugin.getSapiDataType(), false);
            }
            deepSyncChanges.putAll(getExtraChangeFlags());
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Performing quick sync check");
            }

            // Here we are already inside of the sync thread
            long responseTs = computeDeepSyncSources(refreshablePlugins, deepSyncChanges);            

            // Now let's apply the changes to the list of refreshable plugins
            Vector<String> filteredSources = new Vector<String>();
            iterator = deepSyncChanges.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String,Boolean> entry = (Map.Entry<String,Boolean>)iterator.next();
                String dataType = entry.getKey();
                Boolean returned = entry.getValue();
                // Unchanged plugins get the server response time as their last sync end time, so
                // the next query starts from there; if no responsetime came back, -1 is saved.
                if(returned) {
                    filteredSources.add(dataType);
                } else {
                    //update the responsetime in the source if has been touched
                    if(changeIsRefreshablePlugin(dataType)) {
                        RefreshablePlugin refreshablePlugin = getRefreshablePlugin(dataType);
                        if(refreshablePlugin!=null){
                            refreshablePlugin.getConfig().setServerLastSyncEndTime(responseTs);
                            refreshablePlugin.getConfig().save();
                        }
                    } 
                }                    
            }

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Number of sources to be deep synced " + filteredSources.size());
            }
            
            ret = filteredSources;
        }
        return ret;
    }

    private void fireSynchronization(
            String syncType,
            Vector<String> refreshableChanges,
            boolean reset,
            int direction,
            GallavioSyncContext syncContext) {

        // Marks the start of the refresh
        BusService.sendMessage(new RefreshMessage(syncType, RefreshMessage.REFRESH_STARTED));

        /**
         * Start device sync always please check if present and if is not in manual mode
         * This has to be after the message to start the refresh so we do not mess with UI
         */
        Devices devices = controller.getDevices();
        if (devices != null) {
            devices.refreshDevices();
        }
        
        // The counter is reset without taking sourceStatusLock; a late message from a previous
        // refresh arriving now is lost.
        numRefreshingSources = 0;

        // The monitor is taken on the old Boolean before it is reassigned.
        synchronized (immediateManualRefreshFailureFeedback) {
            immediateManualRefreshFailureFeedback = Boolean.TRUE;
        }

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Refresh started of "+ refreshableChanges.size()+ " source(s)");
        }

        // Sync folders
        // check if a folders started that
        boolean foldersSyncPerformed = false;

        // A subscription change already refreshes the quota, so the separate quota entry is
        // dropped to avoid fetching it twice. This removes it from the caller's vector.
        if(refreshableChanges.contains(QUOTA_CHANGED_FLAG) && refreshableChanges.contains(SUBSCRIPTIONS_CHANGED_FLAG)){
           // we know we will force quota sync due to a subscription change so go ahead and remove quota change flag
            refreshableChanges.remove(QUOTA_CHANGED_FLAG);
        }
        boolean gotGenericChanges = false;
        Iterator<String> generalQueryChangesIterator = refreshableChanges.iterator();
        while (generalQueryChangesIterator.hasNext()) {
            String refreshableChangeName = generalQueryChangesIterator.next();
            
            // First pass: extra flags only. Plugin entries are handled in the media and PIM passes
            // below.
            if (changeIsRefreshablePlugin(refreshableChangeName)) {
                continue;
            }
            
            if (refreshableChangeName.equals(PROFILE_PICTURE_CHANGED_FLAG)) {
                AccountInformationHandler handler = new AccountInformationHandler(controller.getConfiguration());
                try {
                    AccountInformation pictureContainer = handler.getAccountProfilePicture();
                    configuration.setUserPicture(pictureContainer.getPictureProfile());
                    configuration.save();

                    // notify that the profile has been updated
                    Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileGotUpdateMessage());
                    gotGenericChanges = true;

                } catch (Exception e) {
                    Log.error(TAG_LOG, "Failed to retrieve account picture profile" + e.getLocalizedMessage());
                };
            }

            // Get profile information name,last name etc.
            if (refreshableChangeName.equals(PROFILE_INFO_CHANGED_FLAG)) {
                ProfileHelper profileHelper = new ProfileHelper(controller, configuration);
                profileHelper.getUserProfile();

                Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileGotUpdateMessage());
                gotGenericChanges = true;
            }

            if(refreshableChangeName.equals(QUOTA_CHANGED_FLAG) || refreshableChangeName.equals(SUBSCRIPTIONS_CHANGED_FLAG)) {
                // Get account quota information
                AccountQuotaHandler quotaHandler = new AccountQuotaHandler(controller.getConfiguration());
                try {
                    quotaHandler.saveAccountQuota(quotaHandler.getAccountQuota(), configuration);
                    Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileGotUpdateMessage());
                    gotGenericChanges = true;
                    
                } catch (Exception e) {
                     //TODO exception force refresh of the quota 
                }
            }
            
            if(refreshableChangeName.equals(FAMILY_STATUS_CHANGED_FLAG)) {
                new FamilyHubActionHandler(controller).updateFamilyMembersAndEnabledStatus();
                gotGenericChanges = true;
            }
        }

        // The generic sending messages is done before accessing the actual plugins.
        BusService.sendMessage(new RefreshMessage("", (gotGenericChanges ? RefreshMessage.GENERIC_DATA_CHANGED : RefreshMessage.NO_GENERIC_CHANGE)));

        Iterator<String> refreshableChangesIterator = refreshableChanges.iterator();
        while (refreshableChangesIterator.hasNext()) {
            String refreshableChangeName = refreshableChangesIterator.next();
            if (!changeIsRefreshablePlugin(refreshableChangeName)) {
                continue;
            }

            RefreshablePlugin refreshablePlugin = getRefreshablePlugin(refreshableChangeName);
            if (refreshablePlugin != null && refreshablePlugin.isMedia()) {

                // The folders are synced once, before the first media source, and only if at least
                // one media source takes part.
                if (!foldersSyncPerformed) {
                    foldersSyncPerformed = true;

                    // TODO FIXME: The folders sync source should not be in the plugins
                    // but sync task.
                    FoldersPlugin foldersPlugin = sourcePluginManager.getFoldersSource();
                    // Folders sync started
                    BusService.sendMessage(new RefreshMessage(foldersPlugin, RefreshMessage.FOLDERS_SYNC_STARTED));

                    // Start the folders sync
                    folderSyncTask.setSyncContext(syncContext);
                    int status = folderSyncTask.sync();
                    if (status == -1) {

                        int errorCode = folderSyncTask.getLastErrorCode();
                        if(Log.isLoggable(Log.INFO)) {
                           Log.info(TAG_LOG, "Folders sync failed [errorCode=" + errorCode + "]");
                        }

                        // Only network failures of non manual syncs are retried
                        boolean retryNeeded = retryRequest == null
                                              && !MANUAL.equals(syncType)
                                              && (errorCode == FolderSyncTask.ERROR_NETWORK);

                        if(retryNeeded) {
                            if(Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Programming retry request");
                            }
                            retryRequest = new RetryRequest(lastRequest);
                        }
                        // Folders sync failed
                        RefreshMessage frm = new RefreshMessage(foldersPlugin, RefreshMessage.FOLDERS_SYNC_FAILED);
                        frm.setErrorCode(errorCode);
                        frm.setWillBeRetried(retryNeeded);
                        BusService.sendMessage(frm);

                    } else {

                        // The folders sync has been successful, notify it
                        if(Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Folders sync succeeded");
                        }
                        BusService.sendMessage(new RefreshMessage(foldersPlugin, RefreshMessage.FOLDERS_SYNC_DONE));
                    }
                }

                if(isRefreshCancelling()) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Refresh is cancelling, giving up");
                    }
                    return;
                }

                // Doublecheck that the folders sync done above did not change
                // the status of the sync context allowing this source to be
                // refreshed. TODO: for the moment we prefer the folders to be
                // synced with the disabled source only when it comes second in
                // sequence, like picutres after the folder sync. We may decide
                // to move it before the normal loop later
                if(refreshablePlugin.getSyncSource().syncContextDeniesTheSync(syncContext)) {
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Skipping media source " + refreshablePlugin.getTag() + " because of bandwidth saver settings and current sync context");
                    }
                    continue;
                }

                // One more source to unlock (see below)
                synchronized (sourceStatusLock) {
                    numRefreshingSources++;
                }

                RefreshablePluginMonitor monitor = refreshablePlugin.getMonitor();
                monitor.init();

                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Sending bus message to start sync for " + refreshablePlugin.getTag());
                }

                // Trigger the start of the sync
                startSource(syncType, refreshablePlugin, reset, direction, syncContext);

                // If a remote import is not in progress, wait until the source has started and completed.
                // That's the minimum check in order to go forward and check next media source.
                if (!servicesImportMonitor.isRemoteImportInProgress(refreshablePlugin.getSyncSource().getConfig().getRemoteUri())) {

                    int waited = 0;
                    int waitedAfterStart = 0;
                    boolean started = false;
                    boolean completed = false;
                    // Waits up to 30 seconds in total, or 5 seconds after the start is seen; after
                    // that the next source is started in parallel.
                    while(waited < 30*1000 && waitedAfterStart < 5*1000) {
                        try {
                            Thread.sleep(250);
                            // Since we want to wait 5 more seconds after we detect
                            // the start the follwoing is implemented this way

                            if(started) {
                                waitedAfterStart += 250;
                            }
                            waited += 250;
                        } catch (Exception e) {
                            //
                        }

                        // check if the sync started
                        if(monitor != null && monitor.hasStarted()) {
                            started = true;
                        }

                        // if it has started, but it is not running anymore it is completed
                        if(    monitor != null
                            && started
                            && !monitor.isRunning())
                        {
                            if(Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Source " + refreshablePlugin.getTag() + " has completed, move to next one");
                            }
                            completed = true;
                            break;
                        }
                    }

                    if(!completed) {

                        // In this case we issue another refresh of the next source
                        // which is equivalent to start it in parallel to this one.
                        if(Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Source " + refreshablePlugin.getTag()
                                            + " has not yet completed, start next"
                                            + " syncsource refresh in parallel to"
                                            + " improve overall refresh speed");
                        }

                    } else {

                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Source " + refreshablePlugin.getTag()
                                                             + " has completed the"
                                                             + " sync, start with next"
                                                             + " syncsource refresh");
                        }
                    }
                }
            }
        }

        // Wait that all sources stop before starting to sync the PIM sources
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Waiting for all changes to complete");
        }
        // Every media source started above must report through receiveMessage before PIM sources
        // begin, since each one decremented the counter.
        synchronized (sourceStatusLock) {
            while (numRefreshingSources > 0) {
                try {
                    sourceStatusLock.wait();
                } catch (Exception ex) {
                    // An interrupt ends the wait early, and PIM sources may then start while media
                    // sources still run.
                    break;
                }
            }
        }

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "All changes have now completed, Starting PIM sources");
        }

        // Check the the sync has not been cancelled
        if(isRefreshCancelling()) {
            return;
        }

        // Before starting the PIM sync with the PIM sources we check if it is allowed
        if (!isPimSyncAllowed()) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "PIM Sync prevented because no media source has completed.");
            }
            return;
        }

        Iterator<String> changesIterator = refreshableChanges.iterator();
        while (changesIterator.hasNext()) {
            String refreshableChangeName = changesIterator.next();
            if (!changeIsRefreshablePlugin(refreshableChangeName)) {
                continue;
            }

            RefreshablePlugin refreshablePlugin = getRefreshablePlugin(refreshableChangeName);
            if (refreshablePlugin != null && !refreshablePlugin.isMedia()) {

                if(isRefreshCancelling()) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Refresh is cancelling, giving up");
                    }
                    return;
                }
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Analyzing if source " + refreshablePlugin.getTag() + " can trigger a sync");
                }
                if(refreshablePlugin.getSyncSource().syncContextDeniesTheSync(syncContext)) {
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Skipping PIM source " + refreshablePlugin.getTag() + " because of bandwidth saver settings and current sync context");
                    }
                    continue;
                }

                // One more source to unlock (see below)
                synchronized (sourceStatusLock) {
                    numRefreshingSources++;
                }

                refreshablePlugin.getMonitor().init();

                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Sending bus message to start sync for " + refreshablePlugin.getTag());
                }

                startSource(syncType, refreshablePlugin, reset, direction, syncContext);

                // Wait until the source has done its work
                // NOTE - all the syncsources send a message to notify the end of their
                // sync process. PimSources do nothing more.
                synchronized (sourceStatusLock) {
                    while (numRefreshingSources > 0) {
                        try {
                            if(Log.isLoggable(Log.TRACE)) {
                                Log.trace(TAG_LOG, "Waiting for PIM sync to complete");
                            }
                            sourceStatusLock.wait();
                            if(Log.isLoggable(Log.TRACE)) {
                                Log.trace(TAG_LOG, "One pim sync completed " + numRefreshingSources);
                            }
                        } catch (Exception ex) {
                            //
                        }
                    }
                }
            }
        }
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "All PIM sources have now completed");
        }
    }

    private void startSource(String syncType, RefreshablePlugin refreshablePlugin, boolean reset, int direction, GallavioSyncContext context) {
        SyncMessage message = new SyncMessage(syncType, refreshablePlugin, reset, direction, context);
        BusService.sendMessage(message);
    }

    /**
     * Cancel the sync process, by sending a bus message with a ccancel
     * notification.
     */
    public void cancelSync() {
        // Sends the cancel to the sources first; the flag set below only stops sources not yet
        // started.
        SyncMessage message = new SyncMessage(true);
        BusService.sendMessage(message);

        //cancel the folder sync
        if (folderSyncTask != null) {
            folderSyncTask.cancel();
        }
        // Setting the refreshIsCancelling will prevent new source from being
        // included in the sync
        refreshIsCancelling = true;
    }

    /**
     * Protected so a different handler can be supplied in place of the default one.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * Actually handles a request for a refresh
     */
    private void fireRefreshRequest(RefreshRequest request) {

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Fire refresh request: " + request);
        }
        
        // We cancel any delayed request because this is the first request that
        // we are serving, in case any of them has been queued successively. In
        // any case if this request is from a response of a previous failed
        // request we do not want to start further retries.
        cancelDelayedRequests();

        refresh(request.getSyncMode(), request.getRefreshablePlugins(), request.getIsReset(), request.getResetDirection());
    }
}
