package com.gallavio.android.services;

import com.telus.cloudapp.R;

/**
 * Icons of the external services items can be shared to or published on.
 */
public class ExternalServiceUtils {

    /** The small icon of the named service (case ignored), or 0 (no icon) for an unknown one. */
    public static int getServiceIconId(String serviceName) {
        // A null name matches none of these and gives 0, because equalsIgnoreCase(null) is false.
        if ("facebook".equalsIgnoreCase(serviceName)) {
            return R.drawable.ic_visual_indicator_facebook;
        } else if ("dropbox".equalsIgnoreCase(serviceName)) {
            return R.drawable.ic_visual_indicator_dropbox;
        } else if ("instagram".equalsIgnoreCase(serviceName)) {
            // Instagram uses the source-selection icon rather than a visual-indicator one.
            return R.drawable.sourceselection_service_instagram;
        }
        return 0;
    }
}
