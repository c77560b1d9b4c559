package com.gallavio.android.source.media;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidChronologicalSourceView;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.adapter.MetadataAdapter;
import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.android.source.media.music.MusicFullView;
import com.gallavio.android.source.media.music.MusicRowThumbnailView;
import com.gallavio.android.source.media.picture.PictureThumbnailView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.sync.SourceConfig;
import com.telus.cloudapp.R;

/**
 * A media source (pictures 16, music 512; videos and files extend it): its items are in the
 * "&lt;tag&gt;_items" table, synced by a GallavioMediaSyncSource; the items of the device left out
 * of the sync are in "&lt;tag&gt;_excluded". When it has a media store collection, new items there
 * are found by its scanner and watched by its storage handler.
 */
public class MediaSourcePlugin extends AndroidSourcePlugin {

    /** sync_status of an item the player cannot play. */
    private static final int STATUS_NOT_SUPPORTED = 2;
    /** Media types of the cast metadata. */
    protected static final int CAST_MOVIE = 1;
    protected static final int CAST_MUSIC_TRACK = 3;
    protected static final int CAST_PHOTO = 4;

    private final MediaMetadata mediaMetadata;
    private final Table excludedMetadataTable;
    private final Table labelsTable;
    private MediaSourcePluginScanner scanner;
    private MediaStorageHandler storageHandler;
    private ItemCastInfo itemCastInfo;
    private ItemPlayer itemPlayer;

    /** Pictures (16) or music (512). */
    public MediaSourcePlugin(Context context, AndroidCustomization customization, Configuration configuration,
            int id, String tag) {
        // Any id other than 512 is set up as pictures: the images collection, the image
        // extensions, cast as photos with "image/jpeg". Id 512 gets the audio collection and
        // extensions, and is cast as music tracks with "audio/mpeg".
        this(context, customization, configuration, id, tag,
                id == 512 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                context.getResources().getStringArray(id == 512 ? R.array.extensions_music : R.array.extensions_image),
                id == 512 ? CAST_MUSIC_TRACK : CAST_PHOTO, id == 512 ? "audio/mpeg" : "image/jpeg");
    }

    /**
     * @param mediaStoreUri the device's collection of these items, or null if there is none to watch
     * @param extensions the file extensions of the source, or null for all
     * @param castContentType the default content type when casting, or null if items are not cast
     */
    protected MediaSourcePlugin(Context context, AndroidCustomization customization, Configuration configuration,
            int id, String tag, Uri mediaStoreUri, String[] extensions, int castMediaType, String castContentType) {
        // The metadata is made here and passed down because no local can be computed before
        // super(). This way the sync source, the plugin's table, the scanner and the cast info all
        // share one MediaMetadata.
        this(context, customization, configuration, id, tag, new MediaMetadata(tag + "_items"), extensions);
        // With no collection, scanner and storageHandler stay null, so getMediaScanner() and
        // getMediaStorageHandler() return null too.
        if (mediaStoreUri != null) {
            scanner = new MediaSourcePluginScanner(context, this, mediaMetadata, mediaStoreUri);
            storageHandler = new MediaStorageHandler(context, mediaStoreUri, scanner, this);
        }
        // With no content type, itemCastInfo stays null and castMediaType is ignored.
        if (castContentType != null) {
            itemCastInfo = new ItemCastInfo(new SapiHandler(configuration, configuration.getCredentialsProvider()),
                    mediaMetadata.getTable(), castMediaType, castContentType);
        }
    }

    private MediaSourcePlugin(Context context, AndroidCustomization customization, Configuration configuration,
            int id, String tag, MediaMetadata metadata, String[] extensions) {
        // The config file is named after the tag; whether the source starts enabled comes from the
        // customization for this id.
        super(context, customization, id, tag,
                new GallavioMediaSyncSource(new SourceConfig(tag, customization.getDefaultSourceUri(id)),
                        new SapiSyncHandler(configuration), metadata, extensions),
                metadata.getTable(),
                new MediaSourcePluginConfig(configFile(context, tag), customization.isSourceActive(id)));
        this.mediaMetadata = metadata;
        // Built like the items table, but named "<tag>_excluded", e.g. "videos_excluded" for the
        // videos source.
        this.excludedMetadataTable = new MediaMetadata(tag + "_excluded").getTable();
        // The labels table can only be made after super(), so the sync source gets it in the next
        // statement rather than in its constructor.
        this.labelsTable = new Table(tag + "_labels", GallavioMediaSyncSource.LABEL_COLUMNS,
                GallavioMediaSyncSource.LABEL_TYPES);
        ((GallavioMediaSyncSource) getSyncSource()).setLabelsTable(labelsTable);
    }

    /** The source's labels (albums, playlists) as the last sync got them from the server. */
    @Override
    public QueryResult getLabelsForSource() {
        return labelsTable.query(null, 1, true);
    }

    @Override
    public boolean isMedia() {
        return true;
    }

    public MediaMetadata getMediaMetadata() {
        return mediaMetadata;
    }

    /** Null if the source watches no media store collection. */
    public MediaStorageHandler getMediaStorageHandler() {
        return storageHandler;
    }

