// Stand-in for Google Play services' Result (play-services is not served by any registry).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
