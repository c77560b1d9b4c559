package com.gallavio.client.controller;

import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * The ways some items can be shared: the user's external services (not for copyrighted items)
 * and, always, sending them by mail or MMS.
 */
public class ShareDialogController {

    private final Vector<Long> itemIds;
    private final SourcePlugin sourcePlugin;
    private final Screen screen;
    private final Controller controller;
    private final boolean hasCopyrightedItems;

    public ShareDialogController(Vector<Long> itemIds, SourcePlugin sourcePlugin, Screen screen,
                                 Controller controller, boolean hasCopyrightedItems) {
        this.itemIds = itemIds;
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
        this.controller = controller;
        this.hasCopyrightedItems = hasCopyrightedItems;
    }

    public ShareDialogOption[] getDropdownShareOptions() {
        Vector<Service> services = new Vector<Service>();
        ExternalServices externalServices = controller.getExternalServices();
        if (externalServices != null && !hasCopyrightedItems) {
            services.addAll(externalServices.getServices());
        }
        for (String name : SendItemScreenController.SHARE_VIA_SERVICES) {
            // Walking backwards keeps the indices still to be checked valid after a removal, and
            // drops every entry with that name, duplicates included.
            for (int i = services.size() - 1; i >= 0; i--) {
                if (name.equals(services.get(i).getServiceName())) {
                    services.remove(i);
                }
            }
            // For example, services A, X, B with share-via names X, Y become A, B, X, Y.
            services.add(SendItemScreenController.createShareViaService(name, controller.getLocalization()));
        }
        ShareDialogOption[] options = new ShareDialogOption[services.size()];
        for (int i = 0; i < options.length; i++) {
            // The value i is the option's index in the returned array.
            options[i] = new ShareDialogOption(controller, screen, services.get(i), itemIds, sourcePlugin, i);
        }
        return options;
    }
}
