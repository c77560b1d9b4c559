package com.gallavio.client.controller;

import com.gallavio.client.ui.Screen;

/** Lifecycle of a controller bound to a screen. */
public interface ScreenController {
    /**
     * Lifecycle callbacks of the bound screen. Implementations may leave any of them empty.
     */
    void onPause();

    void onResume(Screen previousScreen);

    void onDestroy();
}
