/*
 * Shows the labels of one source plugin as a cursor-backed list, and lets the user pick one when
 * the fragment is opened as a label picker. onCreate resolves the plugin from the fragment
 * arguments and builds a LabelsViewController. onActivityCreated then starts that controller with
 * the query result from getLabels, which also builds the adapter and wires the list. A bus
 * listener, registered while the fragment is attached and shown, rebuilds the list on the UI
 * thread when the plugin finishes a refresh or a label change succeeds. A tapped row is parsed
 * into a Label and offered to the host activity and to the target fragment.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.LabelListAdapter;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.LabelPickerCallback;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.telus.cloudapp.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Displays a list of all the labels of a SourcePlugin. It provides features like
 * adding labels, if the SourcePlugin allows it, and displaying them.
 */
public class LabelsFragment extends BasicFragment implements LabelsView {
    /**
     * Boolean argument key; when true the list is opened for choosing a label, which turns on
     * analytics for selections and is passed to the share availability check.
     */
    public static final String EXTRA_IS_LABEL_PICKER = "EXTRA_IS_LABEL_PICKER";
    private static final String TAG_LOG = LabelsFragment.class.getSimpleName();
    private LabelsViewController labelsViewController;
    private ListView labelListView;
    private TextView emptyView;
    private LabelListAdapter labelListAdapter;
    private SourcePlugin sourcePlugin;
    private boolean isLabelPicker = false;
    /**
     * One listener instance is used for every register and unregister call, so the handler removed
     * on hide or detach is the same object added on attach or show.
     */
    private final RefreshListener refreshListener = new RefreshListener();
    private ExternalServices externalServices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.TRACE))  {
            Log.trace(TAG_LOG, "onCreate");
        }
        Bundle extras = getArguments();
        // Without SOURCE_PLUGIN_ID_PARAM only an error is logged, so sourcePlugin,
        // labelsViewController and externalServices stay null and no options menu is requested.
        if (!extras.containsKey("SOURCE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
        } else {
            isLabelPicker = extras.getBoolean(EXTRA_IS_LABEL_PICKER, false);
            
            AppInitializer appInitializer = AppInitializer.i(getActivity());
            int sourcePluginId = extras.getInt("SOURCE_PLUGIN_ID_PARAM");
            SourcePluginManager sourcePluginManager = appInitializer.getSourcePluginManager();
            sourcePlugin = sourcePluginManager.getSourcePlugin(sourcePluginId);
            
            labelsViewController = new LabelsViewController(this, sourcePlugin,
                    appInitializer.getController(), getContainerUiScreen());
            externalServices = appInitializer.getController().getExternalServices();
            
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fralabels, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Handlers are registered on attach and when the fragment is shown again, and removed
        // when it is hidden or detached.
        BusService.registerMessageHandler(RefreshMessage.class, refreshListener);
        BusService.registerMessageHandler(ExternalServiceHandler.LabelChangeMessage.class,
                refreshListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getLabels can look up the list and placeholder views through
        // getView().
        labelsViewController.initScreen(getLabels());
    }
    
    /**
     * Builds a fresh adapter over the plugin's label cursor, attaches it to the list and returns
     * the query result. The previous adapter's cursor is closed first, so repeated calls from
     * refreshLabelList do not leave it open. When the plugin returns no result, the adapter gets a
     * null cursor and null is returned.
     */
    private CursorQueryResult getLabels() {
        Cursor c = null;
        CursorQueryResult cqr = (CursorQueryResult) sourcePlugin.getLabelsForSource();
        if (cqr != null) {
            c = cqr.getCursor();
        }
        boolean isLabelSharingAvailable = labelsViewController.isShareAvailable(sourcePlugin, externalServices, isLabelPicker);
        if (labelListAdapter != null && labelListAdapter.getCursor() != null) {
            labelListAdapter.getCursor().close();
        }
        labelListAdapter = new LabelListAdapter(getContainerActivity().getApplicationContext(),
                c, labelsViewController, isLabelSharingAvailable);
        labelListView = (ListView) getView().findViewById(R.id.actlabel_list);
        labelListView.setAdapter(labelListAdapter);
        labelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The item at a position is the adapter's cursor moved to that row, so parseLabel
                // reads the tapped label.
                Cursor c = (Cursor) labelListView.getItemAtPosition(position);
                Label label = AndroidDataUtils.parseLabel(c);
                notifyCallerOfSelectedLabel(label);
            }
        });

        emptyView =  (TextView) getView().findViewById(R.id.actlabel_emptyplaceholder);
        labelListView.setEmptyView(emptyView);
        
        return cqr;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Once shown again, the fragment listens for refreshes and restores the action bar title.
        // Once hidden, it stops listening, so a hidden list is not rebuilt.
        if (!hidden) {
            BusService.registerMessageHandler(RefreshMessage.class, refreshListener);
            BusService.registerMessageHandler(ExternalServiceHandler.LabelChangeMessage.class,
                    refreshListener);
            labelsViewController.updateTitle();
        } else {
            BusService.unregisterMessageHandler(RefreshMessage.class, refreshListener);
            BusService.unregisterMessageHandler(ExternalServiceHandler.LabelChangeMessage.class,
                    refreshListener);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items are visited from the last index down, so removing one does not shift the items
        // still to be visited.
        for (int i=menu.size()-1; i>=0; i--) {
            int itemId = menu.getItem(i).getItemId();
            // Only the add-label and refresh items are kept; every other item already in the menu
            // is dropped.
            if (itemId != R.id.menuid_addlabel
                    && itemId != R.id.menuid_mainscreen_refresh) {
                menu.removeItem(itemId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title goes to the activity's shared action bar, so it is set only when
        // isVisibleToUser reports this fragment as shown.
        if (isVisibleToUser()) {
            labelsViewController.updateTitle();
        }
    }

    public void setTitle(String title) {
        getContainerActivity().getSupportActionBar().setTitle(title);
    }

    public void setEmptyText(String text) {
        if (emptyView != null) {
            emptyView.setText(text);
        }

    }

    /**
     * Replaces the cursor inside the existing adapter. This needs the adapter built by getLabels
     * and a CursorQueryResult argument.
     */
    public void setLabels(QueryResult qr) {
        CursorQueryResult cqr = (CursorQueryResult) qr;
        labelListAdapter.swapCursor(cqr.getCursor());
    }

    @Override
    public void onDetach() {
        BusService.unregisterMessageHandler(RefreshMessage.class, refreshListener);
        BusService.unregisterMessageHandler(ExternalServiceHandler.LabelChangeMessage.class,
                refreshListener);
        // Skipped when getLabels never ran. Otherwise the adapter's cursor is detached as the
        // fragment leaves its activity, and isLabelPicker is cleared so a later attach starts as a
        // plain list.
        if (labelListAdapter != null) {
            labelListAdapter.swapCursor(null);
        }

        isLabelPicker = false;
        super.onDetach();
    }

    /**
     * Returns whether the list is open for choosing a label.
     */
    public boolean isLabelPicker() {
        return isLabelPicker;
    }

    /**
     * Returns whether the given label name exists in the list. The check
     * is done without considering capitalization.
     *
     * @param labelName the name to search for
     * @return true if the name is in the list, false otherwise.
     */
    public boolean isLabelNameThere(String labelName) {
        // Move to the first element and then iterate over all the cursor
        Cursor c = labelListAdapter.getCursor();
        // The scan moves the adapter's own cursor and leaves it at the matching row or past the
        // last row. Example: with rows Work and Home, labelName HOME matches on the second row and
        // returns true. An empty cursor is after last at once, so the method returns false.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            do {
                Label l = AndroidDataUtils.parseLabel(c);
                if (l.getName().equalsIgnoreCase(labelName)) {
                    return true;
                }
            } while (c.moveToNext());
        }
        return false;
    }

    /**
     * The label is offered to both the host activity and the target fragment. Each gets it only if
     * it implements LabelPickerCallback, and a null target fails that check.
     */
    private void notifyCallerOfSelectedLabel(Label label) {
        notifyCallerOfSelectedLabel(label, getContainerActivity());
        notifyCallerOfSelectedLabel(label, getTargetFragment());
    }

    private void notifyCallerOfSelectedLabel(Label label, Object caller) {
        if (caller instanceof LabelPickerCallback) {
            // Analytics are sent only when the list was already in picker mode before this
            // selection. The event tag is built from the plugin's tag through
            // getLanguageWithSource.
            if (isLabelPicker) {
                HashMap<String, String> extras = new HashMap<String, String>();
                Localization localization = AppInitializer.i(getActivity()).getController().getLocalization();
                extras.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_source_label_add"));
                reportAnalytics(localization.getLanguageWithSource("monitor_tag_source_label", sourcePlugin.getTag()), extras);
            }            
            
            // Set after any callback, so from here on isLabelListBeingDisplayed returns false and
            // later selections are reported to analytics.
            isLabelPicker = true;
            ((LabelPickerCallback)caller).onLabelSelected(label);
        }
    }

    public boolean isLabelListBeingDisplayed() {
        // True only while the fragment is visible and not in picker mode.
        return isVisible() && !isLabelPicker();
    }

    public void refreshLabelList() {
        if (getActivity() != null) {
            // Posted to the UI thread so that adapter and view work runs there, whatever thread
            // calls this method. The nested checks skip the work when the adapter was never built
            // or the view is gone.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (labelListAdapter != null) {
                        if (getView() != null) {
                            if (Log.isLoggable(Log.TRACE))  {
                                Log.trace(TAG_LOG, "Source refresh ended, refreshing list adapter");
                            }
                            // The current adapter is invalidated, then getLabels replaces it with
                            // one over a newly queried cursor, and the title is updated
                            // afterwards.
                            labelListAdapter.notifyDataSetInvalidated();
                            labelListAdapter.notifyDataSetChanged();
                            getLabels();
                            labelsViewController.updateTitle();
                        }
                    }
                }
            });
        }
    }

    private class RefreshListener implements BusMessageHandler {
        public void receiveMessage(BusMessage message) {
            if (Log.isLoggable(Log.TRACE))  {
                Log.trace(TAG_LOG, "receiveMessage " + message.toString());
            }
            // A refresh message counts only when a source has finished and its plugin id equals
            // this fragment's plugin id. A label change message triggers a rebuild only when it
            // reports success.
            if (sourcePlugin != null && (message instanceof RefreshMessage)) {
                RefreshMessage rm = (RefreshMessage) message;
                if (rm.getCode() == RefreshMessage.SOURCE_FINISHED &&
                        sourcePlugin.getId() == rm.getRefreshablePlugin().getId()) {
                    refreshLabelList();
                }
            } else if (message instanceof ExternalServiceHandler.LabelChangeMessage) {
                ExternalServiceHandler.LabelChangeMessage lcm = (ExternalServiceHandler.LabelChangeMessage) message;
                if (lcm.isSuccess()) {
                    refreshLabelList();
                }
            }
        }

        public boolean runOnSeparateThread() {
            return false;
        }
    }

    /**
     * Send the event to the configured analytics framework.
     *
     * @param tag identification of the action to report.
     * @param bundle a list of key-value pairs of additional information
     * needed to get a full report on the action.
     */
    public void reportAnalytics(String tag, HashMap<String, String> bundle) {
        // Nothing is sent when there is no controller, or when monitoring is disabled or not
        // allowed by the user. Otherwise each map entry is copied into a Bundle as a string, and
        // the monitor from MonitorHelper sends the event with the tag.
        Controller controller = AppInitializer.i(getActivity()).getController();
        if (controller != null) {
            if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
                if (Log.isLoggable(Log.TRACE))  {
                    Log.trace(TAG_LOG, "Monitor enabled: " + tag + ", parameters: " + bundle.toString());
                }
                Bundle b = new Bundle();
                Iterator<Map.Entry<String, String>> it = bundle.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    b.putString(key, value);
                }
                Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
                monitor.sendEvent(getActivity(), tag, b);
            }
        }
    }
}
