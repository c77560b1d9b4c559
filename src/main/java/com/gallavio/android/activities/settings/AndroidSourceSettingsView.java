/*
 * Shows and edits whether a single source plugin is enabled, using an on/off switch, a title, an
 * icon and a description inside a vertical LinearLayout. The constructor takes the plugin directly
 * or looks it up by id, inflates the layout that getLayoutResource returns (subclasses override
 * it), and hooks the switch so each change goes through onUpdateEnabledStatus. loadSettings copies
 * the plugin config's enabled flag into the switch, saveSettings writes the switch back to that
 * config and saves it, and hasChanges compares the two. When autoSave is set, each switch change
 * is saved at once.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.SourceSettingsView;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

/**
 * This is a common view showing settings for a single source
 */
public class AndroidSourceSettingsView extends LinearLayout implements SourceSettingsView {

    private final static String TAG_LOG = AndroidSourceSettingsView.class.getSimpleName();

    /**
     * When true, each toggle of the switch is saved immediately instead of waiting for an explicit
     * saveSettings call.
     */
    protected boolean autoSave;

    // SourcePlugin used by this view
    protected SourcePlugin sourcePlugin;
    
    protected Localization loc;
    protected AndroidCustomization customization;
    protected String portalUrl;

    protected TextView titleTextView;
    protected CompoundButton onOffView;

    protected ImageView sourceIconView;
    protected TextView descTextView;

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public AndroidSourceSettingsView(Context context, int sourceId) {
        // Looks the plugin up by id in the app's source plugin manager, then delegates to the
        // plugin constructor.
        this(context, (AppInitializer.i(context)).getSourcePluginManager().getSourcePlugin(sourceId));
    }

    public AndroidSourceSettingsView(Context context, SourcePlugin sp) {
        super(context);
        // The plugin is stored before anything else, so everything reached from the rest of the
        // constructor can use it.
        setSource(sp);
        AppInitializer initializer = AppInitializer.i(context);
        loc = initializer.getLocalization();
        customization = initializer.getCustomization();
        setOrientation(LinearLayout.VERTICAL);
        // The layout is inflated with no parent and added below, so its root becomes this view's
        // child.
        View view = inflate(getContext(), getLayoutResource(), null);

        titleTextView = (TextView)view.findViewById(R.id.sourcebasicsettings_lblSourceName);
        onOffView = (CompoundButton)view.findViewById(R.id.sourcebasicsettings_btnOnOff);

        sourceIconView = (ImageView)view.findViewById(R.id.sourcebasicsettings_imgSourceIcon);
        descTextView = (TextView)view.findViewById(R.id.sourcebasicsettings_lblDesc);

        addView(view);

        onOffView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onUpdateEnabledStatus();
            }
        });

        // Keeps a form of the customization's portal URL, produced by passing the URL and its own
        // protocol to the StringUtil extractor. The detailed subclass substitutes it into its
        // description texts.
        portalUrl = StringUtil.extractAddressFromUrl(customization.getPortalURL(), StringUtil.getProtocolFromUrl(customization.getPortalURL()));
    }

    protected int getLayoutResource() {
        return R.layout.vwsettingssource;
    }

    public void setIcon(Box icon) {
    	// The box must hold an Integer drawable resource id; any other content fails the cast.
    	int id = (Integer) icon.getContent();
        sourceIconView.setImageResource(id);
    }

    public void setTitle(String text) {
        titleTextView.setText(text);
    }

    public boolean getEnabled() {
        return onOffView.isChecked();
    }

    public boolean hasChanges() {
        // True only while the switch differs from the enabled flag stored in the plugin config,
        // for example when the switch is on and the config is off.
        return sourcePlugin.getConfig().getEnabled() != getEnabled();
    }

    public void layout() {
               
    }

    public void loadSettings(Configuration conf, boolean fromScratch) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, fromScratch ? "loadSettings from scratch" : "loadSettings");
        }
        // Without fromScratch the switch keeps its current state, so changes not yet saved
        // survive. setChecked fires the change listener only when the state actually changes, and
        // with autoSave on, that change is saved right away.
        if(fromScratch) {
            // get from source plugin
            onOffView.setChecked(sourcePlugin.getConfig().getEnabled());
        }
    }
    public void saveSettings(Configuration conf) {
        RefreshablePluginConfig config = sourcePlugin.getConfig();
        config.setEnabled(getEnabled());
        config.save();
    }
    
    /**
     * Subclasses override this to refresh their views, and they call super to keep auto-saving.
     */
    protected void onUpdateEnabledStatus() { 
        if(autoSave) {
            saveSettings((AppInitializer.i(getContext())).getConfiguration());
        }
    }
    public SourcePlugin getSource() {
        return sourcePlugin;
    }
    
    public void setSource(SourcePlugin source) {
        this.sourcePlugin = source;
    }
}
