/*
 * Hands PimView one contacts settings view, built on first request and reused after that, and
 * looks the source plugin up through the app's plugin manager.
 */
package com.gallavio.android.source.pim.contact;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.android.source.pim.PimView;
import com.gallavio.client.source.SourcePlugin;

/**
 * The contacts page: the contacts source's settings card, whose on/off switch saves at once.
 */
public class ContactView extends PimView {

    private ContactSourceSettingsViewAlternate settingsView;

    @Override
    protected AndroidSourceSettingsView getSourceSettingsView() {
        // The view is built once and cached, so setAutoSave and any later state on it persist
        // across calls.
        if (settingsView == null) {
            settingsView = new ContactSourceSettingsViewAlternate(getActivity());
            settingsView.setAutoSave(true);
        }
        return settingsView;
    }

    public SourcePlugin getSourcePlugin() {
        return AppInitializer.i(getActivity()).getSourcePluginManager().getSourcePlugin(1);
    }
}
