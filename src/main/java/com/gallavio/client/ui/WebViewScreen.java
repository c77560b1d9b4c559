/*
 * Marker for a web view screen; it adds nothing to Screen's members.
 */
package com.gallavio.client.ui;

public interface WebViewScreen extends Screen {
}
