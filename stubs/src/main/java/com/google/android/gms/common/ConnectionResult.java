// Stand-in for Google Play services' ConnectionResult (play-services is not served by any registry).
package com.google.android.gms.common;

/** Why a GoogleApiClient connection failed; the stand-in client never fails. */
public class ConnectionResult {
}
