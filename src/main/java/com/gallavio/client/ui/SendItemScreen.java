/*
 * Declares a send screen that callers assemble piece by piece: title, account and terms text,
 * album and privacy selectors, description, chips, recipient, subject and item thumbnails. The
 * getters then return the chosen album, description, recipients, subject and privacy.
 */
package com.gallavio.client.ui;

import com.gallavio.client.services.Album;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Tuple;

import java.util.Vector;

public interface SendItemScreen extends Screen {

    void setTitle(String title);

    void setAccountInfo(String message, String serviceName);

    void startPickContactsOrMailPhoneActivity(String service);

    void setTermsInfo(String message, String linkedRegex, String link);

    void addAlbumSelector();

    void updateAlbums(Vector albums, Album defaultAlbum);

    void addAlbumAndMarkAsDefault(Album album);

    void addDescription();

    void addChips();

    void addSubject(SourcePlugin plugin, int nItems);

    void addToRecipient(String service);

    void addPrivacySelector(Vector privacyTypes, String defaultPrivacy);

    void addItemsThumbnails(Vector<Tuple> items, int nItems);

    Album getSelectedAlbum();

    String getDescription();

    String getToRecipients();

    String getSubject();

    String getSelectedPrivacy();
}
