// Stand-in for Google Play services' Api (play-services is not served by any registry).
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with; O is the type of its options. */
public final class Api<O> {
}
