/*
 * Marker for the welcome screen; it adds nothing to Screen's members.
 */
package com.gallavio.client.ui;

public interface WelcomeScreen extends Screen {
}
