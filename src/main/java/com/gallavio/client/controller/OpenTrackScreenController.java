package com.gallavio.client.controller;

import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.Vector;

/**
 * Drives the screen that plays the items of a source one at a time: its play control follows
 * the player, and the items played come from the screen's query result.
 */
public abstract class OpenTrackScreenController implements BusMessageHandler {

    /** Play control icons of OpenItemScreen.showPlayControl. */
    static final int ICON_PLAY = 3;
    /**
     * Sent as-is to showPlayControl, so they must stay in step with the icons that screen knows.
     */
    static final int ICON_PLAYING = 4;
    static final int ICON_PREPARING = 5;
    static final int ICON_PAUSED = 6;

    private OpenItemScreen screen;
    private SourcePlugin sourcePlugin;

    /** Registers for connectivity changes: remote items can only be played online. */
    protected OpenTrackScreenController() {
        // Messages may come before setOpenItemScreen; attach then returns at once because the
        // screen is still null.
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
    }

    /** @return the screen class this controller drives */
    public abstract Class<? extends OpenItemScreen> getOpenItemScreenClass();

    public void setOpenItemScreen(OpenItemScreen screen, SourcePlugin sourcePlugin) {
        this.screen = screen;
        this.sourcePlugin = sourcePlugin;
    }

    private ItemPlayer getPlayer() {
        return sourcePlugin.getItemPlayer();
    }

    /** @return the player's position; unknown when nothing is played */
    public Playback.Position getCurrentPosition() {
        Playback playback = getPlayer().getPlayback();
        // With no playback, a position of -1 is returned, which isUnknown reports as unknown.
        return playback != null ? playback.getPosition() : new ItemLocationArrayPlayback().new Position(-1);
    }

    /** @return the id of the item the player is on, null if none */
    public Long getId() {
        return getPlayer().getCurrentItem().getId();
    }

    /**
     * Plays the items of the query result from now on, positioned on the result's current row.
     */
    public void setQueryResult(QueryResult result) {
        int current = 0;
        // The cursor's row is remembered, then it is moved before the first row so the enumeration
        // reads every row. A cursor on row 3 starts the playback at item 3.
        if (result instanceof CursorQueryResult && ((CursorQueryResult) result).getCursor() != null) {
            current = ((CursorQueryResult) result).getCursor().getPosition();
            ((CursorQueryResult) result).getCursor().moveToPosition(-1);
        }
        Vector<ItemLocation> items = new Vector<ItemLocation>();
        while (result.hasMoreElements()) {
            Tuple tuple = result.nextElement();
            items.add(new ItemLocation((Long) tuple.getKey(), sourcePlugin));
        }
        ItemLocationArrayPlayback playback = new ItemLocationArrayPlayback(items.toArray(new ItemLocation[items.size()]));
        Playback old = getPlayer().getPlayback();
        // Keeps the mode the user chose for the previous playback; with none, both local and
        // remote items play.
        playback.setPlaybackMode(old != null ? old.getPlaybackMode() : Playback.PlaybackMode.LOCAL_AND_REMOTE);
        // A cursor before its first row reports -1; this starts on the first item instead.
        playback.moveTo(playback.new Position(Math.max(0, current)));
        getPlayer().setPlayback(playback);
    }

    /** @return "position+1 of count" */
    public String createScreenTitle(int position, int count) {
        String title = getLocalizationText("open_item_title");
        // Positions are zero-based: position 0 of 12 shows as 1 of 12.
        title = StringUtil.replaceAll(title, "${N}", String.valueOf(position + 1));
        return StringUtil.replaceAll(title, "${COUNT}", String.valueOf(count));
    }

    /** Shows the play control for the player's state, wired to play or pause. */
    public void attach() {
        if (screen == null) {
            return;
        }
        ItemPlayer player = getPlayer();
        ItemLocation item = player.getCurrentItem();
        // A remote item cannot play offline: the play icon is shown with no listener, so tapping
        // it does nothing. A connectivity message calls attach again.
        if (item.getId() != null && !item.getFullItem().isLocal()
                && !PlatformFactory.createNetworkStatus().isConnected()) {
            screen.setOpenItemState(OpenItemScreen.OpenItemState.REMOTE_ITEM);
            screen.showPlayControl(null, ICON_PLAY);
            return;
        }
        int icon;
        // Any other status, including stopped, shows the play icon.
        switch (player.getStatus()) {
            case ItemPlayer.STATUS_PLAYING:
                icon = ICON_PLAYING;
                break;
            case ItemPlayer.STATUS_PREPARING:
                icon = ICON_PREPARING;
                break;
            case ItemPlayer.STATUS_PAUSED_EXTERNALLY:
                icon = ICON_PAUSED;
                break;
            default:
                icon = ICON_PLAY;
                break;
        }
        screen.setOpenItemState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
        screen.showPlayControl(new OpenItemScreen.OnPlayListener() {
            public void onPlay() {
                togglePlay();
            }
        }, icon);
    }

    private void togglePlay() {
        final ItemPlayer player = getPlayer();
        // Preparing counts as playing, so a second tap pauses instead of starting another play.
        if (player.getStatus() == ItemPlayer.STATUS_PLAYING || player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            player.pause();
            attach();
            return;
        }
        // Play runs on its own thread and attach refreshes the icon once play returns, on that
        // thread.
        new Thread() {
            public void run() {
                player.play(screen);
                attach();
            }
        }.start();
    }

    private String getLocalizationText(String key) {
        return Controller.getInstance().getLocalization().getLanguage(key);
    }

    public void receiveMessage(BusMessage message) {
        if (message instanceof ConnectivityChangeMessage) {
            attach();
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }
}
