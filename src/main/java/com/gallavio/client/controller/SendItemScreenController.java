/*
 * Holds the state of one share, set by prepare, and fills a SendItemScreen for it. Share-via
 * services (mms, mail) get a recipient field with chips, plus a subject for mail; any other
 * service gets account info, an album selector, a privacy selector when the service lists privacy
 * values, and terms. Both kinds show up to four item thumbnails and a description. Albums are read
 * on a background thread, and a counter plus the service identity drop results that a later
 * refresh or prepare has overtaken. sendItems turns the screen's fields into a JSON share and
 * posts it to the server's media/share save call on another thread. prepare and setScreen must
 * both run before initScreen or sendItems, which read service, source and screen without null
 * checks.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Album;
import com.gallavio.client.services.ContactShareViaService;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SendItemScreen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * Drives the send item screen: shares some items of a source through a service, either to an
 * album of an external service or, for the share-via services, to mail/MMS recipients. The server
 * delivers the share.
 */
public class SendItemScreenController {

    private static final String TAG_LOG = SendItemScreenController.class.getSimpleName();

    /** The services that send items to recipients instead of an external account. */
    public static final String[] SHARE_VIA_SERVICES = {"mms", "mail"};

    /** Items shown as thumbnails on the screen. */
    static final int MAX_THUMBNAILS = 4;

    /** Called when an album refresh ends. */
    public interface RefreshCompletedCallback {
        /** @param deprecated a newer refresh was started meanwhile, so this result was dropped */
        void refreshCompleted(boolean deprecated);
    }

    /**
     * Supplies localization, display manager, configuration and customization to every step below.
     */
    private final Controller controller;
    private SendItemScreen screen;
    /**
     * Holds the caller's vector itself, as handed to prepare.
     */
    private Vector<Long> itemIds = new Vector<Long>();
    private Service service;
    private SourcePlugin source;
    /**
     * Passed to the album selector as its preselected entry; prepare resets it to null.
     */
    private Album defaultAlbum;
    /**
     * Starts as the first value of the service's privacy list, or null when that list is empty.
     */
    private String defaultPrivacy;
    /**
     * The last album list accepted from a refresh; it is empty until the first refresh succeeds,
     * so initScreen may first show an empty selector.
     */
    private Vector<Album> albums = new Vector<Album>();
    /**
     * Raw Vector of ContactShareViaService, handed out as a live list by both getters; it is final
     * and cleared in place so those handed-out references stay valid.
     */
    private final Vector recipients = new Vector();
    /**
     * Fallback recipient text for joinRecipients when the screen reports no typed text.
     */
    private String recipientText = "";
    /**
     * Incremented under this object's lock for each refresh; a finishing refresh compares its own
     * number with it to learn whether a newer one started.
     */
    private int albumRefreshCount;

    public SendItemScreenController(Controller controller) {
        this.controller = controller;
    }

    /**
     * The display name comes from the key "share_via_" plus the name, so "mail" reads
     * "share_via_mail"; the three lists are empty.
     */
    static Service createShareViaService(String name, Localization localization) {
        return new Service(name, localization.getLanguage("share_via_" + name), new Vector<String>(),
                new Vector<String>(), new Vector<String>());
    }

    /**
     * Compares the name with equals against each entry; the service must not be null.
     */
    static boolean isShareViaService(Service service) {
        for (String name : SHARE_VIA_SERVICES) {
            if (name.equals(service.getServiceName())) {
                return true;
            }
        }
        return false;
    }

    /** Starts a new share of the items through the service. */
    public synchronized void prepare(Vector<Long> itemIds, Service service, SourcePlugin source) {
        this.itemIds = itemIds;
        this.service = service;
        this.source = source;
        this.defaultAlbum = null;
        // For a privacy list such as ["public", "private"] the default becomes "public"; an empty
        // list gives null.
        this.defaultPrivacy = service.getAlbumPrivacy().isEmpty() ? null : (String) service.getAlbumPrivacy().get(0);
        // A fresh list rather than a cleared one; a refresh still running for the previous service
        // is dropped later because its service no longer matches.
        this.albums = new Vector<Album>();
        this.recipientText = "";
        recipients.clear();
    }

    public void setScreen(SendItemScreen screen) {
        this.screen = screen;
    }

