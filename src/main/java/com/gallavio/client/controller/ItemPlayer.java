package com.gallavio.client.controller;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.Screen;

/**
 * Plays the items of a playback. Status: 0 stopped, 1 preparing, 2 playing, -2 paused
 * (handed to another player).
 */
public abstract class ItemPlayer {

    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_PREPARING = 1;
    public static final int STATUS_PLAYING = 2;
    /**
     * Negative and distinct from stopped: another player has taken over the playback.
     */
    public static final int STATUS_PAUSED_EXTERNALLY = -2;

    protected Playback playback;
    protected RefreshablePlugin refreshablePlugin;
    /**
     * Volatile, so a status set on one thread is seen by readers on others without locking.
     */
    private volatile int status = STATUS_STOPPED;

    protected ItemPlayer(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
    }

    public Playback getPlayback() {
        return playback;
    }

    public void setPlayback(Playback playback) {
        this.playback = playback;
    }

    public int getStatus() {
        return status;
    }

    protected void setStatus(int status) {
        this.status = status;
    }

    /** @return the item at the playback position; an item without id when nothing is playing */
    public ItemLocation getCurrentItem() {
        ItemLocation current = playback == null ? null : playback.getCurrentItemLocation();
        // Never null: the placeholder has a null id, so its getTuple() returns null.
        return current != null ? current : new ItemLocation(null, refreshablePlugin);
    }

    public abstract boolean play(Screen fromScreen);

    public abstract boolean pause();

    public abstract void replay();
}
