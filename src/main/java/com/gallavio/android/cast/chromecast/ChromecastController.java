/*
 * Connects the app to a Google Cast receiver and plays gallery items on it, as a single shared
 * instance that implements the app's Cast contract. After setContext supplies the context and
 * receiver application id, initMediaDiscovery and startMediaDiscovery scan for matching routes.
 * Selecting a route builds a GoogleApiClient, connects it, launches the receiver application and
 * registers the RemoteMediaPlayer's message channel. castItem checks the item, waits on a
 * background thread for the connection, then loads a MediaInfo built from the plugin's
 * ItemCastInfo. Results, disconnects and player updates go to the registered CastListeners, while
 * route loss, application disconnect, connection failure and service disconnection all end in
 * disconnectCast, which clears the session state.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages cast to chromecast behaviour
 * It's connection status, sending and receiving messages to the receiver/cast
 * it's also the entry point to start casting
 *
 */
public class ChromecastController extends Cast {
    
    private static final String TAG_LOG = ChromecastController.class.getSimpleName();

    /**
     * Step applied per volume key press on the 0.0 to 1.0 scale: from 0.99 a press up gives
     * min(1.02, 1.0) = 1.0, and from 0.02 a press down gives max(-0.01, 0.0) = 0.0.
     */
    private static final double VOLUME_INCREMENT = 0.03;

    private static ChromecastController instance = null;

    /**
     * Creates the instance on the first call and returns it on every later call, so the connection
     * state held in the fields below is shared by all callers.
     */
    public static ChromecastController getInstance() {
        if (instance == null) {
            instance = new ChromecastController();
        }
        return instance;
    }

    /**
     * Creates utility object that manages cast to chromecast devices
     */
    private ChromecastController() {
        // Hands the Cast SDK's MediaStatus idle-reason and player-state values to the base class
        // setters, so the base type holds the same numbers that getPlayerState and getIdleStatus
        // return.
        super();
        
        // Setup constants
        setIdleReasonFinished(MediaStatus.IDLE_REASON_FINISHED);
        setPlayerStateBuffering(MediaStatus.PLAYER_STATE_BUFFERING);
        setPlayerStateIdle(MediaStatus.PLAYER_STATE_IDLE);
        setPlayerStatePaused(MediaStatus.PLAYER_STATE_PAUSED);
        setPlayerStatePlaying(MediaStatus.PLAYER_STATE_PLAYING);
    }
    
    /**
     * MediaInfo last built by castItem; its content id is the item URL, which
     * isItemBeingCastedByUs compares with what the receiver reports.
     */
    private MediaInfo mediaInfo;
    /**
     * Created anew on each route selection and set to null by disconnectCast once its message
     * callbacks are removed.
     */
    private RemoteMediaPlayer mRemoteMediaPlayer;

    private static final String API_ID = "CC1AD845";
    /**
     * True from a successful receiver launch until disconnectCast; disconnectCast leaves the
     * application and fires onDisconnect only while it is set.
     */
    private boolean mApplicationStarted = false;
    /**
     * Receiver application id from the customization; while it is null or empty,
     * isOperationAllowed is false and discovery and disconnect do nothing.
     */
    private String apiId;

    /**
     * Built per selected route in launchReceiver and set to null by disconnectCast, which the
     * castItem worker thread has to allow for by rechecking it.
     */
    private GoogleApiClient mApiClient;
    private com.google.android.gms.cast.Cast.Listener mCastClientListener;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    /**
     * Non-null exactly while a cast route is selected; isCasting looks only at this, not at
     * whether the client is connected.
     */
    private CastDevice mSelectedDevice;
    private Context mContext;
    private DisplayManager displayManager;
    private Localization localization;
    private MediaRouteDialog mediaRouteDialog;

    /**
     * Cast info of the item last passed to castItem, set before the load completes and cleared by
     * failedCast; the tuple and id overloads of isItemBeingCastedByUs compare against it.
     */
    private ItemCastInfo info = null;
    /**
     * Kept in add order; null entries are skipped whenever listeners are notified.
     */
    private List<CastListener> castListeners = new ArrayList<CastListener>();

