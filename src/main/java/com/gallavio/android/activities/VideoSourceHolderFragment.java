/*
 * Shows a video item with a play/pause overlay and either plays it through the parent class or,
 * while a cast session is active, drives the cast. A tap reaches onPlay, which decides between
 * pausing, resuming or starting a cast from castState and whether the controller reports this item
 * as cast by us; otherwise it delegates to super.onPlay and reports a play event to the monitor.
 * Remote play passes a bandwidth-saver check, then on a worker thread refreshes item locations,
 * prompting retry, download or cancel while transcoding, else plays a one-item playback. Cast
 * listener callbacks update the button drawable, loader visibility and castState; the listener is
 * added in onCreateView and removed in onDestroyView.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.source.media.video.VideoSourcePlugin;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

public class VideoSourceHolderFragment extends PlayableItemSourceHolderFragment implements CastItemSourceHolderFragment, Cast.CastListener {

	private static final String TAG_LOG = VideoSourceHolderFragment.class.getSimpleName();

    /**
     * Obtained from CastControllerFactory in onCreateView; every cast query and command in this
     * fragment goes through it, so any of them called before onCreateView would hit a null field.
     */
    private Cast castController;

    /**
     * Root of the inflated video icon stub; displayOverlay toggles it between VISIBLE and GONE.
     */
    private View overlay;
    private ImageView btnPlay;
    /**
     * Loader shown in place of the button while the cast player buffers.
     */
    private View progressLoading;

    /**
     * Both drawables are loaded once in onCreateView and swapped onto the button background to
     * show whether a tap will play or pause.
     */
    private Drawable mPlayDrawable;
    private Drawable mPauseDrawable;

    /*Variables used just to know when a media started casting and when the cast
    * starts from the beggining. Dont use this if it is not related to
    * start of the cast
    * */
    private int NOT_CASTING = 0;
    private int CAST_IS_PAUSED = 1;
    private int IS_CASTING = 2;
    /**
     * Transitions: onCreateView or onCastResult(true) sets IS_CASTING, a tap while IS_CASTING sets
     * CAST_IS_PAUSED, a tap while paused returns to IS_CASTING, and onDisconnect or an
     * idle-finished status resets to NOT_CASTING.
     */
    private int castState = NOT_CASTING;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The parent builds the layout holding the stub_videoicon ViewStub, so it must run before
        // the stub lookup.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // ViewStub.inflate replaces the stub in its parent and returns the inflated root, which
        // holds both the play button and the loader.
        overlay = ((ViewStub) v.findViewById(R.id.stub_videoicon)).inflate();
        overlay.setVisibility(View.VISIBLE);

        CastControllerFactory factory = CastControllerFactory.getFactory();

        Context context = getActivity();
        castController = factory.getCastByFactory(context);

        //FIXME see if it is still necessary to unregister below
        castController.addCastListener(this);

        mPauseDrawable = getActivity().getResources().getDrawable(R.drawable.openitem_btnpause);
        mPlayDrawable = getActivity().getResources().getDrawable(R.drawable.openitem_btnplay);

        btnPlay = ((ImageView) overlay.findViewById(R.id.openitem_btnplay));
        // The button is optional in the layout; when absent, no click handler is set and the
        // initial cast check is skipped.
        if (btnPlay != null) {
            btnPlay.setVisibility(View.VISIBLE);

           //////////////////////////////
           //FIXME: metadata proprietary
           /////////////////////////////
            RefreshablePlugin refreshablePlugin = getRefreshablePlugin();
            // Items from a FamilyPlugin never get the pause state here; for others, the item id
            // from the arguments (0 when the key is absent) is checked against the active cast so
            // a reopened screen shows pause for a video already casting.
            if(!(refreshablePlugin instanceof FamilyPlugin)) {
				/*
				 * Manage the play/pause button
				 */
                if (castController.isItemBeingCastedByUs(Long.valueOf(getArguments().getLong("itemid")), refreshablePlugin)) {
                    loadBtnPlayDrawable(mPauseDrawable);
                    castState = IS_CASTING;
                }
            }
        }

        // The loader starts GONE and only appears through setLoadingVisibility when the cast
        // player reports buffering.
        progressLoading = overlay.findViewById(R.id.openitem_progress_loader);
        if (progressLoading != null) {
            progressLoading.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (btnPlay != null) {
            // The handler goes straight to onPlay and ignores its boolean result.
            btnPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.debug(TAG_LOG, "Click Play!");
                    onPlay();
                }
            });
        }
    }

    @Override
    public boolean onPlay() {
        boolean wasPlayed = true;
        RefreshablePlugin refreshablePlugin = getRefreshablePlugin();

        // Cast control applies only when a session is active and the plugin is not a FamilyPlugin;
        // everything else falls through to the parent's playback.
        if(castController.isCasting() && !(refreshablePlugin instanceof FamilyPlugin)) {

            /*
             * Manage the play/pause button
             */
            boolean isCast = castController.isItemBeingCastedByUs(Long.valueOf(getArguments().getLong("itemid")), refreshablePlugin);
            // With the item cast by us, castState IS_CASTING means the tap pauses and
            // CAST_IS_PAUSED falls to the next branch and resumes; NOT_CASTING, or an item not
            // cast by us, starts a new cast. Example: state 2 pauses and sets 1, the next tap at
            // state 1 plays and sets 2.
            if (isCast && castState != NOT_CASTING  && castState != CAST_IS_PAUSED) {
                if (isCast) {
                    castState = CAST_IS_PAUSED; // Cast is paused
                    castController.onPauseCast();
                }
            } else if (isCast && castState != NOT_CASTING) {
                if (castController.isItemBeingCastedByUs(Long.valueOf(getArguments().getLong("itemid")), refreshablePlugin)) {
                    castController.onPlayCast();
                    castState = IS_CASTING;
                }
            } else {
                // castItem returns nothing, so a wait message is shown now and success is learned
                // later through onCastResult.
                DisplayManager displayManager = AndroidDisplayManager.from(getActivity());
                Localization localization = AndroidLocalization.from(getActivity());
                Screen callingScreen = (Screen) (getActivity());
                displayManager.showMessage(callingScreen, localization.getLanguage("cast_video_please_wait"));
                ItemLocation itemLocation = new ItemLocation(Long.valueOf(getArguments().getLong("itemid")), refreshablePlugin);
                castItem(false, refreshablePlugin, itemLocation);
            }
        } else {
            wasPlayed = super.onPlay();

            // A false result from the parent means the item cannot be played here, so the user
            // gets the unplayable message.
            if (!wasPlayed) {
                Log.info(TAG_LOG, "This item cannot be played: hide the play control");
                showItemUnplayableMessage();
            }

            //Report to monitor
            Controller controller = AppInitializer.i(getActivity()).getController();
            // The play event is sent only when a controller exists and its monitor framework is
            // enabled and allowed by the user; it is sent whether or not the item was playable.
            if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
                reportToMonitor(controller);
            }
        }

        return wasPlayed;
    }

    /**
     * Builds a Bundle keyed by localized tag names: the item type is always "video", and the cloud
     * key is added only when the tuple has a readable "origin" column.
     */
    private void reportToMonitor(Controller controller){
        String monitorTag = controller.getLocalization().getLanguage("monitor_tag_generic_actions_play");
        RefreshablePlugin refreshablePlugin = getRefreshablePlugin();
        ItemLocation itemLocationForMonitor = new ItemLocation(Long.valueOf(getArguments().getLong("itemid")), refreshablePlugin);
        Tuple item = itemLocationForMonitor.getTuple();

        Bundle monitorParameters = new Bundle();

        String monitorTagItem = controller.getLocalization().getLanguage("monitor_tag_item");
        monitorParameters.putString(monitorTagItem, "video");

        // Any exception from the column lookup or read is swallowed so the event is still sent,
        // just without the cloud entry.
        try {
            int columnIndex = item.getColIndexOrThrow("origin");
            String cloud = item.getStringFieldOrNullIfUndefined(columnIndex);
            String monitorTagCloud = controller.getLocalization().getLanguage("monitor_tag_cloud");
            monitorParameters.putString(monitorTagCloud, cloud);
        } catch (Exception e) {
            //We do not have this info
        }

        // Guarding with isLoggable skips building the Bundle string when trace logging is off.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Monitor enabled: " + monitorTag + ", parameters: " + monitorParameters.toString());
        }
        // A new MonitorHelper is built from the controller's customization on each report.
        Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
        monitor.sendEvent(getActivity(), monitorTag, monitorParameters);
    }

    @Override
    protected void playRemotely(final ItemPlayer player, final ItemLocation itemLocation) {
        final Screen callingScreen = (Screen) (getActivity());
        // When this returns false, no task is built and nothing is scheduled.
        if(isConnectionAvailableOrDisplayMessage()) {
            // The size is read once, before the bandwidth-saver step, and captured by the task for
            // its size comparison.
            final long fileSize = getItemSize(itemLocation.getTuple());
            BandwidthSaverController.ContinueTask taskForContinue = new BandwidthSaverController.ContinueTask() {
                // The refresh runs on a new thread because refreshAndPlayOrAskForRetry waits on
                // refreshLocationsFromServer, keeping that work off the caller's thread.
                public void run(boolean bandwidthSaverCheckWasNeeded) {
                    Thread t = new Thread() {
                        public void run() {
                            refreshAndPlayOrAskForRetry(player, itemLocation);
                        }
                    };
                    t.start();
                }

                // Lets the bandwidth saver compare this item against its limit: a 50,000,000-byte
                // file against 10,000,000 returns true, and Long.MAX_VALUE from getItemSize
                // returns true for every smaller limit.
                public boolean transfersItemsBiggerThan(long value) {
                    return fileSize > value;
                }
            };

            Controller controller = AppInitializer.i(getActivity()).getController();
            BandwidthSaverController bandwidthSaverController = controller.getBandwidthSaverController();
            // Nothing in this method calls the task's run directly; playback depends on the saver
            // invoking taskForContinue.
            bandwidthSaverController.performTaskUnderBandwidthSaverControl(callingScreen, taskForContinue, false, false, false);
        }
    }

	/*
	 * FIXME: metadata proprietary
	 */
    private long getItemSize(Tuple item) {
        // Items flagged by MediaMetadataUtils.isFacebookItem skip the size column read and report
        // Long.MAX_VALUE instead.
        boolean isOnFacebook = MediaMetadataUtils.isFacebookItem(item);

        // For facebook videos, we do not check the bandwidth saver
        if(isOnFacebook) {
            return Long.MAX_VALUE;
        }

        // getColIndexOrThrow throws when the tuple has no "size" column; nothing here catches it,
        // so it propagates out of playRemotely.
        int colIndex = item.getColIndexOrThrow("size");
        return item.getLongField(colIndex);
    }

    /**
     * Runs on a worker thread: it waits on the location refresh, then either prompts about
     * transcoding or hands the item to playVideo.
     */
    private void refreshAndPlayOrAskForRetry(final ItemPlayer player, final ItemLocation itemLocation) {

        Localization localization = AndroidLocalization.from(getActivity());
        DisplayManager displayManager = AndroidDisplayManager.from(getActivity());
        Screen callingScreen = (Screen) (getActivity());
        displayManager.showMessage(callingScreen, localization.getLanguage("open_video_play_getting_xcoded"));

        // The refresh comes before the transcoding check, so that check reads the refreshed item.
        itemLocation.refreshLocationsFromServer();

        if(itemLocation.getFullItem().isTranscodingInProgress()) {
            // The three options are indexed 0 to 2; the trailing 2 passed to promptSelection
            // matches the cancel option's index.
            DialogOption[] options = new DialogOption[3];
            options[0] = new DialogOption(displayManager, callingScreen, localization.getLanguage("open_video_play_retry"), 0) {
                public void onClick() {
                    Log.debug(TAG_LOG, "RETRY selected");
                    // Retry starts another worker thread running this same method, so each retry
                    // refreshes again and may prompt again.
                    Thread t = new Thread() {
                        public void run() {
                            refreshAndPlayOrAskForRetry(player, itemLocation);
                        }
                    };
                    t.start();
                }
            };
            options[1] = new DialogOption(displayManager, callingScreen, localization.getLanguage("open_video_play_after_download"), 1) {
                public void onClick() {
                    Log.debug(TAG_LOG, "DOWNLOAD & PLAY selected");
                    downloadAndOpen();
                }
            };
            options[2] = new DialogOption(displayManager, callingScreen, localization.getLanguage("open_video_play_cancel"), 2) {
                public void onClick() {
                    Log.debug(TAG_LOG, "Cancelled");
                }
            };
            // Only the cancel option is marked dark, and its click just logs.
            options[2].setDark(true);

            String prompt = localization.getLanguage("open_video_play_xcoding");
            displayManager.promptSelection(callingScreen, prompt, options, 2);
        } else {
            displayManager.showMessage(callingScreen, localization.getLanguage("open_item_open_external_viewer"));
            playVideo(player, itemLocation);
        }
    }

    /**
     * Wraps the single ItemLocation in an array playback positioned at index 0, attaches it to the
     * player, then starts play on a new thread.
     */
    private void playVideo(final ItemPlayer player, final ItemLocation itemLocation) {

        final Screen callingScreen = (Screen) (getActivity());
        final DisplayManager displayManager = AndroidDisplayManager.from(getActivity());
        final Localization localization = AndroidLocalization.from(getActivity());

        //
        // Create the playback from the itemLocation
        //
        ItemLocationArrayPlayback playback = new ItemLocationArrayPlayback(itemLocation);
        // Position is an inner class of Playback, so it is created through the playback instance,
        // and the playback is moved there before the player receives it.
        Playback.Position initialPosition = playback.new Position(0);
        playback.moveTo(initialPosition);
        player.setPlayback(playback);

        Thread t = new Thread() {
            public void run() {
                // The external-viewer message is shown again on this thread just before play
                // starts.
                displayManager.showMessage(callingScreen, localization.getLanguage("open_item_open_external_viewer"));
                player.play((Screen) getActivity());
            }
        };
        t.start();
    }

    //
    // Show the message that the item cannot be played.
    //
    private void showItemUnplayableMessage() {
        AppInitializer initializer = AppInitializer.i(getActivity());
        // The plugin fetched by id 128 supplies the tag that the unplayable message is resolved
        // with.
        SourcePlugin pluginSource = initializer.getSourcePluginManager().getSourcePlugin(128);
        DisplayManager displayManager = AndroidDisplayManager.from(getActivity());
        Localization localization = AndroidLocalization.from(getActivity());
        Screen callingScreen = (Screen) (getActivity());

        String message = localization.getLanguageWithSource("open_item_unplayable", pluginSource.getTag());
        displayManager.showMessage(callingScreen, message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the addCastListener from onCreateView after super runs, so each view lifecycle
        // registers and unregisters this fragment once.
        castController.removeCastListener(this);
    }


    /**
     * Only VideoSourcePlugin items with a non-null location are sent to the controller; other
     * plugins or a null location return silently.
     */
    public void castItem(boolean wasLastPlaying,
                         RefreshablePlugin refreshablePlugin,
                         ItemLocation itemLocation) {

        if((refreshablePlugin instanceof VideoSourcePlugin) && itemLocation!=null) {
            castController.castItem(refreshablePlugin, itemLocation.getTuple());
        }
    }

    /// CASTLISTENER METHODS ///
    public void onRemoteMediaPlayerStatusUpdated() {
        // A status update for another item resets the button to play, since this fragment's video
        // is no longer the one being cast.
        if (castController.isItemBeingCastedByUs(Long.valueOf(getArguments().getLong("itemid")), getRefreshablePlugin())) {
            updatePlayPauseState();
        } else {
            loadBtnPlayDrawable(mPlayDrawable);
        }
    }

    /**
     * Unlike status updates, metadata updates for other items leave the button untouched.
     */
    public void onRemoteMediaPlayerMetadataUpdated() {
        if (castController.isItemBeingCastedByUs(Long.valueOf(getArguments().getLong("itemid")), getRefreshablePlugin())) {
            updatePlayPauseState();
        }
    }

    /**
     * A failed result leaves castState unchanged; success from NOT_CASTING or CAST_IS_PAUSED sets
     * IS_CASTING, so the next tap pauses.
     */
    public void onCastResult(boolean result) {
        // Remember that the cast has started
        if( (castState == NOT_CASTING || castState == CAST_IS_PAUSED) && result) {
            castState = IS_CASTING;
        }
    }

    /**
     * The button is reset only when this item was the one cast, but castState is cleared in every
     * case so the next tap starts a fresh cast.
     */
    public void onDisconnect() {
        if (castController.isItemBeingCastedByUs(Long.valueOf(getArguments().getLong("itemid")), getRefreshablePlugin())) {
            loadBtnPlayDrawable(mPlayDrawable);
            adjustControlsVisibility(true);
        }
        castState = NOT_CASTING;
    }
    /// END CASTLISTENER METHODS ///

    private void updatePlayPauseState() {
        // Maps the cast player's state onto the button: playing shows pause, paused and idle show
        // play, buffering hides the button behind the loader, -1 leaves everything as is, and any
        // other value shows play.
        if (btnPlay != null) {
            int playerState = castController.getPlayerState();
            if (playerState == -1) {
                // Unknown state: leave the controls as they are
            } else if (playerState == castController.getPlayerStatePlaying()) {
                loadBtnPlayDrawable(mPauseDrawable);
                adjustControlsVisibility(true);
            } else if (playerState == castController.getPlayerStatePaused()) {
                loadBtnPlayDrawable(mPlayDrawable);
                adjustControlsVisibility(true);
            } else if (playerState == castController.getPlayerStateIdle()) {
                loadBtnPlayDrawable(mPlayDrawable);
                adjustControlsVisibility(true);
                int idleReason = castController.getIdleStatus();
                // Only an idle status whose reason equals the finished reason resets castState;
                // idle after the track ends gives NOT_CASTING, so the next tap in onPlay starts a
                // new cast instead of resuming.
                if (idleReason != -1 && idleReason == castController.getIdleReasonFinished()) {
                    // If it is idle and the track is over...
                    castState = NOT_CASTING;
                }
            } else if (playerState == castController.getPlayerStateBuffering()) {
                adjustControlsVisibility(false);
            } else { // The item is not being casted
                loadBtnPlayDrawable(mPlayDrawable);
                adjustControlsVisibility(true);
            }
        }
    }

    private void loadBtnPlayDrawable(Drawable resourceImage) {
        // setBackground exists only from API 16 (Jelly Bean), so older devices use
        // setBackgroundDrawable; btnPlay is dereferenced here without a check, so callers rely on
        // onCreateView having found the button.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            btnPlay.setBackgroundDrawable(resourceImage);
        } else {
            btnPlay.setBackground(resourceImage);
        }
    }

    /*
     * Shows the play/pause button, or hides it and shows the loading
     * indicator instead
     */
    private void adjustControlsVisibility(boolean isPlayingOrPaused) {
        // INVISIBLE keeps the button's layout space while hidden, whereas the loader uses GONE;
        // the two are always set opposite each other.
        int visibilityValue = isPlayingOrPaused ? View.VISIBLE : View.INVISIBLE;
        btnPlay.setVisibility(visibilityValue);
        setLoadingVisibility(!isPlayingOrPaused);
    }

    private void setLoadingVisibility(boolean visible) {
        // progressLoading is dereferenced directly, so it needs the loader found in onCreateView.
        int visibilityValue = visible ? View.VISIBLE : View.GONE;
        progressLoading.setVisibility(visibilityValue);
    }

    @Override
    protected void displayOverlay(boolean goOn) {
        // goOn true shows the video icon overlay; false removes it with GONE so it takes no layout
        // space.
        if(goOn) {
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }
    }

}
