// Stand-in for Google Cast's Cast API entry point (play-services-cast is not served by any registry).
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * The Cast API. Its calls act on the CastDevice of the client's CastOptions and need a connected
 * client (IllegalStateException otherwise).
 */
public final class Cast {

    public static final Api<CastOptions> API = new Api<CastOptions>();

    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    public static final CastApi CastApi = new CastApiImpl();

    private Cast() {
    }

    /** Told when the receiver app stops; the stand-in device never stops it on its own. */
    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface ApplicationConnectionResult extends Result {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning);

        /**
         * This stub returns nothing, unlike Google Cast, where this call returns a PendingResult
         * of Status.
         */
        void leaveApplication(GoogleApiClient client);

        double getVolume(GoogleApiClient client);

        void setVolume(GoogleApiClient client, double volume) throws IOException;

        boolean isMute(GoogleApiClient client);

        void setMute(GoogleApiClient client, boolean mute) throws IOException;

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;
    }

    public static final class CastOptions {
        final CastDevice castDevice;
        final Listener castListener;

        private CastOptions(CastDevice castDevice, Listener castListener) {
            this.castDevice = castDevice;
            this.castListener = castListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(new CastOptions(castDevice, castListener));
        }

        public static final class Builder {
            private final CastOptions options;

            private Builder(CastOptions options) {
                this.options = options;
            }

            /** The stand-in logs nothing, so the flag changes nothing. */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return options;
            }
        }
    }

    static CastDevice device(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client.getOptions(API).castDevice;
    }

    private static final class CastApiImpl implements CastApi {

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
            CastDevice device = device(client);
            synchronized (device) {
                device.runningApplicationId = applicationId;
            }
            final Status status = new Status(Status.SUCCESS);
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public void leaveApplication(GoogleApiClient client) {
            CastDevice device = device(client);
            synchronized (device) {
                device.runningApplicationId = null;
            }
        }

        @Override
        public double getVolume(GoogleApiClient client) {
            return device(client).getVolume();
        }

        @Override
        public void setVolume(GoogleApiClient client, double volume) {
            CastDevice device = device(client);
            synchronized (device) {
                device.volume = Math.max(0.0, Math.min(volume, 1.0));
            }
        }

        @Override
        public boolean isMute(GoogleApiClient client) {
            return device(client).isMuted();
        }

        @Override
        public void setMute(GoogleApiClient client, boolean mute) {
            CastDevice device = device(client);
            synchronized (device) {
                device.muted = mute;
            }
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) {
            CastDevice device = device(client);
            synchronized (device) {
                device.channels.put(namespace, callbacks);
            }
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) {
            CastDevice device = device(client);
            synchronized (device) {
                device.channels.remove(namespace);
            }
        }
    }
}
