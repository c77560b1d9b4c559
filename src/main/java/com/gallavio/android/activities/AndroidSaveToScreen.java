/*
 * Lets the user browse to a folder and returns it as the save-to target for a media source plugin.
 * The plugin id arrives as the SOURCE_PLUGIN_ID_PARAM extra and is passed to the file browser
 * fragment under the same key. The Save menu item accepts the fragment's current folder only if it
 * can be read and written. An accepted folder is returned in RESULT_PATH_SELECTED and also stored
 * as the plugin config's last save-to location. Back presses go to the fragment first.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.AndroidSaveToFileBrowserView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

import java.io.File;

public class AndroidSaveToScreen extends BasicFragmentActivity {

    private static final String TAG_LOG = AndroidSaveToScreen.class.getSimpleName();

    /**
     * Result extra carrying the chosen folder as a File, which is passed as a Serializable.
     */
    public static final String RESULT_PATH_SELECTED = "RESULT_PATH_SELECTED";
    
    private AndroidSaveToFileBrowserView fileBrowserView;
    private DisplayManager displayManager;
    private Localization localization;
    private MediaSourcePlugin sourcePlugin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Checks for the plugin id extra, which the rest of onCreate reads.
        if(!bundle.containsKey("SOURCE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
            finish();
        }
        int sourcePluginId = bundle.getInt("SOURCE_PLUGIN_ID_PARAM");        

        AppInitializer initializer = AppInitializer.i(getApplicationContext());

        localization = initializer.getLocalization();
        displayManager = initializer.getDisplayManager();
        // The plugin must be a MediaSourcePlugin, or this cast throws ClassCastException.
        sourcePlugin = (MediaSourcePlugin)initializer.getSourcePluginManager().getSourcePlugin(sourcePluginId);

        // The layout supplies the container that showFileBrowserFragment fills, so it must be set
        // first.
        setContentView(R.layout.actfragmentcontainer);

        showFileBrowserFragment(sourcePluginId);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(localization.getLanguage("save_to_title"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the fragment reference along with the activity.
        fileBrowserView = null;
    }

    /**
     * The fragment receives the same plugin id through its arguments, under the same key the
     * activity was started with. A fragment already restored into the container is kept.
     */
    private void showFileBrowserFragment(int sourcePluginId) {
        // After a recreation the fragment manager has already put the fragment back. Adding a new
        // one here would put a second browser in the container.
        if (getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer) instanceof AndroidSaveToFileBrowserView) {
            fileBrowserView = (AndroidSaveToFileBrowserView) getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer);
            return;
        }
        Bundle b = new Bundle();
        b.putInt("SOURCE_PLUGIN_ID_PARAM", sourcePluginId);
        fileBrowserView = new AndroidSaveToFileBrowserView();
        fileBrowserView.setArguments(b);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.common_fragmentcontainer, fileBrowserView);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menuid_save:
                saveSelected();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_saveto, menu);
        return true;
    }
    
    private void saveSelected() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Save selected");
        }

        File selectedFolder = fileBrowserView.getCurrentFolder();
        // The folder must exist as a File and be both readable and writable. Otherwise a message
        // is shown and the activity stays open.
        if(selectedFolder != null && selectedFolder.canRead() && selectedFolder.canWrite()) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_PATH_SELECTED, fileBrowserView.getCurrentFolder());
            setResult(RESULT_OK, intent);
            
            // The path is stored only for an accepted folder, before finishing.
            saveLastSavetoLocation(selectedFolder);
            
            finish();
        } else {
            displayManager.showMessage(this,localization.getLanguage("save_to_toast_invalid_folder"));
        }
    }
    
    private void saveLastSavetoLocation(File lastSavetoLocation) {
        if(Log.isLoggable(Log.INFO)) {
            Log.error(TAG_LOG, "Saving save to location: " + lastSavetoLocation.getPath());
        }
        // The config is cast to MediaSourcePluginConfig and saved right after its path is set.
        MediaSourcePluginConfig  config = (MediaSourcePluginConfig)sourcePlugin.getConfig();
        config.setLastSaveToLocation(lastSavetoLocation.getPath());
        config.save();
    }
    
    @Override
    public void onBackPressed() {
        // The fragment gets the press first; the activity handles it only when there is no
        // fragment or the fragment returns false.
        if(fileBrowserView == null || !fileBrowserView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public Object getUiScreen() {
        // The activity itself serves as its UI screen.
        return this;
    }

    @Override
    public int getScreenId() {
        return 21;
    }
    
}