    @Override
    public MediaSourcePluginScanner getMediaScanner() {
        return scanner;
    }

    @Override
    public Table getExcludedMetadataTable() {
        return excludedMetadataTable;
    }

    @Override
    public ItemCastInfo getItemCastInfo() {
        return itemCastInfo;
    }

    @Override
    public boolean supportsShareOfItems() {
        return true;
    }

    @Override
    public boolean getSupportsPostToFamilyHub() {
        return true;
    }

    @Override
    public synchronized ItemPlayer getItemPlayer() {
        // Made on first use; the method is synchronized so concurrent callers share one player.
        if (itemPlayer == null) {
            itemPlayer = new AndroidItemPlayer(Controller.getInstance(), this, STATUS_NOT_SUPPORTED);
        }
        return itemPlayer;
    }

    /** The source's page: a grid of its items, with this source's id as argument. */
    @Override
    public Widget createSourceDetailedWidget() {
        // Only id 512 gets the music rows. Every other source, including subclasses such as videos
        // (128) and files (256), gets the chronological grid.
        AndroidFullSourceView view = getId() == 512 ? new MusicFullView() : new AndroidChronologicalSourceView();
        Bundle args = new Bundle();
        // The view picks its source from this argument in onCreate.
        args.putInt(AndroidDisplayManager.SOURCE_PLUGIN_ID_PARAM, getId());
        view.setArguments(args);
        return view;
    }

    /** Makes the detailed thumbnails of the items, in the activity shown now. */
    @Override
    public ThumbnailViewFactory getThumbnailViewFactory() {
        return new ThumbnailViewFactory() {
            @Override
            public ThumbnailView createThumbnailView() {
                // The activity is looked up when each cell is made, not when the factory is, so
                // cells go to whichever activity is visible at that moment.
                return createDetailedThumbnailView(AppInitializer.i(context).getDisplayManager().getVisibleActivity(),
                        customization.getUseRoundedCornersInSourceDetailedView());
            }
        };
    }

    /**
     * Subclasses override this for their own cells; here id 512 gets music rows and any other id
     * gets picture cells.
     */
    protected ThumbnailView createDetailedThumbnailView(Activity activity, boolean roundedCorners) {
        return getId() == 512 ? new MusicRowThumbnailView(activity, false, roundedCorners)
                : new PictureThumbnailView(activity, false, roundedCorners);
    }

    /**
     * The grid adapter of the items: cells from the factory, filled by the controller. In a grid of
     * an activity, this source's cells are made in that activity.
     */
    public CursorAdapter createMetadataAdapter(final Context context, final ThumbnailViewFactory factory,
            FullSourceViewController controller, Table dataTable, MetadataAdapter.MetadataSectionFactory sectionFactory) {
        ThumbnailViewFactory cells = factory;
        // In an activity, a given factory is replaced by one that makes this source's detailed
        // cells in that activity; the given one only decides whether there are cells at all.
        // Otherwise the factory, null included, goes to the adapter as given.
        if (context instanceof Activity && factory != null) {
            cells = new ThumbnailViewFactory() {
                @Override
                public ThumbnailView createThumbnailView() {
                    return createDetailedThumbnailView((Activity) context, customization.getUseRoundedCornersInSourceDetailedView());
                }
            };
        }
        return new MetadataAdapter(context, cells, controller, sectionFactory);
    }

    /** The grid adapter of the folders: cells made by the first controller, clicks told to the second. */
    public CursorAdapter createFoldersAdapter(Context context, FullSourceViewController viewFactory,
            FullSourceViewController clickListener, Table foldersTable) {
        return new FoldersAdapter(context, viewFactory, clickListener);
    }

    private static class FoldersAdapter extends CursorAdapter {
        private final FullSourceViewController viewFactory;
        private final FullSourceViewController clickListener;

        FoldersAdapter(Context context, FullSourceViewController viewFactory, FullSourceViewController clickListener) {
            // There is no cursor until one is swapped in; flags 0 means no automatic requery and
            // no content observer.
            super(context, null, 0);
            this.viewFactory = viewFactory;
            this.clickListener = clickListener;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final FolderView folderView = viewFactory.createFolderView();
            View view = (View) folderView;
            // The tag holds the FolderView so bindView can reach it from a recycled row.
            view.setTag(folderView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured FolderView gets a new Folder on every bind, so a click reports
                    // the folder bound at that moment.
                    clickListener.onFolderClicked(folderView);
                }
            });
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The magic column is optional: getColumnIndex gives -1 when it is absent, and the
            // folder is then not magic; only a value of 1 counts. The other columns must exist, or
            // getColumnIndexOrThrow throws.
            int magic = cursor.getColumnIndex(FoldersPlugin.COL_MAGIC);
            ((FolderView) view.getTag()).setFolder(new Folder(
                    cursor.getLong(cursor.getColumnIndexOrThrow(Table.KEY_COLUMN)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(FoldersPlugin.COL_PARENT_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(FoldersPlugin.COL_NAME)),
                    magic >= 0 && cursor.getLong(magic) == 1));
        }
    }
}
