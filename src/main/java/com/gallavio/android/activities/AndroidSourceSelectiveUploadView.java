/*
 * Starts a media scan for items not yet uploaded the first time this view is created, and switches
 * its empty view from a progress indicator to a selective-upload placeholder once that scan
 * finishes. The constructor registers for ScanMessage on the bus and onDestroy unregisters.
 * receiveMessage passes only completed scans of this view's own plugin on to scanCompleted. That
 * method clears the scanning flag under lock and posts a UI-thread task that notifies the
 * controller and rebuilds the empty view. The scanning flag links onCreate, inflateEmptyView and
 * scanCompleted, and is written only while holding lock.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class AndroidSourceSelectiveUploadView 
extends AndroidChronologicalSourceView
implements SelectiveUploadView, BusMessageHandler {

    private static final String TAG_LOG = "AndroidSourceSelectiveUploadView";
    
    /**
     * True from the start of the scan until its completion is handled; inflateEmptyView reads it
     * to choose between the progress layout and the placeholder.
     */
    private boolean scanning = false;

    public AndroidSourceSelectiveUploadView() {
        setHasOptionsMenu(true);

        // Register a listener to find out when the scan is completed
        BusService.registerMessageHandler(ScanMessage.class, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Precondition: sourcePlugin must already be set when onCreate runs, because the scanner
        // is obtained from it.
        if (sourcePlugin == null) {
            throw new IllegalStateException("refreshablePlugin is null");
        }

        // On recreation from saved state no scan is started, so scanning keeps its default false
        // and the placeholder is used.
        boolean firstRun = savedInstanceState == null;
        if (firstRun) {
            // The first time the view is created initiate a scan of the
            // media not uploaded yet
            MediaSourcePluginScanner scanner = sourcePlugin.getMediaScanner();
            // scanCompleted takes the same lock, so a completion handled on another thread cannot
            // clear the flag before it is set here.
            synchronized(lock) {
                // From this point this view is waiting for the scan to end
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
        return new AndroidChronologicalSelectiveUploadViewController(this, globalController);
    }

    @Override
    public AndroidChronologicalSelectiveUploadViewController getController() {
        return (AndroidChronologicalSelectiveUploadViewController)thumbnailsGridViewController;
    }

    @Override
    protected void inflateEmptyView(ViewGroup parent) {
        if (scanning) {
            // If we are waiting for the scan to end we show a progress
            // indicator to the user
            View.inflate(getContainerActivity(), R.layout.vwprogress, parent);
            parent.setTag(NORMAL_EMPTY_VIEW_TAG);            
        } else {
            // The scan is complete and there is no data to show.
            // Use a placeholder with messages specific for this view.
            super.inflateEmptyView(parent);

            // Both labels are null-checked, so a placeholder layout without them leaves its
            // default text; each text is localized together with the plugin tag.
            TextView title = (TextView) parent.findViewById(R.id.sourceviewplaceholder_lblTitle);
            if (title != null) {
                title.setText(localization.getLanguageWithSource("source_placeholder_selective_upload_title", sourcePlugin.getTag()));
            }
            TextView textView = (TextView) parent.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            if (textView != null) {
                 textView.setText(localization.getLanguageWithSource("source_placeholder_selective_upload_text", sourcePlugin.getTag()));
            }
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_selectiveupload_source, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // remove enter multiselect
        MenuItem item = menu.findItem(R.id.menuid_enter_multiselect);
        if (item != null) {
            menu.removeItem(item.getItemId());
        }
        MenuItem itemSelectAll = menu
                .findItem(R.id.menuid_multiselect_selectall);
        MenuItem itemSelectNone = menu
                .findItem(R.id.menuid_multiselect_selectnone);

        // Visibility is changed only when both items exist and the controller is already created;
        // otherwise the items stay as inflated. For example, with 5 items select-all is shown and
        // select-none hidden; with 0 items both are hidden.
        if (itemSelectAll != null && itemSelectNone != null && thumbnailsGridViewController != null) {
            int totalItems = getController().getMetadataSize();
            if (totalItems > 0) {
                itemSelectAll.setVisible(true);
                itemSelectNone.setVisible(false);  // at the beginning none selected --> can't be selectnone
            } else {
                itemSelectAll.setVisible(false);
                itemSelectNone.setVisible(false);
            }
        }
    }

    /**
     * Refresh progress is ignored; this view signals waiting only through the scan progress
     * layout.
     */
    public void setRefreshInProgress(boolean refreshInProgress) {
        // Nothing to do
    }
    
    public void receiveMessage(BusMessage message) {
        if (message instanceof ScanMessage) {
            ScanMessage sm = (ScanMessage) message;
            // a completed scan of this view's plugin ends the scanning state
            if (sm.getSourcePlugin() == sourcePlugin
                && sm.getCode() == ScanMessage.COMPLETED) {
                scanCompleted();
            }
        }
    }

    public boolean isScanning() {
        return scanning;
    }
    
    public void scanCompleted() {
        Log.trace(TAG_LOG, "scanCompleted");
        synchronized(lock) {
            scanning = false;
            // If there is no container activity, the flag is still cleared, but no UI update is
            // posted; the next empty-view inflation then shows the placeholder.
            Activity act = (Activity)getContainerUiScreen();
            if(act != null) {
                act.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                // The controller is checked again here because the task runs later
                                // on the UI thread, when the controller may no longer exist.
                                if(thumbnailsGridViewController != null) {
                                    ((SelectiveUploadViewController)thumbnailsGridViewController).notifyScanCompleted();
                                    updateEmptyView(true);
                                }
                            }
                        }
                );
            }
        }
    }
    
    public boolean runOnSeparateThread() {
        return false;
    }
}
