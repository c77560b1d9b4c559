/*
 * Android controller for the open-track screen: it names AndroidOpenTrackScreen as the screen
 * class to open. Its constructor also removes it from the bus handlers for connectivity change
 * messages.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessageHandler;
import com.telus.cloudapp.R;

public class AndroidOpenTrackScreenController extends OpenTrackScreenController implements BusMessageHandler {

    /**
     * A single Box wrapping the generic music drawable id, shared by all instances.
     */
    private static final Box GENERIC_TRACK_ICON = new Box(R.drawable.common_imgmusic_thumb_notext);

    public AndroidOpenTrackScreenController() {
        // This controller does not receive messages related to
        // the availability of the connection
        Bus.getInstance().unregisterMessageHandler(
                ConnectivityChangeMessage.class,
                this);
    }

    @Override
    public Class<? extends OpenItemScreen> getOpenItemScreenClass() {
        return AndroidOpenTrackScreen.class;
    }
}
