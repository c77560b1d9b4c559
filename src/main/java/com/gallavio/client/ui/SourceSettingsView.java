/*
 * Settings item for one source plugin, adding an icon, a title, an enabled flag, binding to the
 * source, and layout.
 */
package com.gallavio.client.ui;

import com.gallavio.client.source.SourcePlugin;

public interface SourceSettingsView extends SettingsUIItem {

    void setIcon(Box icon);

    void setTitle(String title);

    boolean getEnabled();

    void layout();

    SourcePlugin getSource();

    void setSource(SourcePlugin source);
}
