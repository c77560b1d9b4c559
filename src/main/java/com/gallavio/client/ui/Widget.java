package com.gallavio.client.ui;

/**
 * A part of a screen; getContainerUiScreen() returns the platform screen hosting it.
 */
public interface Widget {

    /**
     * A widget has no Screen of its own, so platform calls use this hosting screen instead.
     */
    Object getContainerUiScreen();
}
