/*
 * Full-screen viewer for a source's items. onCreate reads the plugin id from the intent (default
 * 512), calls initUI, wires the optional previous/next buttons and a fling detector, then attaches
 * an AndroidOpenTrackScreenController. In this class initUI builds a ViewPager whose pages are
 * created lazily from the player's Playback, starting at its position. The options menu acts on
 * the current page's item through the grid controller of the main screen tab showing the same
 * plugin, and the label picker answer returns through onActivityResult with request code 20.
 * Subclasses override requestWindowFeatures, initUI, setDetailsInternal and onFling to provide a
 * details panel and swipes.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.InfoBarView;
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.android.source.media.music.AndroidOpenTrackScreenController;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteDialogController;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory.MetadataInfo;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemRepresentation.RemoteNeaterVersion;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The screen that shows the items of the source's player (screen 7). As it is, it pages through
 * them full screen, one SourceHolderFragment per item, from the player's position; the music
 * player (AndroidOpenTrackScreen) shows the player's item with its details, play control,
 * previous/next and swipes between items instead.
 */
public class AndroidOpenItemScreen extends BasicFragmentActivity implements OpenItemScreen {

    private static final String TAG_LOG = AndroidOpenItemScreen.class.getSimpleName();

    protected Controller controller;
    protected Localization localization;
    protected SourcePlugin sourcePlugin;
    protected OpenTrackScreenController openItemScreenController;
    protected QueryResultProvider mediaOrderedViewProvider;

    protected TextView detailsName;
    protected LinearLayout detailsContainer;
    protected ImageButton buttonPrevious;
    protected ImageButton buttonNext;
    protected RelativeLayout layItemInfoPanel;
    protected RelativeLayout playControlContainer;
    protected ImageView playControl;
    protected TextView unplayableLabel;
    protected InfoBarView infoBarView;

    /**
     * Set in onCreate from the device's ViewConfiguration, for onFling overrides.
     */
    protected int swipeMaxOffPath;
    protected int swipeMinDistance;
    protected int swipeThresholdVelocity;

    /**
     * When true, moveItemPlayer wraps around the ends and both buttons stay enabled.
     */
    private boolean circularPlayback;
    private GestureDetector gestureDetector;
    private ViewPager pager;
    /**
     * Kept between opening the label picker and receiving its answer.
     */
    private LabelPickerResultReceiver labelPickerResultReceiver;

    /** Called before the content view is set. */
    protected void requestWindowFeatures() {
    }

    /** Pages through the player's items, starting at its position; each page has its details. */
    protected void initUI(Configuration configuration) {
        // The pager needs a view id so its fragment adapter can attach and restore page fragments.
        pager = new ViewPager(this);
        pager.setId(R.id.openitem_pager);
        setContentView(pager);
        final Playback playback = sourcePlugin.getItemPlayer().getPlayback();
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Pages come from the playback captured when the UI was built; getCount returns 0
                // while it is null.
                return createPage(playback.getItemLocation(position));
            }

