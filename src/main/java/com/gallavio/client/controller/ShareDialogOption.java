/*
 * A dialog entry labelled with a service's display name. Clicking it hands the items, the service
 * and the source to the send item screen controller, then shows screen 8.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * Shares items through one service: picking it opens the send item screen for the items.
 */
public class ShareDialogOption extends DialogOption {

    private final Service service;
    private final Vector<Long> itemIds;
    private final SourcePlugin sourcePlugin;
    private final Controller controller;

    public ShareDialogOption(Controller controller, Screen screen, Service service, Vector<Long> itemIds,
                             SourcePlugin sourcePlugin, int value) {
        super(controller.getDisplayManager(), screen, service.getDisplayName(), value);
        this.controller = controller;
        this.service = service;
        this.itemIds = itemIds;
        this.sourcePlugin = sourcePlugin;
    }

    public Service getService() {
        return service;
    }

    @Override
    public void onClick() {
        // The ids are copied into a new Vector, so later changes to this option's vector do not
        // reach the send screen's list.
        controller.getSendItemScreenController().prepare(new Vector<Long>(itemIds), service, sourcePlugin);
        displayManager.showScreen(8);
    }
}
