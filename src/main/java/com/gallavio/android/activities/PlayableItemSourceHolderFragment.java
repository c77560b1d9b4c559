/*
 * Base for a page that shows one item of a source, named by its SOURCE_PLUGIN_ID and ITEM_ID
 * arguments. onPlay looks up the source's item player and the item's row. A local item is played
 * at once as a one-item playback; a remote one is handed to the subclass's playRemotely.
 * downloadAndOpen instead fetches the content into a downloads folder through the network task
 * executor. When a matching download message reports it done, the file is opened with whatever
 * viewer handles its type.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.TaskMessage;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.File;

/**
 * A page whose item can be played: local items play at once through the source's item player,
 * remote ones through {@link #playRemotely}.
 */
public abstract class PlayableItemSourceHolderFragment extends SourceHolderFragment {

    private static final String TAG_LOG = PlayableItemSourceHolderFragment.class.getSimpleName();

    protected abstract void playRemotely(ItemPlayer player, ItemLocation itemLocation);

    /** The plugin of the item: the source named by the "source_plugin_id" argument. */
    protected RefreshablePlugin getRefreshablePlugin() {
        return getItemSourcePlugin();
    }

    private SourcePlugin getItemSourcePlugin() {
        return Controller.getInstance().getSourcePluginManager().getSource(getArguments().getString(SOURCE_PLUGIN_ID));
    }

    private Long getPlayableItemId() {
        // Bundle.getLong gives 0 when the argument is missing.
        return Long.valueOf(getArguments().getLong(ITEM_ID));
    }

    /** @return false when the item cannot be played */
    public boolean onPlay() {
        SourcePlugin sourcePlugin = getItemSourcePlugin();
        ItemPlayer player = sourcePlugin != null ? sourcePlugin.getItemPlayer() : null;
        RefreshablePlugin plugin = getRefreshablePlugin();
        if (player == null || plugin == null) {
            return false;
        }
        ItemLocation location = new ItemLocation(getPlayableItemId(), plugin);
        // No row for the id, for example an item removed since the page opened, means there is
        // nothing to play.
        if (location.getTuple() == null) {
            return false;
        }
        if (location.getFullItem().isLocal()) {
            player.setPlayback(new ItemLocationArrayPlayback(location));
            // The player's result stands as the result; the remote path below reports true
            // whatever playRemotely does.
            return player.play((Screen) getActivity());
        }
        playRemotely(player, location);
        return true;
    }

    protected boolean isConnectionAvailableOrDisplayMessage() {
        Controller controller = Controller.getInstance();
        return controller.getDisplayManager().isConnectionAvailableOrDisplayMessage((Screen) getActivity(),
                controller.getLocalization().getLanguage("no_connection_toast"));
    }

    /** Downloads the item's content to the app's files and opens it with a viewer when done. */
    protected void downloadAndOpen() {
        final Activity activity = getActivity();
        RefreshablePlugin plugin = getRefreshablePlugin();
        // Only a GallavioMediaSyncSource is handed to scheduleItemDownload. Other sources, a
        // detached page or a missing plugin leave this a no-op.
        if (activity == null || plugin == null || !(plugin.getSyncSource() instanceof GallavioMediaSyncSource)) {
            return;
        }
        final Long itemId = getPlayableItemId();
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, plugin.getMetadataTable());
        String name = item != null ? MediaMetadataUtils.getString(item, MediaMetadata.NAME) : null;
        if (name != null) {
            // Only the last path element of the stored name is kept, so "a/b/c.jpg" is saved as
            // "c.jpg" inside downloads. An empty name, "." or ".." falls back to the item id, e.g.
            // downloads/42 for item 42.
            name = new File(name).getName();
            if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
                name = null;
            }
        }
        final String mimeType = item != null ? MediaMetadataUtils.getString(item, MediaMetadata.MIME_TYPE) : null;
        // External app storage is used when present, otherwise the internal files directory.
        File dir = activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getFilesDir();
        final File target = new File(new File(dir, "downloads"), name != null ? name : String.valueOf(itemId));
        final GallavioMediaSyncSource source = (GallavioMediaSyncSource) plugin.getSyncSource();
        // The handler is registered before the download is scheduled, so a completion message that
        // arrives quickly is not missed.
        Bus.getInstance().registerMessageHandler(DownloadTaskMessage.class, new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                DownloadTaskMessage dm = (DownloadTaskMessage) message;
                // Messages about other sources or other items are ignored; the source is compared
                // by identity.
                if (dm.getSyncSource() != source || !itemId.equals(dm.getItemId())) {
                    return;
                }
                // DONE or FAILED ends the download, so the handler removes itself then; it stays
                // registered through the progress messages before that.
                if (dm.getMessageCode() == TaskMessage.DONE || dm.getMessageCode() == TaskMessage.FAILED) {
                    Bus.getInstance().unregisterMessageHandler(DownloadTaskMessage.class, this);
                }
                if (dm.getMessageCode() == TaskMessage.DONE) {
                    open(activity, target, mimeType);
                }
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        });
        AppInitializer.i(activity).getController().getNetworkTaskExecutor().scheduleItemDownload(source, itemId, target);
    }

    private static void open(Activity activity, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType != null ? mimeType : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.error(TAG_LOG, "No viewer for " + file, e);
            Controller controller = Controller.getInstance();
            controller.getDisplayManager().showMessage((Screen) activity,
                    controller.getLocalization().getLanguage("open_item_no_viewer"));
        }
    }
}
