/*
 * Shows one file item inside an open-item page: it puts the content view of the item's suggested
 * representation into a container, and starts play when that container is tapped. When the
 * "is_family" argument is set, the fragment registers for DownloadTaskMessage while it is started
 * and attaches itself as progress listener to a pending download of its item, so the info bar
 * shows saving, progress, out-of-space or failure states. For family items the backing plugin is
 * the family plugin, and otherwise the files plugin; that plugin's sync source, together with the
 * "itemid" argument, identifies which download tasks and messages belong to this fragment. Remote
 * play requests the download and then attaches to the resulting task.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.engine.ProgressListener;
import com.gallavio.client.engine.TaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.telus.cloudapp.R;

/**
 * A fragment to display a file source content, it takes care of downloading and
 * updating UI if needed.
 *
 */
public class FileSourceHolderFragment extends PlayableItemSourceHolderFragment
        implements ProgressListener, BusMessageHandler {

    private static final String TAG_LOG = FileSourceHolderFragment.class
            .getSimpleName();

    private ViewGroup thumbFixedImageContainer;
    /**
     * Holds a representation passed to setImage before the container existed; onViewCreated
     * applies it, and a successful setImage clears it.
     */
    private OpenItemRepresentation pendingRepresentation;

    /**
     * Set in onCreate; receiveMessage checks it for null before reading the subscription setting.
     */
    private AppInitializer appInitializer;

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        appInitializer = AppInitializer.i(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // The container is looked up in the layout that the superclass inflated from getLayoutId.
        thumbFixedImageContainer = (ViewGroup) v.findViewById(R.id.itemContainer);

        return v;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_page_open_file;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setImage() may be called before the view is created, in which case
        // pendingRepresentation is set. Here we set it as soon as the view is
        // ready to handle it
        if (pendingRepresentation != null && thumbFixedImageContainer != null) {
            setImage(pendingRepresentation);
        }
        // A tap anywhere on the container starts play through onPlay.
        thumbFixedImageContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.debug(TAG_LOG, "File clicked!");
                onPlay();
            }
        });
    }

    @Override
    public void onStop() {
        // This mirrors onStart: only family items listen for downloads, and only while the
        // fragment is started; passing false clears this fragment as the task's progress listener.
        if (getArguments().getBoolean("is_family")) {
            BusMessageHandler bmh = this;
            Bus.getInstance().unregisterMessageHandler(DownloadTaskMessage.class, bmh);
            listenDownloadTask(false);
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus registration and the attachment to a pending download both happen only for
        // family items.
        if (getArguments().getBoolean("is_family")) {
            Log.debug(TAG_LOG, "registering to listen to download message");
            BusMessageHandler bmh = this;
            Bus.getInstance().registerMessageHandler(DownloadTaskMessage.class, bmh);
            listenDownloadTask(true);
        }
    }

    private void listenDownloadTask(boolean enable) {
        // Returns early when the fragment is not attached, because the controller is reached
        // through the activity.
        if (getActivity() == null) {
            return;
        }

        NetworkTaskExecutor executor = AppInitializer.i(getActivity()).getController().getNetworkTaskExecutor();
        SyncSource ssource = getRefreshablePlugin().getSyncSource();
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        boolean isConnected = networkStatus.isConnected();
        // The task is looked up by the itemid argument and the plugin's sync source; nothing
        // happens when no task is found or the device is offline.
        ItemDownloadTask dt = executor.findItemDownloadTask(getArguments().getLong("itemid"), ssource);
        if (dt != null && isConnected) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item download pending, attaching to it");
            }
            // true attaches this fragment as listener and false clears it; in both cases the info
            // bar is set to SAVING.
            dt.setProgressListener(enable ? this : null);
            setInfoBarState(OpenItemScreen.OpenItemState.SAVING);
        }
    }

    @Override
    protected RefreshablePlugin getRefreshablePlugin() {
        RefreshablePlugin plugin;
        // The "is_family" argument selects the family plugin; otherwise the files plugin is
        // fetched by its id.
        if (getArguments().getBoolean("is_family")) {
            FamilyPlugin familyPlugin = AppInitializer.i(getActivity()).getSourcePluginManager().getFamilyPlugin();
            plugin = familyPlugin;
        } else {
            // 256 is the id of the files source plugin
            SourcePlugin filesPlugin = AppInitializer.i(getActivity()).getSourcePluginManager().getSourcePlugin(256);
            plugin = filesPlugin;
        }
        return plugin;
    }

    public void setImage(OpenItemRepresentation openItemRepresentation){
        // When the container exists, its old content is replaced by the suggested version's
        // content view; otherwise the representation is kept for onViewCreated to apply.
        if (thumbFixedImageContainer != null) {
            pendingRepresentation = null;
            thumbFixedImageContainer.removeAllViews();

            // The casts require the suggested version to be a Box whose content is an Android
            // View.
            Box b = (Box) openItemRepresentation.getSuggestedVersion();

            View v = (View) b.getContent();
            thumbFixedImageContainer.addView(v);
        } else {
            Log.error(TAG_LOG, "unable to set image, thumbfixedImagecontainer is null");
            pendingRepresentation = openItemRepresentation;
        }
    }

    @Override
    protected void playRemotely(ItemPlayer player, ItemLocation itemLocation) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Starting remote play");
        }

        // The listener is attached after the download request; when no matching task is found or
        // the device is offline, nothing is attached.
        downloadAndOpen();
        listenDownloadTask(true);
    }


    @SuppressWarnings("unused")
    private void hidePlayControlWithMessage() {
        DisplayManager displayManager = AndroidDisplayManager.from(getActivity());
        Localization localization = AndroidLocalization.from(getActivity());
        Screen screen = (Screen) getActivity();

        String message = localization.getLanguageWithSource("open_item_unplayable",
                appInitializer.getSourcePluginManager().getSourcePlugin(256).getTag());

        hidePlayControl();
        displayManager.showMessage(screen, message);
    }

    private void hidePlayControl() {
        getView().findViewById(R.id.openitem_btnplay).setVisibility(View.GONE);
    }


    @Override
    public void receiveMessage(BusMessage message) {
        super.receiveMessage(message);
        Log.debug(TAG_LOG, "received download task message " + message);
        if (message instanceof DownloadTaskMessage) {
            DownloadTaskMessage dm = (DownloadTaskMessage) message;
            // A message is handled only when it comes from this item's sync source, compared by
            // reference, and carries this fragment's itemid.
            if (dm.getSyncSource() == getRefreshablePlugin().getSyncSource()
                    && dm.getItemId().equals(getArguments().getLong("itemid"))) {

                // A full device sets one of two out-of-space states, depending on whether
                // subscriptions are enabled in the configuration.
                if (dm.isDeviceFull()) {
                    if (appInitializer != null && appInitializer.getConfiguration().getSubscriptionsEnabled()) {
                        setInfoBarState(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED);
                    } else {
                        setInfoBarState(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE);
                    }
                }

                // Only messages for the item_path column change the saving state: STARTED or
                // IN_PROGRESS show SAVING, and FAILED sets the bar back to FAMILY_ITEM.
                if ("item_path".equals(dm.getColumnName())) {
                    if (dm.getMessageCode() == TaskMessage.STARTED
                            || dm.getMessageCode() == TaskMessage.IN_PROGRESS) {

                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item download begins for " + dm.getFullName());
                        }
                        setInfoBarState(OpenItemScreen.OpenItemState.SAVING);

                    } else if (dm.getMessageCode() == TaskMessage.FAILED) {
                        setInfoBarState(OpenItemScreen.OpenItemState.FAMILY_ITEM);
                    }
                }
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public void notifyProgress(final com.gallavio.client.engine.Progress progress) {
        // The update is posted to the UI thread, and it is skipped when the info bar or the
        // activity is gone.
        if (infoBar != null && getActivity() != null ) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoBar.setProgress(progress);
                }
            });
        }
    }
}
