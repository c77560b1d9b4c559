/*
 * Browsable folder view covering path, empty-state text, current folder, back handling and host
 * screen.
 */
package com.gallavio.client.ui.view;

import java.io.File;

public interface FileBrowserView {

    void setPath(String path);

    void setEmptyViewText(String text);

    File getCurrentFolder();

    boolean onBackPressed();

    Object getContainerUiScreen();
}
