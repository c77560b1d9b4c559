/*
 * Lets the user walk the device's shared storage one folder at a time and build a set of selected
 * files that outlives folder changes. init() must run first: it fixes the root and current folder,
 * and every later step (moveTo, onBackPressed, listing) works from those two fields. Subclasses
 * own the list widget: reloadListView and getCurrentParentFolderChildren supply the entries,
 * usually built with computeCurrentParentFolderChildren. Any selection change goes through
 * selectedItemsChanged, which redraws the list.
 */
package com.gallavio.client.controller;

import android.os.Environment;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FileBrowserView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Browses the device's storage folder by folder and keeps a selection of files. Subclasses own
 * the list widget.
 */
public abstract class FileBrowserViewController {

    protected final Controller controller;
    protected final Localization localization;
    protected final DisplayManager displayManager;
    protected final Customization customization;

    private final FileBrowserView view;
    /**
     * Insertion order is kept, so files come back in the order they were picked; a file added
     * twice is stored once.
     */
    private final Set<File> selectedFiles = new LinkedHashSet<File>();
    /**
     * When null, every visible file is listed.
     */
    private FileBrowserFilter filter;
    /**
     * Set once, by the first init(); onBackPressed never goes above it.
     */
    private File rootFolder;
    private File currentFolder;

    protected FileBrowserViewController(FileBrowserView view, Controller controller) {
        this.view = view;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.customization = controller.getCustomization();
        // This runs inside the base constructor, so the page registers itself before any subclass
        // constructor body has run.
        if (this instanceof SelectiveUploadViewController) {
            SelectiveUploadScreenController.pageCreated((SelectiveUploadViewController) this);
        }
    }

    /** Shows the root folder of the device's storage. */
    public void init() {
        // Only the first call picks the storage root; later calls keep the folder the user had
        // reached and just redraw it.
        if (rootFolder == null) {
            rootFolder = getDeviceStorageRoot();
            currentFolder = rootFolder;
        }
        view.setEmptyViewText(computeEmptyViewText());
        view.setPath(currentFolder.getAbsolutePath());
        reloadListView();
    }

    /** @return the root of the device's shared storage */
    static File getDeviceStorageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    /** A folder opens; a file is selected or unselected. */
    public void onFileSelected(File file) {
        // A folder opens even if the filter would drop files. A selected file is unselected
        // without checking whether it is still selectable, so a file that became unreadable can
        // still be removed.
        if (file.isDirectory()) {
            moveTo(file);
        } else if (isFileSelected(file)) {
            selectedFiles.remove(file);
            selectedItemsChanged();
        } else if (isFileSelectable(file)) {
            selectedFiles.add(file);
            selectedItemsChanged();
        } else {
            investigateFileNotSelectable(file);
        }
    }

    public File getCurrentFolder() {
        return currentFolder;
    }

    /** @return true when it went up one folder, false at the root */
    public boolean onBackPressed() {
        // Returns false in three cases: no folder has been set yet, the current folder is the
        // root, or the current folder is a file-system root with no parent.
        if (currentFolder == null || currentFolder.equals(rootFolder) || currentFolder.getParentFile() == null) {
            return false;
        }
        moveTo(currentFolder.getParentFile());
        return true;
    }

    /**
     * The path label and the list are updated together, so the view never shows one folder's path
     * over another folder's entries.
     */
    private void moveTo(File folder) {
        currentFolder = folder;
        view.setPath(folder.getAbsolutePath());
        reloadListView();
    }

    public void setFilter(FileBrowserFilter filter) {
        this.filter = filter;
    }

    /**
     * Only the entries the list currently shows are considered, so files in other folders keep
     * their state. Folders and unreadable files are skipped.
     */
    public void selectAllFiles() {
        for (File f : getCurrentParentFolderChildren()) {
            if (isFileSelectable(f)) {
                selectedFiles.add(f);
            }
        }
        selectedItemsChanged();
    }

    public void unselectAllFiles() {
        selectedFiles.clear();
        selectedItemsChanged();
    }

    /**
     * Returns the live set, not a copy, so changes made through it alter the selection without a
     * redraw.
     */
    public Collection<File> getSelectedFiles() {
        return selectedFiles;
    }

    /** @return the files of the current folder that can be selected */
    public int getSelectableFilesCount() {
        int count = 0;
        for (File f : getCurrentParentFolderChildren()) {
            if (isFileSelectable(f)) {
                count++;
            }
        }
        return count;
    }

    /** Redraws the list (for example the selection marks). */
    protected abstract void refreshListView();

    /** Lists the current folder again. */
    protected abstract void reloadListView();

    /** @return the files the list shows */
    protected abstract List<File> getCurrentParentFolderChildren();

    /** @return the visible folders and the files the filter keeps, folders first, by name */
    protected List<File> computeCurrentParentFolderChildren() {
        List<File> children = new ArrayList<File>();
        // listFiles() returns null when the path is not a readable folder, which gives an empty
        // list.
        File[] files = currentFolder != null ? currentFolder.listFiles() : null;
        if (files != null) {
            for (File f : files) {
                // Hidden entries are skipped whether they are folders or files.
                if (f.isHidden()) {
                    continue;
                }
                if (f.isDirectory()) {
                    children.add(f);
                } else {
                    // The filter may return a different File than it was given, and that File is
                    // what gets listed.
                    File kept = filter != null ? filter.filterFile(f) : f;
                    if (kept != null) {
                        children.add(kept);
                    }
                }
            }
        }
        // Folders go before files, then names are compared case-insensitively. For example,
        // folders "b" and "Z" with files "c.png" and "A.jpg" sort as b, Z, A.jpg, c.png.
        Collections.sort(children, new Comparator<File>() {
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return children;
    }

    protected String computeFileName(File file) {
        return file.getName();
    }

    protected boolean isFileSelected(File file) {
        return selectedFiles.contains(file);
    }

    protected boolean isFileSelectable(File file) {
        // A file is selectable only if it is a regular file the app can read.
        return file.isFile() && file.canRead();
    }

    /** Tells the user why the file cannot be selected. */
    protected void investigateFileNotSelectable(File file) {
        // The cast requires the view's container to be a Screen.
        displayManager.showMessage((Screen) view.getContainerUiScreen(),
                localization.getLanguage("filebrowser_file_not_selectable"));
    }

    protected void selectedItemsChanged() {
        refreshListView();
    }

    protected String computeEmptyViewText() {
        return localization.getLanguage("filebrowser_empty_folder");
    }
}