    /**
     * Lets the casting crouton show once per receiver launch; reset on launch success, on
     * disconnect and by restartCroutonShown.
     */
    private boolean haveCroutonBeenShown = false;
    /**
     * Pending auto-cast request from setAutoCast; the launch success callback consumes it and
     * clears it along with refreshablePlugin and tuple.
     */
    private boolean startCastAfterConnected = false;
    private RefreshablePlugin refreshablePlugin;
    private Tuple tuple;
    /**
     * Name of the selected route, recorded when each launch result arrives, whether it succeeded
     * or not.
     */
    private String castDeviceName = null;

    /**
     * Must run before the discovery methods, since it is the only place apiId, displayManager and
     * localization are set. A null context is ignored and leaves the earlier values in place.
     */
    public void setContext(Context context) {
        if (context != null) {
            this.mContext = context;
            this.apiId = Controller.getInstance().getCustomization().getCastApiId();
            this.displayManager = Controller.getInstance().getDisplayManager();
            this.localization = Controller.getInstance().getLocalization();
        }
    }

    /**
     * Prepares the media router and the route selector used to discover cast devices
     */
    @Override
    public void initMediaDiscovery() {
        // MediaRouter and selector are created only here; startMediaDiscovery and
        // stopMediaRouterDiscovery use them without null checks, so this has to run first.
        if (isOperationAllowed()) {
            mMediaRouter = MediaRouter.getInstance(mContext);
            // The selector matches only routes able to run the receiver application identified by
            // apiId.
            mMediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(apiId))
                    .build();
            
        }
    }
    
    /**
     * Both conditions gate every discovery and disconnect call; if setContext never set apiId,
     * each such call returns with no effect.
     */
    @Override
    public boolean isOperationAllowed(){
    	return (!StringUtil.isNullOrEmpty(apiId))  
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
    /**
     * Start looking for new cast devices
     */
    @Override
    public void startMediaDiscovery() {
        if (isOperationAllowed()) {
            // The active-scan flag asks the router to actively search for matching devices while
            // this callback stays registered.
            mMediaRouterCallback = new MediaRouterCallback();
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
    }
    
    @Override
    public void setAutoCast(final RefreshablePlugin refreshablePlugin, final Tuple it){
        // Nothing is cast here; the plugin and tuple wait until the receiver application launches,
        // and then the launch callback passes them to castItem.
        this.startCastAfterConnected = true;
        this.refreshablePlugin = refreshablePlugin;
        this.tuple = it;
    }
    
    /**
     * Stop looking for new cast devices
     */
    @Override
    public void stopMediaRouterDiscovery() {
        if (isOperationAllowed()) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

    /**
     * Notifies listeners in add order; failedCast also calls this from castItem's worker thread
     * and from the load result callback.
     */
    private void reportCastResult(final boolean result) {
        for (CastListener castListener : this.castListeners) {
            if (castListener != null) {
                castListener.onCastResult(result);
            }
        }
    }

    private void reportDisconnect() {
        for (CastListener castListener : this.castListeners) {
            if (castListener != null) {
                castListener.onDisconnect();
            }
        }
    }

    /**
     * Checks run in a fixed order: selected device, upload state, plugin cast info, API client.
     * Each failure reports false at once and returns; otherwise the outcome arrives later from the
     * worker thread through reportCastResult or failedCast.
     */
    @Override
    public void castItem(final RefreshablePlugin refreshablePlugin, final Tuple it) {
        if (!isCasting()) {
            // Not connected yet, cast can't start
            reportCastResult(false);
            return;
        }
        
        if (! isTupleUploaded(it)) {
            // The message needs a Screen to attach to; any other context only gets the false
            // result.
            if (this.mContext instanceof Screen) {
                this.displayManager.showMessage((Screen)this.mContext, this.localization.getLanguageWithSource("chromecast_cannot_cast_while_uploading", refreshablePlugin.getTag()));
            }
            // Cannot cast a non-uploaded element
            reportCastResult(false);
            return;
        }

        // Get cast info from plugin
        this.info = refreshablePlugin.getItemCastInfo();

        if (this.info == null) {
            // There isn't any specific info on how to cast this item
            reportCastResult(false);
            return;
        }

        // info is stored and tagged with the tuple before any network work, so the tuple overloads
        // of isItemBeingCastedByUs already match this item while its load is pending.
        this.info.setTuple(it);

        if (mApiClient == null) {
            failedCast();
            return;
        }
        
        // Waiting for the connection blocks, so the wait and the load request run on a new thread.
        Thread thread = new Thread(new Runnable() {
            
            @Override
            public void run() {

                // Deadline example: a start at t = 1000 ms gives schedule = 16000, and the loop
                // below re-reads the clock until the client stops connecting or now reaches 16000.
                long max_wait_ms = 15*1000; // 15 seconds
                long before = System.currentTimeMillis();
                long schedule = before + max_wait_ms; 
        
                long now = System.currentTimeMillis();
                
                if(mApiClient == null){
                    //Bad call, should have been fixed before reaching this line
                    failedCast();
                    return;
                }

                // Each pass rechecks mApiClient, because disconnectCast can set it to null while
                // this thread waits.
                while (mApiClient != null && mApiClient.isConnecting() && (now < schedule)) {
                    now = System.currentTimeMillis();
                }

                if(mApiClient == null){
                    //Bad call, should have been fixed before reaching this line
                    failedCast();
                    return;
                }

                if (now >= schedule) {
                    //The media route connection didn't finish,
                    failedCast();
                    return;
                }

                // Connection ready. Cast item
                String contentUrl = info.getItemUrl();

                // A null or empty URL fails the cast; the explanatory message is shown only when
                // the context is a Screen.
                if (contentUrl == null || contentUrl.isEmpty()) {
                    if (mContext instanceof Screen) {
                        displayManager.showMessage((Screen)mContext, localization.getLanguageWithSource("chromecast_cannot_cast", refreshablePlugin.getTag()));
                    }
                    // Item doesn't have any valid url assigned to it
                    failedCast();
                    return;
                }
                
                HashMap<String, String> metadataFields = info.getItemMetadataFields();
                String mimeType = info.getItemContentType();
                
                if(metadataFields == null || mimeType == null){
                    //Can't cast, metadata can't be obtained
                    failedCast();
                    return;
                }
                
                // Metadata starts from the plugin's media type; the preview image and every
                // metadata pair are added before the MediaInfo is assembled.
                MediaMetadata mediaMetadata = new MediaMetadata(info.getMediaType());

                // A preview image is attached only when the plugin's sync source reports
                // thumbnails for this tuple and a preview URL exists.
                if (((SapiSyncSource)refreshablePlugin.getSyncSource()).supportsThumbnails(it)) {
                    String previewUrl = info.getPreviewURL();
                    if (previewUrl != null) {
                        mediaMetadata.addImage(new WebImage(Uri.parse(previewUrl)));
                    }
                }

                for (Map.Entry<String, String> e : metadataFields.entrySet()) {
                    mediaMetadata.putString(e.getKey(), e.getValue());
                }

                // The item URL becomes the content id that isItemBeingCastedByUs compares;
                // STREAM_TYPE_NONE marks the content as neither buffered nor live.
                mediaInfo = new MediaInfo.Builder(contentUrl)
                    .setContentType(mimeType).setStreamType(MediaInfo.STREAM_TYPE_NONE)
                    .setMetadata(mediaMetadata).build();

                try {
                    // The true argument asks the receiver to start playing as soon as the media
                    // loads. Exceptions while issuing the request fail the cast here; a rejected
                    // request arrives as a non-success status in the callback.
                    mRemoteMediaPlayer.load(mApiClient, mediaInfo,true)
                        .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                            @Override
                            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                Status status = result.getStatus();
                                if (status.isSuccess()) {
                                    // The crouton appears only for the first successful load after
                                    // a launch or after restartCroutonShown.
                                    if(!haveCroutonBeenShown) {
                                        String deviceName = mMediaRouter.getSelectedRoute().getName();
                                        String messageContent = "";
                                        if (StringUtil.isNotNullNorEmpty(deviceName)) {
                                            messageContent = localization.getLanguage("chromecast_casting_to").replace("${DEVICE_NAME}", deviceName);
                                        } else {
                                            messageContent = localization.getLanguage("chromecast_casting");
                                        }
                                        showCastCrouton();
                                        haveCroutonBeenShown = true;
                                    }

                                    reportCastResult(true);
                                } else {
                                    failedCast();
                                }

                                // The monitor gets one report per load result, successful or not,
                                // tagged with the plugin's tag.
                                HashMap<String, String> extra = new HashMap<String, String>();
                                extra.put(localization.getLanguage("monitor_tag_item"), refreshablePlugin.getTag());
                                displayManager.reportToMonitor(localization.getLanguage("monitor_tag_cast_cast_item"), extra);

                            }
                        });
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Error casting: " + e);
                    failedCast();
                    return;
                }
            }
        });
        thread.start();
    }

    /**
     * Clearing info first makes the tuple and id overloads of isItemBeingCastedByUs return false
     * for the failed item before listeners hear false.
     */
    private void failedCast() {
        this.info = null;
        reportCastResult(false);
    }

    /**
     * Checks if the given tuple has been upload to server
     * @param it Tuple to check
     * @return true if tuple has been uploaded un server
     */
    private boolean isTupleUploaded(Tuple it) {
        // sync_status may be undefined and then reads as null, while upload_content_status is read
        // as a plain long.
        Long syncStatus = it.getLongFieldOrNullIfUndefined(it.getColIndexOrThrow("sync_status"));
        long uploadContentStatus = it.getLongField(it.getColIndexOrThrow("upload_content_status"));
        // An item counts as uploaded only when its content upload is done and sync_status is not
        // 2. A missing sync_status is accepted.
        return (uploadContentStatus == com.gallavio.client.source.metadata.MediaMetadata.UPLOAD_DONE)
            && (syncStatus == null || syncStatus != 2L);
    }

    @Override
    public boolean isItemBeingCastedByUs() {
        boolean result = false;
        String uuid;
        // True only when the receiver's current content id equals the URL this controller last
        // loaded; false with no player, no remote media or nothing loaded here.
        if (mRemoteMediaPlayer != null) {
            MediaInfo remoteMediaInfo = mRemoteMediaPlayer.getMediaInfo();
            if (remoteMediaInfo != null) {
                if (mediaInfo != null) {
                    uuid = remoteMediaInfo.getContentId();
                    if (uuid.equals(mediaInfo.getContentId())) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean isItemBeingCastedByUs(final Tuple tuple, final RefreshablePlugin refreshablePlugin) {
        boolean result = false;
        // Looks up the tuple's identifier through the plugin's cast info and compares it with the
        // identifier of the item stored by castItem; false when no item is stored or the
        // identifier is null.
        if (this.info != null) {
            String uuid = refreshablePlugin.getItemCastInfo().itemIdentifier(tuple);
            if (uuid != null && this.info != null && (uuid.equals(this.info.itemIdentifier()))) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean isItemBeingCastedByUs(final Long tupleId, final RefreshablePlugin refreshablePlugin) {
        boolean result = false;
        if (this.info != null) {
            // Same comparison as the tuple overload, with the identifier looked up from the tuple
            // id.
            String uuid = refreshablePlugin.getItemCastInfo().itemIdentifier(tupleId);
            if (uuid != null && this.info != null && uuid.equals(this.info.itemIdentifier())) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void stopCast() {
        // Stops only media this controller loaded, and only on a connected client, so content
        // started by another sender keeps playing.
        if(mRemoteMediaPlayer != null && mApiClient != null && mApiClient.isConnected() && this.isItemBeingCastedByUs()){
            mRemoteMediaPlayer.stop(mApiClient);
        }
    }

    public MediaInfo getRemoteMediaPlayerInfo() {
        MediaInfo ret = null;
        if (this.mRemoteMediaPlayer != null) {
            ret = mRemoteMediaPlayer.getMediaInfo();
        }
        return ret;
    }
    
    @Override
    public int getPlayerState() {
        // -1 means no player or no status received yet; otherwise it is one of the player-state
        // values handed to the base class in the constructor.
        int ret = -1;

        if (this.getmRemoteMediaPlayer() != null) {
            MediaStatus status = this.getmRemoteMediaPlayer().getMediaStatus();
            if (status != null) {
                ret = status.getPlayerState();
            }
        }
        
        return ret;
    }
    
    @Override
    public int getIdleStatus() {
        // Returns -1 when no status has been received; requires mRemoteMediaPlayer to be non-null,
        // since it is dereferenced directly.
        int ret = -1;     
        MediaStatus status = getmRemoteMediaPlayer().getMediaStatus();
        if (status != null) {
            ret = status.getIdleReason();
        }
        return ret;
    }

    public RemoteMediaPlayer getmRemoteMediaPlayer() {
        return mRemoteMediaPlayer;
    }

    @Override
    public void onCastVolumeUp() {
        // At full volume no call is made; otherwise volume rises by VOLUME_INCREMENT capped at
        // 1.0. Without a selected device it only logs.
        if (this.isCasting()) {
            double currentVolume;

            currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(mApiClient);
            if (currentVolume < 1.0) {
                try {
                    com.google.android.gms.cast.Cast.CastApi.setVolume(mApiClient, Math.min(currentVolume + VOLUME_INCREMENT, 1.0));
                } catch (Exception e) {
                    Log.error(TAG_LOG, "unable to set volume", e);
                }
            }
        } else {
            Log.error(TAG_LOG, "dispatchKeyEvent - volume up");
        }
    }
    
    @Override
    public void onCastVolumeDown() {
        // At zero no call is made; otherwise volume drops by VOLUME_INCREMENT floored at 0.0.
        // Without a selected device it only logs.
        if (this.isCasting()) {
            double currentVolume;

            currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(mApiClient);
            if (currentVolume > 0) {
                try {
                    com.google.android.gms.cast.Cast.CastApi.setVolume(mApiClient, Math.max(currentVolume - VOLUME_INCREMENT, 0.0));
                } catch (Exception e) {
                    Log.error(TAG_LOG, "unable to set volume", e);
                }
            }
        } else {
            Log.error(TAG_LOG, "dispatchKeyEvent - volume down");
        }
    }

    @Override
    public void onMuteCast() {
        if (this.isCasting()) {
            boolean isMuted;
     
            // Reads the current mute state and sets its opposite; an IOException is logged and the
            // state left as it was.
            com.google.android.gms.cast.Cast.CastApi.getVolume(mApiClient);
            isMuted = com.google.android.gms.cast.Cast.CastApi.isMute(mApiClient);
            try {
                com.google.android.gms.cast.Cast.CastApi.setMute(mApiClient, !isMuted);
            } catch (IOException e) {
                Log.error(TAG_LOG, "Error muting cast, now it is " + (isMuted?"mutted":"unmutted"), e);
            }
        }
    }

    @Override
    public void onPlayCast() {
        // Play, pause and stop share one rule: nothing happens unless a device is selected and
        // both player and client exist, and an IllegalStateException from the player is logged,
        // not rethrown.
        if (this.isCasting() && mRemoteMediaPlayer != null && mApiClient != null) {
            try {
                mRemoteMediaPlayer.play(mApiClient);
            } catch (IllegalStateException e) {
                Log.error(TAG_LOG, "Error playing the video", e);
            }
        }
    }

    @Override
    public void onPauseCast() {
        if (this.isCasting() && mRemoteMediaPlayer != null && mApiClient != null) {
            try {
                mRemoteMediaPlayer.pause(mApiClient);
            } catch (IllegalStateException e) {
                Log.error(TAG_LOG, "Error pausing the video", e);
            }
        }
    }

    @Override
    public void onStopCast() {
        if (this.isCasting() && mRemoteMediaPlayer != null && mApiClient != null) {
            try {
                mRemoteMediaPlayer.stop(mApiClient);
            } catch (IllegalStateException e) {
                Log.error(TAG_LOG, "Error stopping the video", e);
            }
        }
    }

    public MediaRouteSelector getmMediaRouteSelector() {
        return mMediaRouteSelector;
    }

    @Override
    public boolean isCasting() {
        return this.mSelectedDevice != null;
    }

    @Override
    public void addCastListener(final CastListener listener) {
        // No duplicate check: a listener added twice is notified twice per event, and
        // removeCastListener removes one copy per call.
        this.castListeners.add(listener);
    }

    /**
     * Method that removes all the cast listeners currently registered.
     */
    @Override
    public void removeAllCastListeners() {
        this.castListeners.clear();
    }

    @Override
    public void removeCastListener(final CastListener listener) {
        if (this.castListeners.contains(listener)) {
            this.castListeners.remove(listener);
        }
    }

    /**
     * Order in onRouteSelected matters: the cast listener and player must exist and
     * mSelectedDevice must be set before launchReceiver, which passes the listener and device to
     * the CastOptions builder and relies on the player once the application launches.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            initCastClientListener();
            initRemoteMediaPlayer();

            mSelectedDevice = CastDevice.getFromBundle(route.getExtras());
            launchReceiver();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            // The route is no longer selected, tear down the connection
            disconnectCast();
        }
    }
    
    /**
     * Inits Cast Client Listener
     */
    private void initCastClientListener() {
        // Any receiver application disconnect, whatever its error code, tears down the whole
        // session.
        mCastClientListener = new com.google.android.gms.cast.Cast.Listener() {
            @Override
            public void onApplicationDisconnected(int errorCode) {
                disconnectCast();
            }
        };
        
    }
    
    /**
     * Launch receiver
     */
    private void launchReceiver() {
        
        // Builds options for the selected device with verbose logging on; mSelectedDevice and
        // mCastClientListener must already be set.
        com.google.android.gms.cast.Cast.CastOptions.Builder apiOptionsBuilder = com.google.android.gms.cast.Cast.CastOptions.builder(mSelectedDevice, mCastClientListener).setVerboseLoggingEnabled(true);
        ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();
        ConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();

        // The connection result arrives asynchronously through ConnectionCallbacks on success or
        // ConnectionFailedListener on failure.
        mApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(com.google.android.gms.cast.Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener)
                .build();

        mApiClient.connect();
    }

    private void initRemoteMediaPlayer() {
        // A fresh player per route; its status and metadata listeners forward each change to every
        // non-null CastListener.
        mRemoteMediaPlayer = new RemoteMediaPlayer();

        mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                for (CastListener castListener : castListeners) {
                    if (castListener != null) {
                        castListener.onRemoteMediaPlayerStatusUpdated();
                    }
                }
            }
        });

        mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
            @Override
            public void onMetadataUpdated() {
                for (CastListener castListener : castListeners) {
                    if (castListener != null) {
                        castListener.onRemoteMediaPlayerMetadataUpdated();
                    }
                }
            }
        });
    }
    
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            disconnectCast();
        }
    }
    
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            try {
                // The false argument means an already running receiver instance is joined rather
                // than relaunched.
                com.google.android.gms.cast.Cast.CastApi.launchApplication(mApiClient, apiId, false)
                    .setResultCallback(new ResultCallback<com.google.android.gms.cast.Cast.ApplicationConnectionResult>() {
                        @Override
                        public void onResult(com.google.android.gms.cast.Cast.ApplicationConnectionResult result) {

                            castDeviceName = mMediaRouter.getSelectedRoute().getName();
                            Status status = result.getStatus();
                            if (status.isSuccess()) {
                                // On success, in order: allow the crouton again, mark the
                                // application started, register the player channel, ask the
                                // receiver for its current status, then run and clear any pending
                                // auto-cast. castItem's load relies on the channel being
                                // registered first.
                                haveCroutonBeenShown = false;                                    
                                mApplicationStarted = true;
                                reconnectChannels(null);
                                if (mApiClient != null) {
                                    mRemoteMediaPlayer.requestStatus(mApiClient);    
                                }
                                
                                if (startCastAfterConnected) {
                                    castItem(refreshablePlugin, tuple);
                                }
                                
                                startCastAfterConnected = false;
                                refreshablePlugin = null;
                                tuple = null;
                            }
                            // Pass some data to the monitor
                            HashMap<String, String> extra = new HashMap<String, String>();
                            // The connect report goes to the monitor for every launch result,
                            // including failed ones.
                            extra.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_cast_connection_connect"));
                            displayManager.reportToMonitor(localization.getLanguage("monitor_tag_cast_connection"), extra);
                        }
                    });
            } catch (Exception e) {
            }
        }
        
        @Override
        public void onConnectionSuspended(int cause) {
            // Only cause 1 tears the session down; other suspension causes leave it in place.
            switch (cause) {
                case 1 : // GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED
                    disconnectCast();
                    break;
            }
        }
    }
    
    private void reconnectChannels(Bundle hint) {
        // A non-null hint flagged with EXTRA_APP_NO_LONGER_RUNNING disconnects; the only caller
        // passes null, so the channel is always registered.
        if ((hint != null) && hint.getBoolean(com.google.android.gms.cast.Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
            disconnectCast();
        } else {
            try {
                // Registers mRemoteMediaPlayer to receive the receiver's messages on its
                // namespace. A NullPointerException from a missing client or player is logged
                // instead of propagated.
                com.google.android.gms.cast.Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
            } catch (IOException e) {
                Log.error(TAG_LOG, "Exception while creating media channel ", e);
            } catch (NullPointerException e) {
                Log.error(TAG_LOG, "Something wasn't reinitialized for reconnectChannels");
            }
        }
    }
    
    /**
     * Tear down the connection to the receiver
     */
    @Override
    public void disconnectCast() {
        // Does nothing when isOperationAllowed is false. Order: report, stop our media while still
        // connected, leave the application and drop the channel, notify listeners, disconnect,
        // then restore the default route and reset fields; stopCast must run first because it
        // requires a connected client.
        if (isOperationAllowed()) {
            // Pass info to the monitor
            HashMap<String, String> extra = new HashMap<String, String>();
            extra.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_cast_connection_disconnect"));
            displayManager.reportToMonitor(localization.getLanguage("monitor_tag_cast_connection"), extra);

            stopCast();

            if (mApiClient != null) {
                if (mApplicationStarted) {
                    if (mApiClient.isConnected()) {
                        try {
                            com.google.android.gms.cast.Cast.CastApi.leaveApplication(mApiClient);
                            if (mRemoteMediaPlayer != null) {
                                com.google.android.gms.cast.Cast.CastApi.removeMessageReceivedCallbacks(
                                        mApiClient,
                                        mRemoteMediaPlayer.getNamespace());
                                mRemoteMediaPlayer = null;
                            }
                        } catch (IOException e) {
                            Log.error(TAG_LOG, "Exception while removing application " + e);
                        }
                        // Listeners hear onDisconnect only when a started application was still
                        // connected at this point.
                        reportDisconnect();
                        mApiClient.disconnect();
                    }
                    mApplicationStarted = false;
                }
                // The client is dropped even if it never connected, so later volume and playback
                // calls find no client.
                mApiClient = null;
            }
            if (mMediaRouter != null) {
                // Returning to the default route ends the cast route; any repeated call finds
                // mApiClient already null and only repeats the report and field resets.
                mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
            }
            mSelectedDevice = null;
            mCastClientListener = null;
            haveCroutonBeenShown = false;
            hideCastCrouton();
            
        }
        
    }
    
    @Override
    public String getCastName() {
        return castDeviceName;
    }
    
    /**
     * Restart the flag to show the 'is now casting to..' message
     * Useful when going from one screen to another, in case you have been casting before and the previous crouton is still showing.
     */
    @Override
    public void restartCroutonShown() {
        haveCroutonBeenShown = false;
    }
    
    /**
     * Requires a player with a received status. Buffering or playing pauses; any other state
     * plays, except idle with reason finished, where the player is left idle.
     */
    public void togglePlayback() {
        boolean isPlaying = isRemoteMediaPlaying();        
        if(isPlaying) {
            onPauseCast();
        } else {
            int mState = mRemoteMediaPlayer.getMediaStatus().getPlayerState();
            int mIdleReason = mRemoteMediaPlayer.getMediaStatus().getIdleReason();
    
            if ((mState != MediaStatus.PLAYER_STATE_IDLE) || (mIdleReason != MediaStatus.IDLE_REASON_FINISHED)) {
                onPlayCast();
            }            
        }        
    }
    
    /**
     * Requires a player with a received status; buffering counts as playing.
     */
    public boolean isRemoteMediaPlaying() {
        int mState = mRemoteMediaPlayer.getMediaStatus().getPlayerState();
        return (mState == MediaStatus.PLAYER_STATE_BUFFERING) || (mState == MediaStatus.PLAYER_STATE_PLAYING);        
    }
    
    /**
     * Dialog factory that supplies this app's route controller dialog fragment in place of the
     * default one.
     */
    public class MediaRouteDialog extends MediaRouteDialogFactory {
        
        private ChromecastRouteControllerDialogFragment chromecastRouteControllerDialogFragment;
        
        @Override
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
            chromecastRouteControllerDialogFragment = new ChromecastRouteControllerDialogFragment();
            return chromecastRouteControllerDialogFragment;
        };
        
        /**
         * Returns the fragment last created by the factory, or creates and stores one if the
         * factory has not built any yet.
         */
        public ChromecastRouteControllerDialogFragment getChromecastRouteControllerDialogFragment() {
            if (chromecastRouteControllerDialogFragment == null) {
                chromecastRouteControllerDialogFragment = new ChromecastRouteControllerDialogFragment();
            }
            return chromecastRouteControllerDialogFragment;
        }
    }

    /**
     * Each call builds a new factory and replaces the stored one, so a fragment created through an
     * earlier factory is not returned by the new one.
     */
    public MediaRouteDialog getMediaRouteDialog() {
        mediaRouteDialog = new MediaRouteDialog();
        return mediaRouteDialog;
    }
}
