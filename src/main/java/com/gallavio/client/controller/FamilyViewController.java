/*
 * Base controller for a thumbnail grid over the family plugin's metadata table. A bus handler
 * turns four kinds of messages into change notices: item changes on that table, batch changes
 * whose first entry is on it, finished syncs of a plugin using it, and family model changes.
 * MetadataUpdater coalesces those notices into one reload on the UI thread. Bus registration is
 * explicit and guarded by a flag, and it covers the sync-progress handler too. Tapping an item
 * plays it alone in the player of the source for its media type.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.List;

/**
 * The grid of the items shared in the user's family. It follows the family's changes: new items,
 * a finished sync of the family and member changes reload the grid, and the sync spinner shows
 * while the family syncs.
 */
public abstract class FamilyViewController extends ThumbnailsGridViewController {

    /** Told when the family's items changed. */
    public interface MetadataChangeListener {
        /**
         * Called on the bus handler's thread, not on the UI thread.
         */
        void metadataChanged();
    }

    /** Watches the bus for changes to the family table, its finished syncs and the family itself. */
    public static class MetadataTableEventHandler implements BusMessageHandler {
        private final Table table;
        private volatile MetadataChangeListener listener;

        public MetadataTableEventHandler(Table table) {
            this.table = table;
        }

        public void setListener(MetadataChangeListener listener) {
            this.listener = listener;
        }

        /**
         * A family model change always counts. Item changes count only for this table, and a batch
         * is judged by its first message's table, so an empty batch is ignored. A refresh counts
         * only when a plugin using this table has finished; every other message leaves changed
         * false.
         */
        public void receiveMessage(BusMessage message) {
            boolean changed = message instanceof FamilyModelChangeBusMessage;
            if (message instanceof MetadataBusMessage) {
                changed = ((MetadataBusMessage) message).getTable() == table;
            } else if (message instanceof MetadataMultipleOperationsBusMessage) {
                List<MetadataBusMessage> messages = ((MetadataMultipleOperationsBusMessage) message).getMetadataBusMessages();
                changed = !messages.isEmpty() && messages.get(0).getTable() == table;
            } else if (message instanceof RefreshMessage) {
                RefreshMessage refresh = (RefreshMessage) message;
                changed = refresh.getCode() == RefreshMessage.SOURCE_FINISHED && refresh.getRefreshablePlugin() != null
                        && refresh.getRefreshablePlugin().getMetadataTable() == table;
            }
            // The listener is read once into a local so it cannot become null between the check
            // and the call.
            MetadataChangeListener l = listener;
            if (changed && l != null) {
                l.metadataChanged();
            }
        }

        /**
         * Asks the bus to deliver messages to this handler on a separate thread.
         */
        public boolean runOnSeparateThread() {
            return true;
        }
    }

    /** Reloads the grid on the UI thread after changes, at most once per burst of changes. */
    public class MetadataUpdater implements MetadataChangeListener {
        private boolean pending;
        private boolean destroyed;

        /**
         * While a reload is queued, further notices are dropped. pending is cleared on the UI
         * thread before reloading, so a change arriving during the reload queues one more.
         */
        public void metadataChanged() {
            synchronized (this) {
                if (pending || destroyed) {
                    return;
                }
                pending = true;
            }
            view.runOnUIThread(new Runnable() {
                public void run() {
                    synchronized (MetadataUpdater.this) {
                        pending = false;
                        if (destroyed) {
                            return;
                        }
                    }
                    reloadDataSetAndUpdateView();
                }
            });
        }

        /**
         * After this, no new reload is queued, and one already queued returns without reloading.
         */
        public synchronized void onDestroy() {
            destroyed = true;
        }
    }

    protected FamilyPlugin familyPlugin;
    protected MetadataTableEventHandler metadataTableEventHandler;
    protected MetadataUpdater metadataUpdater;
    private final RefreshProgressHandler refreshProgressHandler;
    private boolean busListenerRegistered;

    /**
     * The updater is created before the event handler so it can be set as its listener straight
     * away; the progress handler tracks the family plugin's sync.
     */
    protected FamilyViewController(ThumbnailsGridView view, Controller controller) {
        super(view, controller);
        familyPlugin = controller.getSourcePluginManager().getFamilyPlugin();
        metadataUpdater = new MetadataUpdater();
        metadataTableEventHandler = new MetadataTableEventHandler(familyPlugin.getMetadataTable());
        metadataTableEventHandler.setListener(metadataUpdater);
        refreshProgressHandler = new RefreshProgressHandler(view, familyPlugin);
    }

    /**
     * Calling it again while registered does nothing. It must be paired with
     * unregisterBusListener, which removes the same four registrations and the progress handler.
     */
    public synchronized void registerBusListenerIfNeeded() {
        if (busListenerRegistered || metadataTableEventHandler == null) {
            return;
        }
        Bus bus = Bus.getInstance();
        bus.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        bus.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        bus.registerMessageHandler(FamilyModelChangeBusMessage.class, metadataTableEventHandler);
        bus.registerMessageHandler(RefreshMessage.class, metadataTableEventHandler);
        refreshProgressHandler.register();
        busListenerRegistered = true;
    }

    /**
     * Does nothing unless registered, so it can be called more than once.
     */
    public synchronized void unregisterBusListener() {
        if (!busListenerRegistered) {
            return;
        }
        Bus bus = Bus.getInstance();
        bus.unregisterMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        bus.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        bus.unregisterMessageHandler(FamilyModelChangeBusMessage.class, metadataTableEventHandler);
        bus.unregisterMessageHandler(RefreshMessage.class, metadataTableEventHandler);
        refreshProgressHandler.unregister();
        busListenerRegistered = false;
    }

    public Table getFamilyMetadataTable() {
        return familyPlugin.getMetadataTable();
    }

    /**
     * Points the base grid at the family table, so it loads family items.
     */
    @Override
    protected Table getItemsTable() {
        return getFamilyMetadataTable();
    }

    /**
     * A tap on a family item opens it alone in the player of its media type's source (screen 7);
     * its location is on the family plugin, so its page is a family page.
     */
    @Override
    protected void openItem(ThumbnailView thumbnail) {
        // The item's media type picks the source whose player is used. With no such source or no
        // player, the tap does nothing.
        Tuple item = MediaMetadataUtils.retrieveItemTuple(thumbnail.getItemId(), getItemsTable());
        SourcePlugin source = controller.getSourcePluginManager().getSource(
                MediaMetadataUtils.getString(item, MediaMetadata.MEDIA_TYPE));
        if (source == null || source.getItemPlayer() == null) {
            return;
        }
        // The playback holds this single location, so the player cannot move on to other items of
        // the grid.
        source.getItemPlayer().setPlayback(new ItemLocationArrayPlayback(new ItemLocation(thumbnail.getItemId(), familyPlugin)));
        displayManager.showScreen(7, source);
    }
}
