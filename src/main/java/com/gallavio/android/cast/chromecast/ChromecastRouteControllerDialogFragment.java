/*
 * Extends the media route controller dialog with a row of cast buttons. It takes the dialog the
 * parent builds and inflates the vwcastcontroller layout as its custom view. Every button click
 * goes through one listener, which calls the matching action on ChromecastController.
 */
package com.gallavio.android.cast.chromecast;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.telus.cloudapp.R;

/**
 * The dialog that controls the route the app casts to: under the route's own controls it shows
 * play/pause, stop, volume down/up and mute, each acting on the cast device through
 * ChromecastController.
 */
public class ChromecastRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast requires the parent to return an AlertDialog; any other dialog throws
        // ClassCastException here.
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        View controls = LayoutInflater.from(getContext()).inflate(R.layout.vwcastcontroller, null);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller is looked up on each click rather than kept by the dialog.
                ChromecastController cast = ChromecastController.getInstance();
                int id = v.getId();
                // Only the five buttons below get this listener; an id outside the chain does
                // nothing.
                if (id == R.id.castcontroller_btnplaypause) {
                    cast.togglePlayback();
                } else if (id == R.id.castcontroller_btnstop) {
                    cast.onStopCast();
                } else if (id == R.id.castcontroller_btnvolumedown) {
                    cast.onCastVolumeDown();
                } else if (id == R.id.castcontroller_btnvolumeup) {
                    cast.onCastVolumeUp();
                } else if (id == R.id.castcontroller_btnmute) {
                    cast.onMuteCast();
                }
            }
        };
        controls.findViewById(R.id.castcontroller_btnplaypause).setOnClickListener(listener);
        controls.findViewById(R.id.castcontroller_btnstop).setOnClickListener(listener);
        controls.findViewById(R.id.castcontroller_btnvolumedown).setOnClickListener(listener);
        controls.findViewById(R.id.castcontroller_btnvolumeup).setOnClickListener(listener);
        controls.findViewById(R.id.castcontroller_btnmute).setOnClickListener(listener);
        dialog.setView(controls);
        return dialog;
    }
}
