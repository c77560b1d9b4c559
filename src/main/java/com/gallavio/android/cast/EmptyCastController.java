/*
 * A Cast implementation with no device behind it. Every query reports that nothing is being cast,
 * giving false, -1 for the states and null for the name, and every control call does nothing. The
 * only state is the listener list: castItem reports a failed result to each registered listener at
 * once, on the caller's thread.
 */
package com.gallavio.android.cast;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.storage.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * The cast controller when the app casts to no device: nothing is ever being cast, and a cast
 * request fails at once.
 */
public class EmptyCastController extends Cast {

    /**
     * Keeps listeners in the order they were registered; the same listener can be added twice, and
     * remove drops only its first entry.
     */
    private final List<CastListener> listeners = new ArrayList<CastListener>();

    @Override
    public void initMediaDiscovery() {
    }

    @Override
    public boolean isOperationAllowed() {
        return false;
    }

    @Override
    public void startMediaDiscovery() {
    }

    @Override
    public void setAutoCast(RefreshablePlugin refreshablePlugin, Tuple item) {
    }

    @Override
    public void stopMediaRouterDiscovery() {
    }

    @Override
    public void castItem(RefreshablePlugin refreshablePlugin, Tuple item) {
        // Iterating over a copy lets a listener add or remove listeners inside onCastResult
        // without a ConcurrentModificationException.
        for (CastListener listener : new ArrayList<CastListener>(listeners)) {
            listener.onCastResult(false);
        }
    }

    @Override
    public boolean isItemBeingCastedByUs() {
        return false;
    }

    @Override
    public boolean isItemBeingCastedByUs(Tuple item, RefreshablePlugin refreshablePlugin) {
        return false;
    }

    @Override
    public boolean isItemBeingCastedByUs(Long itemId, RefreshablePlugin refreshablePlugin) {
        return false;
    }

    @Override
    public void stopCast() {
    }

    @Override
    public int getPlayerState() {
        // Player state and idle status both return -1.
        return -1;
    }

    @Override
    public int getIdleStatus() {
        return -1;
    }

    @Override
    public void onCastVolumeUp() {
    }

    @Override
    public void onCastVolumeDown() {
    }

    @Override
    public void onMuteCast() {
    }

    @Override
    public void onPlayCast() {
    }

    @Override
    public void onPauseCast() {
    }

    @Override
    public void onStopCast() {
    }

    @Override
    public boolean isCasting() {
        return false;
    }

    @Override
    public void addCastListener(CastListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeAllCastListeners() {
        listeners.clear();
    }

    @Override
    public void removeCastListener(CastListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void disconnectCast() {
    }

    @Override
    public String getCastName() {
        return null;
    }

    @Override
    public void restartCroutonShown() {
    }
}
