// Stand-in for Google Cast's RemoteMediaPlayer (play-services-cast is not served by any registry).
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * The media player of the connected cast device: it keeps the loaded media and its play, pause and
 * stop state, and tells its listeners of each change on the main thread. Every call needs a
 * connected client; play, pause and stop also need loaded media (IllegalStateException otherwise).
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;
    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public synchronized MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /**
     * Unlike the real player, which sends a load request to the receiver and reports the status it
     * sends back, this stub sets the new state locally at once, and its PendingResult always
     * succeeds.
     */
    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo info, boolean autoplay) {
        Cast.device(client);
        synchronized (this) {
            mediaInfo = info;
        }
        notifyMetadata();
        return setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        checkMedia(client);
        return setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        checkMedia(client);
        return setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        checkMedia(client);
        synchronized (this) {
            mediaInfo = null;
        }
        return setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        Cast.device(client);
        synchronized (this) {
            if (mediaStatus == null) {
                mediaStatus = new MediaStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE);
            }
        }
        notifyStatus();
        return success();
    }

    /** A message from the receiver on the media channel: the player asks for the status again. */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // The real player parses the receiver's message to update its status; this stub ignores
        // the message and only notifies the status listener again.
        notifyStatus();
    }

    private synchronized void checkMedia(GoogleApiClient client) {
        Cast.device(client);
        if (mediaInfo == null) {
            throw new IllegalStateException("No current media session");
        }
    }

    private PendingResult<MediaChannelResult> setState(int playerState, int idleReason) {
        synchronized (this) {
            mediaStatus = new MediaStatus(playerState, idleReason);
        }
        notifyStatus();
        return success();
    }

    private PendingResult<MediaChannelResult> success() {
        final Status status = new Status(Status.SUCCESS);
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    private void notifyStatus() {
        final OnStatusUpdatedListener listener = statusListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusUpdated();
                }
            });
        }
    }

    private void notifyMetadata() {
        final OnMetadataUpdatedListener listener = metadataListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onMetadataUpdated();
                }
            });
        }
    }
}
