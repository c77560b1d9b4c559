/*
 * An abstract base for one cast implementation. Each constructor call adds the instance to a
 * static weak set and registers the shared DisconnectCastMessage handler on the bus. When that
 * message arrives, the handler copies the set under its lock and calls disconnectCast on each cast
 * still present. Subclasses store the framework's player state codes through the setters. They use
 * showCastCrouton and hideCastCrouton to post ToggleCroutonBarMessage.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Casting items to a remote player. Implementations hold one cast framework; the player state
 * codes are the framework's own, set by the implementation. A DisconnectCastMessage on the bus
 * ends the cast.
 */
public abstract class Cast {

    /** Told about cast results and remote player changes. */
    public interface CastListener {
        void onCastResult(boolean success);

        void onDisconnect();

        void onRemoteMediaPlayerMetadataUpdated();

        void onRemoteMediaPlayerStatusUpdated();
    }

    /** Asks the cast to disconnect (for example when the account changes). */
    public static class DisconnectCastMessage extends BusMessage {
    }

    /** Shows or hides the bar telling that an item is being cast. */
    public static class ToggleCroutonBarMessage extends BusMessage {
        private final boolean show;

        public ToggleCroutonBarMessage(boolean show) {
            this.show = show;
        }

        public boolean isShow() {
            return show;
        }
    }

    /**
     * Each code is 0 until the subclass calls its setter.
     */
    private int idleReasonFinished;
    private int playerStateBuffering;
    private int playerStateIdle;
    private int playerStatePaused;
    private int playerStatePlaying;

    /** The live casts, told to disconnect on a DisconnectCastMessage. */
    private static final Set<Cast> CASTS = Collections.newSetFromMap(new WeakHashMap<Cast, Boolean>());

    /**
     * One object shared by every Cast, so each constructor registers this same handler with the
     * bus.
     */
    private static final BusMessageHandler DISCONNECT_HANDLER = new BusMessageHandler() {
        public void receiveMessage(BusMessage message) {
            List<Cast> casts;
            // Copying under the lock lets disconnectCast run without holding it. The copy also
            // keeps the casts strongly reachable during the loop, since the weak map can drop an
            // entry once its cast is no longer referenced.
            synchronized (CASTS) {
                casts = new ArrayList<Cast>(CASTS);
            }
            for (Cast cast : casts) {
                cast.disconnectCast();
            }
        }

        // Tells the bus this handler is run on a separate thread rather than on the sender's.
        public boolean runOnSeparateThread() {
            return true;
        }
    };

    /**
     * Every subclass instance joins CASTS here; the weak map lets it drop out once it is no longer
     * referenced, with no explicit removal.
     */
    protected Cast() {
        synchronized (CASTS) {
            CASTS.add(this);
        }
        Bus.getInstance().registerMessageHandler(DisconnectCastMessage.class, DISCONNECT_HANDLER);
    }

    protected void showCastCrouton() {
        // Posts to the bus rather than touching a view, so whichever handler receives
        // ToggleCroutonBarMessage shows or hides the bar.
        Bus.getInstance().sendMessage(new ToggleCroutonBarMessage(true));
    }

    protected void hideCastCrouton() {
        Bus.getInstance().sendMessage(new ToggleCroutonBarMessage(false));
    }

    public int getIdleReasonFinished() {
        return idleReasonFinished;
    }

    public void setIdleReasonFinished(int idleReasonFinished) {
        this.idleReasonFinished = idleReasonFinished;
    }

    public int getPlayerStateBuffering() {
        return playerStateBuffering;
    }

    /**
     * The setters take whatever codes the framework defines; this class only stores and returns
     * them and never reads their values.
     */
    public void setPlayerStateBuffering(int playerStateBuffering) {
        this.playerStateBuffering = playerStateBuffering;
    }

    public int getPlayerStateIdle() {
        return playerStateIdle;
    }

    public void setPlayerStateIdle(int playerStateIdle) {
        this.playerStateIdle = playerStateIdle;
    }

    public int getPlayerStatePaused() {
        return playerStatePaused;
    }

    public void setPlayerStatePaused(int playerStatePaused) {
        this.playerStatePaused = playerStatePaused;
    }

    public int getPlayerStatePlaying() {
        return playerStatePlaying;
    }

    public void setPlayerStatePlaying(int playerStatePlaying) {
        this.playerStatePlaying = playerStatePlaying;
    }

    public abstract void initMediaDiscovery();

    public abstract boolean isOperationAllowed();

    public abstract void startMediaDiscovery();

    public abstract void setAutoCast(RefreshablePlugin refreshablePlugin, Tuple item);

    public abstract void stopMediaRouterDiscovery();

    public abstract void castItem(RefreshablePlugin refreshablePlugin, Tuple item);

    public abstract boolean isItemBeingCastedByUs();

    public abstract boolean isItemBeingCastedByUs(Tuple tuple, RefreshablePlugin refreshablePlugin);

    public abstract boolean isItemBeingCastedByUs(Long tupleId, RefreshablePlugin refreshablePlugin);

    public abstract void stopCast();

    /** @return the remote player state, -1 when unknown */
    public abstract int getPlayerState();

    public abstract int getIdleStatus();

    public abstract void onCastVolumeUp();

    public abstract void onCastVolumeDown();

    public abstract void onMuteCast();

    public abstract void onPlayCast();

    public abstract void onPauseCast();

    public abstract void onStopCast();

    public abstract boolean isCasting();

    public abstract void addCastListener(CastListener listener);

    public abstract void removeAllCastListeners();

    public abstract void removeCastListener(CastListener listener);

    public abstract void disconnectCast();

    public abstract String getCastName();

    public abstract void restartCroutonShown();
}