            @Override
            public int getCount() {
                return playback == null ? 0 : playback.size();
            }
        });
        // With an unknown position the pager stays on page 0.
        if (playback != null && !playback.getPosition().isUnknown()) {
            pager.setCurrentItem(playback.getPosition().getTrack());
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The title is rebuilt from the page index and the playback size on every page
                // change.
                setTitle(openItemScreenController.createScreenTitle(position, playback.size()));
            }
        });
    }

    /**
     * The page of an item: a video, file or picture page. It shows the item's file on the device,
     * or the source's placeholder while a picture's content comes from the server.
     */
    private SourceHolderFragment createPage(ItemLocation location) {
        final Tuple item = location.getTuple();
        int sourceId = sourcePlugin.getId();
        // Source 128 gets a video page, source 256 a file page, and any other source the base
        // page.
        SourceHolderFragment page = sourceId == 128 ? new VideoSourceHolderFragment()
                : sourceId == 256 ? new FileSourceHolderFragment() : new SourceHolderFragment();
        Bundle args = new Bundle();
        args.putLong(SourceHolderFragment.ITEM_ID, location.getId().longValue());
        args.putString(SourceHolderFragment.SOURCE_PLUGIN_ID, String.valueOf(sourceId));
        args.putBoolean(SourceHolderFragment.SET_ZOOMABLE, true);
        args.putBoolean(SourceHolderFragment.IS_FAMILY, location.getRefreshablePlugin() instanceof FamilyPlugin);
        MetadataInfo[] infos = MetadataItemInfoFactory.createMetadataInfos(item, localization);
        // Copied into parcelable wrappers so they can travel in the fragment's argument bundle.
        SourceHolderFragment.ParcelableMetadataInfo[] parcelables = new SourceHolderFragment.ParcelableMetadataInfo[infos.length];
        for (int i = 0; i < infos.length; i++) {
            parcelables[i] = new SourceHolderFragment.ParcelableMetadataInfo(infos[i]);
        }
        args.putParcelableArray(SourceHolderFragment.METADATA_INFOS, parcelables);
        page.setArguments(args);
        AndroidCustomization customization = AppInitializer.i(this).getCustomization();
        if (page instanceof FileSourceHolderFragment) {
            ImageView icon = new ImageView(this);
            String name = MediaMetadataUtils.getString(item, MediaMetadata.NAME);
            // The extension is the text after the last dot, for example "gz" for "a.tar.gz". A
            // name with no dot, or no name, gives null, which is passed on to the customization.
            String extension = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : null;
            icon.setImageResource((Integer) customization.getFilePreviewIcon(extension).getContent());
            ((FileSourceHolderFragment) page).setImage(new OpenItemRepresentation(new Box(icon), null));
        } else if (location.getFullItem().isLocal() && sourceId != 128) {
            // A local item outside source 128 is shown straight from its playable path.
            page.setResource(new OpenItemRepresentation(location.getFullItem().getPlayablePath(), null));
        } else {
            String thumbnail = MediaMetadataUtils.getString(item, MediaMetadata.THUMBNAIL_PATH);
            // Uses the thumbnail when its file exists and the source placeholder otherwise. Source
            // 128 gets no remote version; other sources fetch one on demand through
            // downloadContent.
            Object suggested = thumbnail != null && new File(thumbnail).exists() ? thumbnail
                    : customization.getSourcePlaceHolderIcon(sourceId);
            page.setResource(new OpenItemRepresentation(suggested, sourceId == 128 ? null : new RemoteNeaterVersion() {
                public Object get() {
                    return downloadContent(item);
                }
            }));
        }
        return page;
    }

    /** Fetches the item's content from the server into the cache; its path, null on failure. */
    private String downloadContent(Tuple item) {
        String guid = MediaMetadataUtils.getString(item, MediaMetadata.GUID);
        // Only a SapiSyncSource can download, and only when the item has a guid.
        if (guid == null || !(sourcePlugin.getSyncSource() instanceof SapiSyncSource)) {
            return null;
        }
        // Cached under openitem by guid, so a later download of the same item overwrites the
        // earlier file.
        File file = new File(new File(getCacheDir(), "openitem"), guid);
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                ((SapiSyncSource) sourcePlugin.getSyncSource()).downloadItemContent(guid, out);
            } finally {
                // The stream is closed before the path is returned, even when the download throws.
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot download item " + guid, e);
            // A partial file is removed so it cannot be taken for content.
            file.delete();
            return null;
        }
    }

    /** The pages show their own details. */
    protected void setDetailsInternal(String name, Long size, Vector labels, Vector values,
            String exportedServicesLabel, String[] exportedServicesValues, boolean isCopyrighted) {
    }

    /** The pages are swiped by the pager. */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void showPlayControl(OnPlayListener onPlayListener, int iconType) {
    }

    public void setOpenItemState(OpenItemState state) {
    }

    public void setOpenItemProgress(Progress progress) {
    }

    public void onFileDeleted() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeatures();
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();
        // Without the extra the default plugin id 512 is used.
        sourcePlugin = controller.getSourcePluginManager()
                .getSourcePlugin(getIntent().getIntExtra(AndroidDisplayManager.SOURCE_PLUGIN_ID_PARAM, 512));
        mediaOrderedViewProvider = new AndroidFullSourceQueryResultProvider(sourcePlugin.getId());
        ViewConfiguration vc = ViewConfiguration.get(this);
        // For example, a touch slop of 8px gives a 32px minimum swipe and an 80px maximum
        // off-path; the minimum fling velocity is doubled.
        swipeMinDistance = vc.getScaledTouchSlop() * 4;
        swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity() * 2;
        swipeMaxOffPath = vc.getScaledTouchSlop() * 10;
        // initUI runs before the listeners below. The buttons are filled only by subclasses, so in
        // this class they stay null and are skipped.
        initUI(appInitializer.getConfiguration());
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The base onFling returns false, so the pager still receives the swipe.
                return AndroidOpenItemScreen.this.onFling(e1, e2, velocityX, velocityY);
            }
        });
        if (buttonPrevious != null) {
            buttonPrevious.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    moveItemPlayer(-1);
                }
            });
        }
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    moveItemPlayer(+1);
                }
            });
        }
        // Created after initUI, so the pager's title listener reaches this controller only once it
        // is set here.
        openItemScreenController = new AndroidOpenTrackScreenController();
        openItemScreenController.setOpenItemScreen(this, sourcePlugin);
        openItemScreenController.attach();
        showCurrentItemDetails();
    }

    public int getScreenId() {
        return 7;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // The detector sees every touch, but dispatch still goes to the views through super.
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setCircularPlayback(boolean circularPlayback) {
        this.circularPlayback = circularPlayback;
    }

    /** Moves the player by delta items (wrapping around when circular) and plays there. */
    public void moveItemPlayer(int delta) {
        ItemPlayer player = sourcePlugin.getItemPlayer();
        Playback playback = player.getPlayback();
        if (playback == null || playback.size() == 0) {
            return;
        }
        // An unknown position counts as item 0.
        int current = playback.getPosition().isUnknown() ? 0 : playback.getPosition().getTrack();
        int next = current + delta;
        if (circularPlayback) {
            // The modulo is done twice so that negatives wrap: with size 5, current 0 and delta
            // -1, next = ((-1 % 5) + 5) % 5 = 4. Without circular playback, an out-of-range target
            // does nothing.
            next = ((next % playback.size()) + playback.size()) % playback.size();
        } else if (next < 0 || next >= playback.size()) {
            return;
        }
        playback.moveTo(playback.new Position(next));
        showCurrentItemDetails();
        // The position moves first, then the details refresh, then playback starts at the new
        // item.
        player.play(this);
    }

    /** Fills the details panel with the player's current item. */
    protected void showCurrentItemDetails() {
        Playback playback = sourcePlugin.getItemPlayer().getPlayback();
        ItemLocation location = playback != null ? playback.getCurrentItemLocation() : null;
        final Tuple item = location != null ? location.getTuple() : null;
        if (item == null) {
            return;
        }
        // Position and count are captured before the post, so the UI shows the state at the time
        // of the call.
        final int position = playback.getPosition().isUnknown() ? 0 : playback.getPosition().getTrack();
        final int count = playback.size();
        runOnUiThread(new Runnable() {
            public void run() {
                Vector<String> labels = new Vector<String>();
                Vector<String> values = new Vector<String>();
                labels.add(localization.getLanguage("open_item_detail_artist"));
                values.add(MediaMetadataUtils.getString(item, MediaMetadata.TRACK_ARTIST));
                labels.add(localization.getLanguage("open_item_detail_album"));
                values.add(MediaMetadataUtils.getString(item, MediaMetadata.TRACK_ALBUM));
                long size = MediaMetadataUtils.getLong(item, MediaMetadata.SIZE);
                // A negative size is shown as no size, through a null.
                setDetailsInternal(MediaMetadataUtils.getString(item, MediaMetadata.NAME),
                        size >= 0 ? Long.valueOf(size) : null, labels, values, null, null,
                        MediaMetadataUtils.isCopyrighted(item));
                setTitle(openItemScreenController.createScreenTitle(position, count));
                if (buttonPrevious != null) {
                    // For example, with count 5 at position 4, next is disabled and previous
                    // enabled, unless playback is circular.
                    buttonPrevious.setEnabled(circularPlayback || position > 0);
                }
                if (buttonNext != null) {
                    buttonNext.setEnabled(circularPlayback || position < count - 1);
                }
            }
        });
    }

    public void setProgressBarVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            public void run() {
                setSupportProgressBarIndeterminateVisibility(visible);
            }
        });
    }

    public void hideInfoBarLayout() {
        if (infoBarView != null) {
            infoBarView.setVisibility(View.GONE);
        }
    }

    /** The grid the page was opened from, on the main screen; null if it shows no grid of this source. */
    private FullSourceViewController getGridController() {
        Widget shown = controller.getMainScreenController() != null ? controller.getMainScreenController().getCurrentTab() : null;
        // There is a grid only when the main screen's current tab is an AndroidFullSourceView of
        // this very plugin instance.
        return shown instanceof AndroidFullSourceView && ((AndroidFullSourceView) shown).getSourcePlugin() == sourcePlugin
                ? ((AndroidFullSourceView) shown).getController() : null;
    }

    /** A page shows Remove from label where its grid shows a label, Add to label elsewhere. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        FullSourceViewController grid = getGridController();
        boolean inLabel = grid != null && grid.isFilteredByLabel();
        // The label items exist only in some menus, so visibility is set only when they are
        // present.
        if (menu.findItem(R.id.menuid_removefromlabel) != null) {
            menu.findItem(R.id.menuid_removefromlabel).setVisible(inLabel);
            menu.findItem(R.id.menuid_addtolabel).setVisible(!inLabel);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** The page's menu acts on the page's item as the grid's multiselect acts on the selected ones. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FullSourceViewController grid = getGridController();
        if (pager == null || grid == null) {
            return super.onOptionsItemSelected(item);
        }
        Vector<Long> ids = new Vector<Long>();
        // The current page index is mapped to its item id, making a one-item selection for the
        // grid's actions.
        ids.add(sourcePlugin.getItemPlayer().getPlayback().getItemLocation(pager.getCurrentItem()).getId());
        switch (item.getItemId()) {
            case R.id.menuid_delete:
                new DeleteDialogController(ids, sourcePlugin, this, controller).promptItemDeletion(new Runnable() {
                    public void run() {
                        // The runnable given to promptItemDeletion closes this screen.
                        controller.getDisplayManager().hideScreen(AndroidOpenItemScreen.this);
                    }
                });
                return true;
            case R.id.menuid_addtolabel:
                // The receiver is kept for the answer. Screen 20 opens with request code 20
                // through showScreenFromParent.
                labelPickerResultReceiver = grid.getLabelPickerResultReceiver(ids);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("SOURCE_PLUGIN_ID_PARAM", Integer.valueOf(sourcePlugin.getId()));
                controller.getDisplayManager().showScreenFromParent(20, this, params);
                return true;
            case R.id.menuid_removefromlabel:
                grid.removeFromLabel(ids);
                return true;
            case R.id.menuid_savetogallery:
                grid.saveItems(ids, this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Hands the label picker's (screen 20) and the save-to folder's (screen 21) answers to the grid. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FullSourceViewController grid = getGridController();
        if (grid == null || resultCode != RESULT_OK || data == null) {
            return;
        }
        // If the receiver is gone, as happens when the fields are reset, it is rebuilt from the
        // current page before the answer is used.
        if (requestCode == 20 && labelPickerResultReceiver == null && pager != null) {
            Vector<Long> ids = new Vector<Long>();
            ids.add(sourcePlugin.getItemPlayer().getPlayback().getItemLocation(pager.getCurrentItem()).getId());
            labelPickerResultReceiver = grid.getLabelPickerResultReceiver(ids);
        }
        if (requestCode == 21) {
            // Request 21 carries the chosen folder as a File; the grid saves the items there.
            grid.saveItemsTo((File) data.getSerializableExtra(AndroidSaveToScreen.RESULT_PATH_SELECTED));
        } else if (requestCode == 20 && data.hasExtra("RESULT_LABEL_SELECTED")) {
            labelPickerResultReceiver.labelPickerResultLabelSelected((Label) data.getSerializableExtra("RESULT_LABEL_SELECTED"), this);
        } else if (requestCode == 20 && data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
            labelPickerResultReceiver.labelPickerResultCreateNewLabel(data.getStringExtra("RESULT_CREATE_NEW_LABEL"), this);
        }
    }

    /** Stops the player and closes the screen. */
    public void close() {
        // The player is paused before the activity finishes.
        sourcePlugin.getItemPlayer().pause();
        finish();
    }
}
