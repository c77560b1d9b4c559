/*
 * Creates an album on an external service and makes it the album that items are sent to. The
 * screen asks isServiceAttribute which attributes to offer and isFieldRequired which ones must be
 * filled. startCreationAlbum then picks the album name from the typed attributes and calls
 * ExternalServiceHandler on a background thread. On success the send item controller's default is
 * updated before the screen adds the album. Failures are logged and shown as a localized message.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.Album;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.SendItemScreen;
import com.gallavio.util.Log;

import java.util.HashMap;

/**
 * Creates a new album on an external service from the attributes the user typed and makes it
 * the album the items are sent to.
 */
public class CreateExternalServiceAlbumController {

    private static final String TAG_LOG = CreateExternalServiceAlbumController.class.getSimpleName();

    /** The attributes that name an album: one of them must be given. */
    static final String[] NAME_ATTRIBUTES = {"name", "title"};

    private final Controller controller;
    private final Service service;
    private final SendItemScreen screen;

    public CreateExternalServiceAlbumController(Controller controller, Service service, SendItemScreen screen) {
        this.controller = controller;
        this.service = service;
        this.screen = screen;
    }

    public boolean isFieldRequired(String attribute) {
        for (String name : NAME_ATTRIBUTES) {
            if (name.equals(attribute)) {
                return true;
            }
        }
        return false;
    }

    /** @return whether the service takes this attribute, so the user is asked for it */
    public boolean isServiceAttribute(String attribute) {
        return service.getAlbumAttributes().contains(attribute);
    }

    public void startCreationAlbum(final String privacy, final HashMap<String, String> attributes) {
        new Thread() {
            public void run() {
                String name = null;
                // The first non-null value wins: {title: "Trip"} gives "Trip", {name: "A", title:
                // "B"} gives "A"; with neither, null is passed on.
                for (int i = 0; name == null && i < NAME_ATTRIBUTES.length; i++) {
                    name = attributes.get(NAME_ATTRIBUTES[i]);
                }
                try {
                    Album album = new ExternalServiceHandler(controller.getConfiguration())
                            .createAlbum(service, name, privacy, attributes);
                    // The controller's default album is set before the screen adds and marks the
                    // album.
                    controller.getSendItemScreenController().updateDefaultAlbum(album);
                    screen.addAlbumAndMarkAsDefault(album);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot create album on " + service, e);
                    controller.getDisplayManager().showMessage(screen,
                            controller.getLocalization().getLanguage("create_album_failed"));
                }
            }
        }.start();
    }
}
