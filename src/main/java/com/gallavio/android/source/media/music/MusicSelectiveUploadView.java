/*
 * Music list screen for choosing tracks to upload. The constructor turns on the options menu,
 * selects plugin 512 and registers for ScanMessage. On first creation only, onCreate starts a
 * media scan that excludes new items and sets scanning, so the empty view shows a progress layout.
 * When a COMPLETED scan message for this same plugin arrives, scanCompleted clears the flag under
 * lock, then on the UI thread notifies the controller and redraws the empty view. onDestroy
 * unregisters the handler.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.telus.cloudapp.R;

public class MusicSelectiveUploadView extends MusicFullView implements SelectiveUploadView, BusMessageHandler {

    private static final String TAG_LOG = MusicSelectiveUploadView.class.getSimpleName();

    /**
     * Written under lock in onCreate and scanCompleted; read without the lock in inflateEmptyView.
     */
    private boolean scanning = false;

    public MusicSelectiveUploadView() {
        super();
        setHasOptionsMenu(true);
        setSourcePlugin(512);
        BusService.registerMessageHandler(ScanMessage.class, this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails fast if no plugin was resolved for the id set in the constructor.
        if (this.sourcePlugin == null) {
            throw new IllegalStateException("refreshablePlugin is null");
        }
        // A null saved state means first creation. A recreated screen skips the scan, and its
        // scanning flag stays false.
        boolean firstRun = savedInstanceState == null;
        if (firstRun) {
            MediaSourcePluginScanner scanner = ((MediaSourcePlugin)sourcePlugin).getMediaScanner();
            // The flag is set inside the same lock that scanCompleted takes, so a completion
            // handled there cannot clear it before it is set.
            synchronized (lock) {
                MediaScannerOptions options = new MediaScannerOptions();
                options.scanFromMediaProvider = true;
                options.fallbackToFileSystem = true;
                options.excludeAllNewItems = true;
                options.checkExcludedMetadataIntegrity = true;
                scanner.scan(options);
                scanning = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        BusService.unregisterMessageHandler(ScanMessage.class, this);
        super.onDestroy();
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidMusicSelectiveUploadViewController(this, globalController);
    }

    @Override
    public AndroidMusicSelectiveUploadViewController getController() {
        // The field holds the controller built by createController, so this cast matches its type.
        return (AndroidMusicSelectiveUploadViewController) thumbnailsGridViewController;
    }

    @Override
    protected void inflateEmptyView(ViewGroup viewGroup) {
        // While scanning, only a progress layout is shown. Otherwise the base empty view gets
        // source-specific texts; a missing label in the layout is skipped.
        if (scanning) {
            View.inflate(getContainerActivity(), R.layout.vwprogress, viewGroup);
        } else {
            super.inflateEmptyView(viewGroup);
            TextView textView;
            textView = (TextView) viewGroup.findViewById(R.id.sourceviewplaceholder_lblTitle);
            if (textView != null) {
                textView.setText(localization.getLanguageWithSource("source_placeholder_selective_upload_title", sourcePlugin.getTag()));
            }
            textView = (TextView) viewGroup.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            if (textView != null) {
                textView.setText(localization.getLanguageWithSource("source_placeholder_selective_upload_text", sourcePlugin.getTag()));
            }
        }
    }

    @Override
    public void reportSessionToMonitor() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_selectiveupload_source, menu);
        super.onCreateOptionsMenu(menu, menuInflater);

        // The own menu is inflated before the superclass adds its items. The enter-multiselect
        // entry is then removed.
        MenuItem enterMultiselectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
        if (enterMultiselectMenuItem != null) {
            menu.removeItem(enterMultiselectMenuItem.getItemId());
        }

        // In this view the "select none" option is never shown
        MenuItem selectAll = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNone = menu.findItem(R.id.menuid_multiselect_selectnone);
        if (selectAll != null && selectNone != null && thumbnailsGridViewController != null) {
            // "Select all" is visible only if the metadata holds at least one item

            if (getController().getMetadataSize() > 0) {
                selectAll.setVisible(true);
                selectNone.setVisible(false);
            } else {
                selectAll.setVisible(false);
                selectNone.setVisible(false);
            }
        }
    }

    @Override
    public void setRefreshInProgress(boolean value) {
        // Refresh is not implemented on this screen
    }

    // ------------------------------------------------------- BusMessageHandler

    public void receiveMessage(BusMessage message) {
        if (message instanceof ScanMessage) {
            ScanMessage scanMessage = (ScanMessage)message;
            // Only completed scans of this view's own plugin end the scanning state.
            if (scanMessage.getSourcePlugin() == sourcePlugin) {
                if (scanMessage.getCode() == ScanMessage.COMPLETED) {
                    scanCompleted();
                }
            }
        }
    }

    public void scanCompleted() {
        Log.trace(TAG_LOG, "scanCompleted");
        synchronized (lock) {
            scanning = false;
            // If there is no container activity, the flag is still cleared but the controller and
            // empty view are not updated.
            final Activity activity = (Activity)getContainerUiScreen();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((SelectiveUploadViewController)thumbnailsGridViewController).notifyScanCompleted();
                        updateEmptyView(true);
                    }
                });
            }
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }

}
