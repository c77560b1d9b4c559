/*
 * Marker type for the first-run intro screen; it adds no methods.
 */
package com.gallavio.client.ui;

public interface IntroScreen extends Screen {
}