    public void initScreen(boolean firstLaunch) {
        Localization localization = controller.getLocalization();
        // Puts the service's display name in place of ${SERVICE} in the localized title.
        screen.setTitle(StringUtil.replaceAll(localization.getLanguage("send_item_title"), "${SERVICE}",
                service.getDisplayName()));
        if (isShareViaService(service)) {
            screen.addToRecipient(service.getServiceName());
            screen.addChips();
            if ("mail".equals(service.getServiceName())) {
                // Mail alone gets a subject, built from the source and the number of items.
                screen.addSubject(source, itemIds.size());
            }
        } else {
            screen.setAccountInfo(StringUtil.replaceAll(localization.getLanguage("send_item_account_info"),
                    "${SERVICE}", service.getDisplayName()), service.getServiceName());
            screen.addAlbumSelector();
            // On a first launch this shows the possibly empty cached list; the refresh started at
            // the end fills it later.
            screen.updateAlbums(albums, defaultAlbum);
            if (!service.getAlbumPrivacy().isEmpty()) {
                screen.addPrivacySelector(service.getAlbumPrivacy(), defaultPrivacy);
            }
            screen.setTermsInfo(localization.getLanguage("send_item_terms_info"),
                    localization.getLanguage("send_item_terms_link_text"), controller.getCustomization().getTermsAndConditionsUrl());
        }
        screen.addDescription();
        Vector<Tuple> items = new Vector<Tuple>();
        // Stops after four thumbnails or at the end of the ids; ids without a metadata row are
        // skipped and not counted, so with six ids where the second has no row, items 1, 3, 4 and
        // 5 show.
        for (int i = 0; i < itemIds.size() && items.size() < MAX_THUMBNAILS; i++) {
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemIds.get(i), source.getMetadataTable());
            if (tuple != null) {
                items.add(tuple);
            }
        }
        // Passes the full item count, not only the number of thumbnails built.
        screen.addItemsThumbnails(items, itemIds.size());
        // Only a first launch of an album service starts a refresh; later calls reuse the cached
        // albums.
        if (firstLaunch && !isShareViaService(service)) {
            refreshAlbumsInformation(null, false);
        }
    }

    public Vector<Long> getItemsIds() {
        return itemIds;
    }

    public Service getService() {
        return service;
    }

    public SourcePlugin getSource() {
        return source;
    }

    public void updateDefaultAlbum(Album album) {
        defaultAlbum = album;
    }

    public void updateDefaultPrivacy(String privacy) {
        defaultPrivacy = privacy;
    }

    /** The recipients picked as contacts (a live list). */
    public Vector getRecipients() {
        return recipients;
    }

    /** The recipients picked by phone number: the same live list, so they show as chips too. */
    public Vector getServiceRecipients() {
        return recipients;
    }

    public void setRecipient(ContactShareViaService contact) {
        // Duplicates are found with contains, so a contact equal to one already picked is ignored.
        if (!recipients.contains(contact)) {
            recipients.add(contact);
        }
    }

    public void setRecipient(Vector<ContactShareViaService> contacts) {
        for (ContactShareViaService contact : contacts) {
            setRecipient(contact);
        }
    }

    /** The contact has several addresses: the user picks one. */
    public void setRecipientFromEmailsOfSelectedContact(Vector<ContactShareViaService> contacts) {
        DisplayManager displayManager = controller.getDisplayManager();
        // One option per address, each carrying its index in the list.
        DialogOption[] options = new DialogOption[contacts.size()];
        for (int i = 0; i < options.length; i++) {
            final ContactShareViaService contact = contacts.get(i);
            options[i] = new DialogOption(displayManager, screen, contact.getAddress(), i) {
                public void onClick() {
                    setRecipient(contact);
                    // Reads the screen field at click time, since it may have been replaced or
                    // cleared after the dialog opened.
                    SendItemScreen current = SendItemScreenController.this.screen;
                    if (current != null) {
                        current.addChips();
                    }
                }
            };
        }
        // The first address is preselected.
        displayManager.promptSelection(screen, controller.getLocalization().getLanguage("send_item_choose_address"),
                options, 0);
    }

    public void showNoMailForSelectedContact() {
        controller.getDisplayManager().showMessage(screen,
                controller.getLocalization().getLanguage("send_item_contact_without_mail"));
    }

    public void updateRecipientText(String text) {
        recipientText = text;
    }

    /**
     * Reads the service's albums in the background and shows them.
     *
     * @param callback told when done (may be null)
     * @param showErrors tell the user when the albums cannot be read
     */
    public void refreshAlbumsInformation(final RefreshCompletedCallback callback, final boolean showErrors) {
        final int refresh;
        synchronized (this) {
            // Takes this refresh's number under the lock, so two refreshes never share one.
            refresh = ++albumRefreshCount;
        }
        // Captures the service now, so a prepare during the read changes neither which albums are
        // read nor the staleness check below.
        final Service albumService = service;
        new Thread() {
            public void run() {
                Vector<Album> result = null;
                try {
                    // Any exception leaves result null, so no albums are stored or shown.
                    result = new ExternalServiceHandler(controller.getConfiguration()).getAlbums(albumService);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot read albums of " + albumService, e);
                    if (showErrors && screen != null) {
                        controller.getDisplayManager().showMessage(screen,
                                controller.getLocalization().getLanguage("send_item_albums_error"));
                    }
                }
                boolean deprecated;
                synchronized (SendItemScreenController.this) {
                    // Stale when a newer refresh has started or prepare switched services; the
                    // service is compared by identity.
                    deprecated = refresh != albumRefreshCount || albumService != service;
                    if (!deprecated && result != null) {
                        // Only a current, successful read replaces the cached albums.
                        albums = result;
                    }
                }
                final SendItemScreen shownOn = screen;
                if (!deprecated && result != null && shownOn != null) {
                    // The screen's views belong to the UI thread.
                    final Vector<Album> shown = result;
                    ((Activity) shownOn.getUiScreen()).runOnUiThread(new Runnable() {
                        public void run() {
                            shownOn.updateAlbums(shown, defaultAlbum);
                        }
                    });
                }
                // The callback runs in every case; a failed read that is still current reports
                // deprecated as false, with no albums stored.
                if (callback != null) {
                    callback.refreshCompleted(deprecated);
                }
            }
        }.start();
    }

    public boolean isAlbumCreationPossible() {
        // True only for a non-null service that is not share-via and has album attributes.
        return service != null && !isShareViaService(service) && !service.getAlbumAttributes().isEmpty();
    }

    public ThumbnailView createThumbnailView(Tuple item) {
        ThumbnailView view = source.getThumbnailViewFactory().createThumbnailView();
        view.setItemMetadata(item);
        view.showRealImage(null);
        return view;
    }

    /** Sends the share to the server in the background and closes the screen. */
    public void sendItems() {
        // Captures the screen once, so the thread below and hideScreen work on the same screen.
        final SendItemScreen sendScreen = screen;
        final JSONObject share = new JSONObject();
        try {
            share.put("service", service.getServiceName());
            share.put("mediatype", source.getSapiDataType());
            // Remote ids joined by commas, for example "r5,r7".
            share.put("ids", joinRemoteIds());
            share.put("description", nullToEmpty(sendScreen.getDescription()));
            if (isShareViaService(service)) {
                share.put("recipients", joinRecipients(sendScreen.getToRecipients()));
                share.put("subject", nullToEmpty(sendScreen.getSubject()));
            } else {
                Album album = sendScreen.getSelectedAlbum();
                if (album != null) {
                    // An album id is added only when one is selected; otherwise the key is absent.
                    share.put("album", album.getId());
                }
                if (sendScreen.getSelectedPrivacy() != null) {
                    share.put("privacy", sendScreen.getSelectedPrivacy());
                }
            }
        } catch (Exception e) {
            // Any failure while building the share is logged and nothing is sent; the screen stays
            // open.
            Log.error(TAG_LOG, "Cannot build the share", e);
            return;
        }
        final DisplayManager displayManager = controller.getDisplayManager();
        final Localization localization = controller.getLocalization();
        displayManager.showMessage(sendScreen, localization.getLanguage("send_item_sending"));
        new Thread() {
            public void run() {
                String message;
                try {
                    JSONObject body = new JSONObject();
                    // The server expects the share wrapped as {"data": share} in a POST body.
                    body.put("data", share);
                    PropertiesHandler.query(controller.getConfiguration(), "media/share", "save", null, body, "POST");
                    message = localization.getLanguage("send_item_sent");
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot send the items", e);
                    message = localization.getLanguage("send_item_failed");
                }
                displayManager.showMessage(sendScreen, message);
            }
        }.start();
        // Hides the screen right away on the calling thread, without waiting for the send result.
        displayManager.hideScreen(sendScreen);
    }

    /**
     * Reads each item's metadata row for its remote id column; items without a row or a remote id
     * are skipped, so ids 5, 6 and 7 where 6 has none give "r5,r7".
     */
    private String joinRemoteIds() {
        StringBuffer ids = new StringBuffer();
        for (Long id : itemIds) {
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(id, source.getMetadataTable());
            String remoteId = tuple == null ? null : tuple.getStringFieldOrNullIfUndefined(
                    tuple.getColIndexOrThrow(FamilyHubActionHandler.REMOTE_ID_COLUMN));
            if (remoteId != null) {
                ids.append(ids.length() > 0 ? "," : "").append(remoteId);
            }
        }
        return ids.toString();
    }

    /** The addresses of the picked recipients plus any typed in the recipient field. */
    private String joinRecipients(String typed) {
        // Addresses keep their first-seen order and each appears once.
        Vector<String> addresses = new Vector<String>();
        StringBuffer names = new StringBuffer();
        for (Object o : recipients) {
            ContactShareViaService contact = (ContactShareViaService) o;
            if (!addresses.contains(contact.getAddress())) {
                addresses.add(contact.getAddress());
            }
            // Every name is followed by a comma so a typed part can be checked against the names
            // below.
            names.append(contact.getName()).append(',');
        }
        // Text from the screen wins; null falls back to the last text stored by
        // updateRecipientText.
        String text = typed != null ? typed : recipientText;
        // Example: picked Ann <ann@x> and typed "Ann, bob@y, ann@x": "Ann" matches the name list
        // "Ann," and is dropped, "bob@y" is added, and "ann@x" is a duplicate, giving ann@x and
        // bob@y.
        for (String part : text.split(",")) {
            String address = part.trim();
            if (address.length() > 0 && !addresses.contains(address) && names.indexOf(address + ",") < 0) {
                addresses.add(address);
            }
        }
        return StringUtil.toCommaSeparatedList(addresses);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
