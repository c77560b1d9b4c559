/*
 * Backs the labels list of one source. It sets the list's title and empty text, and offers
 * per-label menus that share a label to an external service or delete it on the server. Sharing
 * and deleting run on new threads; when either succeeds, labelsChanged reads the labels again and
 * refreshes the view. In picker mode the texts differ and sharing is not offered.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * The labels (albums, playlists, sets) of a source: listed, shared to an external service,
 * deleted; or picked, in the label picker.
 */
public class LabelsViewController {

    private static final String TAG_LOG = LabelsViewController.class.getSimpleName();

    private final LabelsView view;
    private final SourcePlugin sourcePlugin;
    private final Controller controller;
    private final Screen screen;
    private final Localization localization;
    private final DisplayManager displayManager;

    public LabelsViewController(LabelsView view, SourcePlugin sourcePlugin, Controller controller, Object containerUiScreen) {
        this.view = view;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        // Stays null when the container is not a Screen, and dialogs and messages are then given a
        // null screen.
        this.screen = containerUiScreen instanceof Screen ? (Screen) containerUiScreen : null;
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }

    public void initScreen(CursorQueryResult labels) {
        view.setEmptyText(localization.getLanguageWithSource(view.isLabelPicker() ? "labelpicker_empty" : "labels_empty",
                sourcePlugin.getTag()));
        updateTitle();
    }

    /** Labels can be shared (as albums) to the user's external services, but not when picking. */
    public boolean isShareAvailable(SourcePlugin plugin, ExternalServices externalServices, boolean isLabelPicker) {
        // Sharing needs four things: the list is not a picker, the plugin supports sharing, the
        // external services are known, and at least one of them accepts albums.
        return !isLabelPicker && plugin.supportsShareOfItems() && externalServices != null
                && !getShareServices(externalServices).isEmpty();
    }

    private Vector<Service> getShareServices(ExternalServices externalServices) {
        Vector<Service> result = new Vector<Service>();
        for (Service service : externalServices.getServices()) {
            // A service with no album privacy options cannot receive albums, so it is left out.
            if (!service.getAlbumPrivacy().isEmpty()) {
                result.add(service);
            }
        }
        return result;
    }

    public void updateTitle() {
        view.setTitle(localization.getLanguageWithSource(view.isLabelPicker() ? "labelpicker_title" : "labels_title",
                sourcePlugin.getTag()));
    }

    /** The user picks a service; the label is shared there as an album. */
    public void shareLabel(final Label label) {
        ExternalServices externalServices = controller.getExternalServices();
        final Vector<Service> services = externalServices != null ? getShareServices(externalServices) : new Vector<Service>();
        // Returns silently when no service accepts albums. When offline, the display manager shows
        // the no-connection message and nothing is prompted.
        if (services.isEmpty() || !displayManager.isConnectionAvailableOrDisplayMessage(screen,
                localization.getLanguage("no_connection_toast"))) {
            return;
        }
        DialogOption[] options = new DialogOption[services.size()];
        // Option i stands for services.get(i). The prompt starts with the first service
        // highlighted.
        for (int i = 0; i < options.length; i++) {
            final Service service = services.get(i);
            options[i] = new DialogController.RunnableDialogOption(displayManager, screen, service.getDisplayName(), i,
                    new Runnable() {
                        public void run() {
                            share(label, service);
                        }
                    });
        }
        displayManager.promptSelection(screen, localization.getLanguage("labels_share_question"), options, 0);
    }

    private void share(final Label label, final Service service) {
        new Thread() {
            public void run() {
                // The service's first album privacy option is always used; getShareServices
                // guarantees there is at least one.
                String privacy = (String) service.getAlbumPrivacy().get(0);
                boolean shared = new ExternalServiceHandler(controller.getConfiguration())
                        .shareLabel(service, label.getId(), privacy);
                // The labels are read again only after a successful share, but a success or
                // failure message is shown either way.
                if (shared) {
                    labelsChanged();
                }
                displayManager.showMessage(screen, localization.getLanguage(shared ? "labels_shared" : "labels_share_failed"));
            }
        }.start();
    }

    /** The actions on one label: share, delete. */
    public void displayMoreoverMenu(final Label label) {
        Vector<DialogOption> options = new Vector<DialogOption>();
        if (isShareAvailable(sourcePlugin, controller.getExternalServices(), view.isLabelPicker())) {
            // Share, when available, is option 0, and delete takes the next index, 0 or 1. The -1
            // passed below starts the prompt with nothing selected.
            options.add(new DialogController.RunnableDialogOption(displayManager, screen,
                    localization.getLanguage("labels_menu_share"), options.size(), new Runnable() {
                        public void run() {
                            shareLabel(label);
                        }
                    }));
        }
        options.add(new DialogController.RunnableDialogOption(displayManager, screen,
                localization.getLanguage("labels_menu_delete"), options.size(), new Runnable() {
                    public void run() {
                        deleteLabel(label);
                    }
                }));
        displayManager.promptSelection(screen, label.getDisplayName(), options.toArray(new DialogOption[options.size()]), -1);
    }

    private void deleteLabel(final Label label) {
        new Thread() {
            public void run() {
                try {
                    Vector<String> params = new Vector<String>();
                    params.add("id=" + label.getId());
                    // Any exception from the request counts as failure. A delete that succeeds
                    // shows no message; it only refreshes the list.
                    PropertiesHandler.query(controller.getConfiguration(), "label", "delete", params, null, "POST");
                    labelsChanged();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot delete label " + label.getName(), e);
                    displayManager.showMessage(screen, localization.getLanguage("labels_delete_failed"));
                }
            }
        }.start();
    }

    /** Reads the source's labels from the server again and shows them. */
    private void labelsChanged() {
        // Only a GallavioMediaSyncSource can read labels again. The list is refreshed even when
        // that read fails or is skipped.
        if (sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) {
            try {
                ((GallavioMediaSyncSource) sourcePlugin.getSyncSource()).receiveLabels();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot read the labels of " + sourcePlugin.getTag(), e);
            }
        }
        view.refreshLabelList();
    }
}
