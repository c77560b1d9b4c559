package com.gallavio.client.controller;

/**
 * An ordered list of items to play and the position reached in it.
 */
public abstract class Playback {

    /** Which items the user chose to play. PENDING: the user has not chosen yet. */
    public enum PlaybackMode {
        UNDEFINED, PENDING, LOCAL_ONLY, LOCAL_AND_REMOTE
    }

    /** A position in this playback; negative means not started. */
    public class Position {
        private final int track;

        public Position(int track) {
            this.track = track;
        }

        public boolean isUnknown() {
            // Unknown both before the start and past the end, and judged against the size at the
            // time of the call: track 5 of a five-item playback is unknown.
            return track < 0 || track >= size();
        }

        public int getTrack() {
            return track;
        }
    }

    /**
     * A new playback is not started and has no mode until they are set.
     */
    private Position position = new Position(-1);
    private PlaybackMode playbackMode = PlaybackMode.UNDEFINED;

    public abstract int size();

    public abstract ItemLocation getItemLocation(int index);

    /**
     * Position and mode are guarded by this object's lock.
     */
    public synchronized Position getPosition() {
        return position;
    }

    public synchronized void moveTo(Position position) {
        this.position = position;
    }

    /** @return the item at the position, or null when not started */
    public ItemLocation getCurrentItemLocation() {
        // The position is read once, so the check and the index use the same value.
        Position p = getPosition();
        return p.isUnknown() ? null : getItemLocation(p.getTrack());
    }

    public int countLocalItems() {
        int count = 0;
        for (int i = 0; i < size(); i++) {
            if (getItemLocation(i).getFullItem().isLocal()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Stops at the first local item, unlike countLocalItems, which visits every item.
     */
    public boolean hasAtLeastOneLocalItem() {
        for (int i = 0; i < size(); i++) {
            if (getItemLocation(i).getFullItem().isLocal()) {
                return true;
            }
        }
        return false;
    }

    public synchronized PlaybackMode getPlaybackMode() {
        return playbackMode;
    }

    public synchronized void setPlaybackMode(PlaybackMode playbackMode) {
        this.playbackMode = playbackMode;
    }
}
