package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.InfoBarView;
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.android.source.media.music.AndroidOpenTrackScreenController;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.storage.Tuple;

import java.util.Vector;

/**
 * Base of the screens that show the item the source's player is on (screen 7): the details, the
 * play control, previous/next and swipes between items.
 */
public abstract class AndroidOpenItemScreen extends BasicFragmentActivity implements OpenItemScreen {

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

    protected int swipeMaxOffPath;
    protected int swipeMinDispace;
    protected int swipeThresholdVelocity;

    private boolean circularPlayback;
    private GestureDetector gestureDetector;

    /** Called before the content view is set. */
    protected void requestWindowFeatures() {
    }

    protected abstract void initUI(Configuration configuration);

    protected abstract void setDetailsInternal(String name, Long size, Vector labels, Vector values,
            String exportedServicesLabel, String[] exportedServicesValues, boolean isCopyrighted);

    public abstract boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeatures();
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();
        sourcePlugin = controller.getSourcePluginManager()
                .getSourcePlugin(getIntent().getIntExtra(AndroidDisplayManager.SOURCE_PLUGIN_ID_PARAM, 512));
        mediaOrderedViewProvider = new AndroidFullSourceQueryResultProvider(sourcePlugin.getId());
        ViewConfiguration vc = ViewConfiguration.get(this);
        swipeMinDispace = vc.getScaledTouchSlop() * 4;
        swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity() * 2;
        swipeMaxOffPath = vc.getScaledTouchSlop() * 10;
        initUI(appInitializer.getConfiguration());
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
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
        int current = playback.getPosition().isUnknown() ? 0 : playback.getPosition().getTrack();
        int next = current + delta;
        if (circularPlayback) {
            next = ((next % playback.size()) + playback.size()) % playback.size();
        } else if (next < 0 || next >= playback.size()) {
            return;
        }
        playback.moveTo(playback.new Position(next));
        showCurrentItemDetails();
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
                setDetailsInternal(MediaMetadataUtils.getString(item, MediaMetadata.NAME),
                        size >= 0 ? Long.valueOf(size) : null, labels, values, null, null,
                        MediaMetadataUtils.isCopyrighted(item));
                setTitle(openItemScreenController.createScreenTitle(position, count));
                if (buttonPrevious != null) {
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

    /** Stops the player and closes the screen. */
    public void close() {
        sourcePlugin.getItemPlayer().pause();
        finish();
    }
}
