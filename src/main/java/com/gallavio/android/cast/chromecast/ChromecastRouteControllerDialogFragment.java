package com.gallavio.android.cast.chromecast;

import android.support.v7.app.MediaRouteControllerDialogFragment;

/**
 * The dialog that controls the route the app casts to.
 */
public class ChromecastRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {
}
