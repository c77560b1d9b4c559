package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;

import java.util.Vector;

/**
 * Opens the player of a source on some items (screen 7). When music tracks are partly on the
 * device and partly remote, the playback is left pending, so the player first asks which to play
 * (screen 24).
 */
public class Previewer {

    /**
     * Only this source leaves mixed playbacks pending.
     */
    private static final int MUSIC_SOURCE_ID = 512;

    private final SourcePlugin sourcePlugin;
    private final Controller controller;

    public Previewer(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
    }

    /** @param startIndex the item to start from, -1 for the first */
    public void open(QueryResultProvider provider, int startIndex) {
        open(provider, startIndex, null);
    }

    /** Opens the provided items at the given item (the first when it is not among them). */
    public void open(QueryResultProvider provider, Long startItemId) {
        open(provider, -1, startItemId);
    }

    private void open(QueryResultProvider provider, int startIndex, Long startItemId) {
        Vector<ItemLocation> items = new Vector<ItemLocation>();
        QueryResult result = provider.provideQueryResult(null);
        try {
            while (result != null && result.hasMoreElements()) {
                Tuple tuple = result.nextElement();
                // The matching item gets the index items.size() before it is added. If no item
                // matches, startIndex stays -1 and the first item plays.
                if (startItemId != null && startItemId.equals(tuple.getKey())) {
                    startIndex = items.size();
                }
                items.add(new ItemLocation((Long) tuple.getKey(), sourcePlugin));
            }
        } finally {
            // The result is closed even when reading it throws.
            if (result != null) {
                result.close();
            }
        }
        // With no items nothing opens and the player keeps its playback.
        if (items.isEmpty()) {
            return;
        }
        ItemLocationArrayPlayback playback = new ItemLocationArrayPlayback(items.toArray(new ItemLocation[items.size()]));
        playback.moveTo(playback.new Position(startIndex < 0 ? 0 : startIndex));
        int local = playback.countLocalItems();
        ItemPlayer player = sourcePlugin.getItemPlayer();
        player.setPlayback(playback);
        // Pending only for music that mixes local and remote items, e.g. 3 local of 10. Elsewhere,
        // all local gives LOCAL_ONLY and anything else LOCAL_AND_REMOTE.
        if (sourcePlugin.getId() == MUSIC_SOURCE_ID && local > 0 && local < playback.size()) {
            playback.setPlaybackMode(Playback.PlaybackMode.PENDING);
        } else {
            playback.setPlaybackMode(local == playback.size() ? Playback.PlaybackMode.LOCAL_ONLY : Playback.PlaybackMode.LOCAL_AND_REMOTE);
        }
        controller.getDisplayManager().showScreen(7, sourcePlugin);
    }
}
