/*
 * Extends the source settings view with a detailed layout that adds a status description, an
 * item-count line, a highlighted icon and a reset button. The base constructor inflates the
 * detailed layout; this constructor then sets the icon, loads the enabled flag from the plugin
 * config, registers on the message bus, builds the buttons and refreshes everything through
 * updateAllViews. Both a switch toggle and a bus message about this source's data or refresh lead
 * back to updateAllViews; the bus path first moves to the UI thread. Subclasses supply the data
 * manager the count is read from.
 */
package com.gallavio.android.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ColorFilters;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.android.source.AbstractDataManager;
import com.gallavio.client.controller.PimChangedMessage;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.telus.cloudapp.R;

/**
 * This is a modified view showing settings for a single source. 
 * It adds to this configuration view a button to open the reset screen
 * for the source.
 *
 */
public abstract class AndroidSourceSettingsViewAlternate extends AndroidSourceSettingsView implements BusMessageHandler {

    protected Activity activity;
    
    public AndroidSourceSettingsViewAlternate(Activity activity, int sourceId) {
        super(activity, sourceId);
        // This must be set before loadSettings, because a state change there reaches
        // updateAllViews, which reads the count through getDataManager(activity).
        this.activity = activity;
        setIcon((AppInitializer.i(activity)).getCustomization().getSourceIcon(sourceId));
        loadSettings((AppInitializer.i(activity)).getConfiguration(), true);
        // Registers for data-change and refresh messages so the counts and texts stay current,
        // until the view leaves its window; it registers again when it comes back.
        Bus.getInstance().registerMessageHandler(PimChangedMessage.class, this);
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, this);
        addButtons();
        updateAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Bus.getInstance().registerMessageHandler(PimChangedMessage.class, this);
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters both message types so the bus stops delivering to this view once it leaves
        // the window.
        Bus.getInstance().unregisterMessageHandler(PimChangedMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(RefreshMessage.class, this);
        super.onDetachedFromWindow();
    }

    protected void addButtons() {
        final AppInitializer appInitializer = AppInitializer.i(activity);
        
    	//Add the Reset Button
    	AndroidCustomization customization = appInitializer.getCustomization();
    	// The reset button is changed only when the customization enables the reset command;
    	// otherwise it stays as the layout defines it.
    	if (customization.enableResetCommand()) {
    	    Button resetButton = (Button)findViewById(R.id.sourcebasicsettings_resetbtn);
    	    resetButton.setText(appInitializer.getLocalization().getLanguage("reset_open_activity"));
            resetButton.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The reset screen opens only when a connection is available; otherwise the
                    // display manager shows the no-connection text and nothing starts.
                    if (appInitializer.getDisplayManager().isConnectionAvailableOrDisplayMessage(activity, appInitializer.getLocalization().getLanguage("no_connection_toast"))) {
                        Intent i = new Intent(activity, ResetActivity.class);
                        i.putExtra("source_id", sourcePlugin.getId());
                        activity.startActivity(i);
                    }
                }
            });
            resetButton.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Returns the manager whose getAllCount fills the in-sync line. Any exception it throws is
     * swallowed in updateBottomLayout.
     */
    protected abstract AbstractDataManager getDataManager(Activity activity);
    
    @Override
    protected int getLayoutResource() {
        return R.layout.vwsettingssourcedetailed;
    }

    @Override
    protected void onUpdateEnabledStatus() {
        // Runs the base auto-save, then redraws the title, description, icon and details for the
        // new switch state.
        super.onUpdateEnabledStatus();
        updateAllViews();
    }

    private void updateAllViews() {
        setTitle(sourcePlugin.getLabel());
        updateDescTextView();
        updateIcon();
        updateBottomLayout();
    }

    private void updateBottomLayout() {
        View v = findViewById(R.id.detailsandbuttonscontainer);
        // The null checks let this work with layouts that lack the details container or the
        // extended description.
        if(v != null) {
            if(getEnabled()) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
        
        // -1 marks a failed count. Any exception from the data manager leaves it at -1, and the
        // line is then blanked rather than showing a wrong number. With 12 items, the text becomes
        // the source_is_in_sync string filled with the source tag and 12.
        int count = -1;
        try {
            count = getDataManager(activity).getAllCount();
        } catch (Exception e) {
            //ignore
        }
        TextView tv = (TextView)findViewById(R.id.sourcebasicsettings_lblDescExtended);
        if (tv != null) {
            if (count != -1) {
                tv.setText(loc.getLanguageWithNumber("source_is_in_sync", sourcePlugin.getTag(), count));
            } else {
                tv.setText("");
            }
        }
    }

    private void updateIcon() {

        
        // Highlight the icon when the source is enabled
        if (getEnabled()) {

            // Tints the icon with the source_icon_highlight color; the null filter below removes
            // the tint.
            ColorFilter filter = ColorFilters.getColorFilter(getResources().getColor(R.color.source_icon_highlight));
            sourceIconView.setColorFilter(filter);            
        } else {

            sourceIconView.setColorFilter(null);
        }
    }

    private void updateDescTextView() {
        String text;
        if (getEnabled()) {
            // Both texts are localized strings keyed on the source tag, with the ${PORTAL_URL}
            // placeholder replaced by the portal address kept by the base constructor.
            text = StringUtil.replaceAll(loc.getLanguageWithSource("source_sync_enabled", sourcePlugin.getTag()),"${PORTAL_URL}", portalUrl);
        }
        else {
            text = StringUtil.replaceAll(loc.getLanguageWithSource("source_sync_disabled", sourcePlugin.getTag()),"${PORTAL_URL}", portalUrl);
        }
        descTextView.setText(text);
    }
    
    public void receiveMessage(BusMessage message) {
        // Messages may arrive off the UI thread, so the refresh is posted through the activity to
        // run on the UI thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                updateAllViews();
            }
        };
        if(message instanceof PimChangedMessage) {
           PimChangedMessage pcm = (PimChangedMessage)message;
           // Only messages for this view's own source trigger a refresh; all others are ignored.
           if(pcm.getSource().getId() == sourcePlugin.getId()) {
               activity.runOnUiThread(r);
           }
        }
        if(message instanceof RefreshMessage) {
            RefreshMessage rm = (RefreshMessage)message;
            // A refresh message with no plugin is skipped before its id is read.
            if(rm.getRefreshablePlugin() != null && rm.getRefreshablePlugin().getId() == sourcePlugin.getId()) { 
                activity.runOnUiThread(r);
            }
         }
    }

    /**
     * Returns true to the bus. receiveMessage does not assume it runs on the UI thread and posts
     * its view work there.
     */
    public boolean runOnSeparateThread() {
        return true;
    }


}
