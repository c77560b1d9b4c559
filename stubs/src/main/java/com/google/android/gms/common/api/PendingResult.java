// Stand-in for Google Play services' PendingResult (play-services is not served by any registry).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A finished result, handed to its callback on the main thread. */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Repeat calls work; the library throws.
     */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
