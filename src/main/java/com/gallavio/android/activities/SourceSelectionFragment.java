/*
 * Shows the services and devices of one source plugin in a grid, so the user can pick one. The
 * plugin is chosen by an integer in the fragment arguments. onCreate resolves the plugin and its
 * helpers from AppInitializer and builds a SourceSelectionViewController that uses this fragment
 * as its view. onCreateView then fills the grid from that controller's lists. Later the controller
 * pushes new lists through setDevices and setServices, and reports picks through the notify
 * methods, which forward them to the target fragment. Monitor reporting runs on resume, pause and
 * device selection when the controller allows it.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.DeviceAdapter;
import com.gallavio.android.activities.adapter.MultipleAdapterWrapper;
import com.gallavio.android.activities.adapter.ServiceAdapter;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourceSelectionViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.SourceSelectionCallback;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

import java.util.List;

public class SourceSelectionFragment extends BasicFragment implements SourceSelectionView {

    private static final String TAG_LOG = SourceSelectionFragment.class.getSimpleName();

    private Controller controller;
    private Customization customization;
    private SourceSelectionViewController sourceSelectionViewController;
    private SourcePluginManager sourcePluginManager;
    private SourcePlugin sourcePlugin;
    private GridView gridView;
    private DeviceAdapter deviceAdapter;
    private ServiceAdapter serviceAdapter;
    private RelativeLayout emptyView;
    private MultipleAdapterWrapper fulldataAdapter;
    /**
     * Set to false on start, on resume and on every hidden change. Other code can set it to true
     * through the public setter and read it through the getter; nothing in this class reads it.
     */
    private boolean isGoingToBeHidden;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }
        Bundle extras = getArguments();
        // When the id is missing, only an error is logged: every field below stays null and the
        // options menu is not enabled.
        if (!extras.containsKey("SOURCE_PLUGIN_ID_PARAM")){
            Log.error(TAG_LOG, "Source plugin id param not found");
        } else {
            AppInitializer appInitializer = AppInitializer.i(getActivity());
            controller = appInitializer.getController();
            customization = appInitializer.getCustomization();
            int sourcePluginId  = extras.getInt("SOURCE_PLUGIN_ID_PARAM");
            this.sourcePluginManager = appInitializer.getSourcePluginManager();
            sourcePlugin = sourcePluginManager.getSourcePlugin(sourcePluginId);
            // This fragment is passed as the controller's view, so the controller calls back into
            // setDevices, setServices and the notify methods below.
            sourceSelectionViewController = new SourceSelectionViewController(this, sourcePlugin, appInitializer.getController());
            // Without this call, onCreateOptionsMenu is never invoked for this fragment.
            setHasOptionsMenu(true);
        }
    }

    public boolean isGoingToBeHidden() {
        return isGoingToBeHidden;
    }

    public void setGoingToBeHidden(boolean isGoingToBeHidden) {
        this.isGoingToBeHidden = isGoingToBeHidden;
    }

    /**
     * Builds both adapters from the controller's current lists and gives each one the controller.
     * The wrapper receives the service adapter first and the device adapter second, and only the
     * device adapter is marked active. The two adapters are kept in fields so that setDevices and
     * setServices can refill them later.
     */
    private ListAdapter createAdapter() {

        List<Device> allDevices = sourceSelectionViewController.getDevices();
        deviceAdapter = new DeviceAdapter(getActivity(), allDevices, sourceSelectionViewController);

        List<Service> allServices = sourceSelectionViewController.getServices();
        serviceAdapter = new ServiceAdapter(getActivity(), allServices, sourceSelectionViewController);

        //Create the multiple adapter
        fulldataAdapter = new MultipleAdapterWrapper();
        fulldataAdapter.addAdapter(serviceAdapter);
        fulldataAdapter.addAdapter(deviceAdapter);
        fulldataAdapter.setActive(deviceAdapter, true);

        return fulldataAdapter;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View mainView = inflater.inflate(R.layout.frasourceselection, container, false);
        gridView = (GridView) mainView.findViewById(R.id.sourceselection_gridview);
        emptyView = (RelativeLayout) mainView.findViewById(R.id.sourceselection_emptyview);

        gridView.setAdapter(createAdapter());
        // The grid shows this layout instead of itself while the combined adapter has no items.
        gridView.setEmptyView(emptyView);
        // The placeholder content is added now, so it is ready whenever the grid turns out empty.
        inflateEmptyView(emptyView);
        updateTitle();
        return mainView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The action bar title is refreshed only when the fragment becomes shown, not when it is
        // being hidden.
        if (!hidden) {
            updateTitle();
        }
        setGoingToBeHidden(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        setGoingToBeHidden(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Keep only the refresh option
        for (int i = menu.size() - 1; i >= 0; i--) {
            int id = menu.getItem(i).getItemId();
            if (id != R.id.menuid_mainscreen_refresh) {
                menu.removeItem(id);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setGoingToBeHidden(false);
        if (isVisibleToUser()) {
            updateTitle();
        }
        if (controller != null  && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            // The monitor is created lazily and then reused; reportSessionToMonitor follows the
            // same pattern.
            if (monitor == null) {
                monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
            }
            monitor.onActivityResumed(getContainerActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause is reported only if a resume or a selection has already created the monitor.
        if (monitor != null) {
            monitor.onActivityPaused(getContainerActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the view controller release whatever it holds for this view.
        sourceSelectionViewController.onDestroy();
    }


    private void inflateEmptyView(ViewGroup body) {
        // Passing body as the root attaches the placeholder layout to the empty view, so the
        // lookups below find its labels inside body.
        View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, body);
        TextView lblTitle = (TextView)body.findViewById(R.id.sourceviewplaceholder_lblTitle);
        TextView lblText = (TextView)body.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        ImageView imgPlaceholder = (ImageView)body.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        lblTitle.setText(sourceSelectionViewController.getEmptyViewTitle());
        lblText.setText(sourceSelectionViewController.getEmptyViewDescription());
        //Obtain the placeholder icon
        int resId = (Integer)customization.getSourcePlaceHolderIcon(sourcePlugin.getId()).getContent();
        imgPlaceholder.setImageResource(resId);
    }

    private void updateTitle() {
        String title = sourceSelectionViewController.getTitle();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

    }

    @Override
    public void setDevices(final List<Device> devices) {
        // When the fragment is detached, getActivity returns null and the update is dropped.
        // Otherwise the adapter change is posted to the UI thread, whatever thread the controller
        // calls from.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing first and then adding each device replaces the adapter's contents
                    // rather than appending to them.
                    deviceAdapter.clear();
                    for (Device device : devices) {
                        deviceAdapter.add(device);
                    }
                }
            });

        }
    }

    @Override
    public void setServices(final List<Service> services) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serviceAdapter.clear();
                    for (Service service : services) {
                        serviceAdapter.add(service);
                    }
                }
            });
        }
    }

    @Override
    public void notifyCallerOfSelectedDevice(Device device) {
        // The selection is forwarded only when the target fragment implements
        // SourceSelectionCallback; otherwise it is ignored. Only a device selection also reports a
        // session to the monitor.
        if (getTargetFragment() instanceof SourceSelectionCallback) {
            ((SourceSelectionCallback) getTargetFragment()).onDeviceSelected(device);
            reportSessionToMonitor();
        }
    }

    @Override
    public void notifyCallerOfSelectedService(Service service) {
        if (getTargetFragment() instanceof SourceSelectionCallback) {
            ((SourceSelectionCallback) getTargetFragment()).onServiceSelected(service);
        }
    }

    private void reportSessionToMonitor() {
        //Monitor
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            // Both the analytics screen name and the key for the plugin tag are looked up through
            // localization keys. The tag is added only when a plugin was resolved.
            String activityNameOnAnalytics = controller.getLocalization().getLanguage("monitor_tag_activity_androidfoldersscreen");
            Bundle extras = new Bundle();
            if (sourcePlugin != null) {
                extras.putString(controller.getLocalization().getLanguage("monitor_tag_item"), sourcePlugin.getTag());
            }
            if (monitor == null) {
                monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
            }
            // The selection is reported as a named activity resume, carrying the extras built
            // above.
            monitor.onActivityResumed(getContainerActivity(), activityNameOnAnalytics, extras);
        }
    }
}
