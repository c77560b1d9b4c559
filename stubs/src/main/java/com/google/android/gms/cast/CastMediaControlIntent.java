// Stand-in for Google Cast's CastMediaControlIntent (play-services-cast is not served by any registry).
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    private CastMediaControlIntent() {
    }

    /** The media route control category of cast devices that run the given receiver app. */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
