/*
 * Marker for the splash screen; it adds nothing to Screen's members.
 */
package com.gallavio.client.ui;

public interface SplashScreen extends Screen {
}
