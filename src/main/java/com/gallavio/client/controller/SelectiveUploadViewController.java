package com.gallavio.client.controller;

import java.util.Collection;
import java.util.Vector;

/**
 * The page of the selective upload screen where the user picks the items of the device to
 * upload. "Illicit" items are selected items the source cannot upload (for example too big).
 */
public interface SelectiveUploadViewController {
    void selectAllItems();

    void unselectAllItems();

    boolean supportsSearchFilter();

    boolean onSearchPressed();

    void cancelFilter();

    int getSelectedIllicitItemsCount();

    boolean isFilteredBySearch();

    int getSelectedItemsCount();

    boolean areAllItemsSelected();

    /**
     * Ids of every selected item, refused ones included.
     */
    Collection<Long> getSelectedItemsIds();

    /**
     * uploadSelectedItems removes these ids from getSelectedItemsIds before importing.
     */
    Vector<Long> getSelectedIllicitItemsIds();

    void notifyScanCompleted();

    void setMultiSelectEnabled(boolean enabled);
}
