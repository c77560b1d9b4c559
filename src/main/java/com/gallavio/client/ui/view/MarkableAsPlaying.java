/*
 * The three playback states a view can show: playing, preparing and not playing.
 */
package com.gallavio.client.ui.view;

public interface MarkableAsPlaying {

    void markAsPlaying();

    void markAsPreparing();

    void markAsNonPlaying();
}
