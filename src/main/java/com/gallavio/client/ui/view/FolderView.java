/*
 * Holds one Folder and can be enabled or disabled as a whole.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.source.Folder;

public interface FolderView {

    void setFolder(Folder folder);

    Folder getFolder();

    void setViewEnabled(boolean enabled);
}
