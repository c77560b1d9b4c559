/*
 * Fragment that displays a file listing and leaves navigation and content to an
 * AndroidFileBrowserViewController. The controller is created once in onCreate, and the instance
 * is retained, so the controller and adapter survive activity recreation. Each onCreateView
 * inflates new widgets, makes the controller the list's click listener, reattaches the stored
 * adapter and then calls the controller's init. Setters called while no view exists only store the
 * adapter or drop the text.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.view.FileBrowserView;
import com.telus.cloudapp.R;

import java.io.File;

public class AndroidFileBrowserView extends BasicFragment implements FileBrowserView {

    /**
     * Kept on the fragment rather than only on the ListView, so a recreated view can be given the
     * same adapter in onCreateView.
     */
    private ListAdapter listAdapter;
    private TextView pathTextView;
    private TextView emptyTextView;
    private ListView listView;
    private AndroidFileBrowserViewController fileBrowserViewController;

    private Localization localization;

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        // We want this fragment to persist across activity recreates (rotation
        // for example)
        setRetainInstance(true);

        AppInitializer appInitializer = AppInitializer.i(getContainerActivity());
        localization = appInitializer.getLocalization();
        // Goes through the overridable factory so a subclass can supply its own controller.
        fileBrowserViewController = createFileBrowserViewController(appInitializer.getController());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        super.onCreateView(inflater, container, inState);

        View mainView = inflater.inflate(R.layout.frafilebrowser, container, false);
        pathTextView = (TextView) mainView.findViewById(R.id.frafilebrowser_path);
        emptyTextView = (TextView) mainView.findViewById(R.id.frafilebrowser_emptyview);
        listView = (ListView) mainView.findViewById(R.id.frafilebrowser_list);
        // The empty view appears whenever the adapter is null or has no items.
        listView.setEmptyView(emptyTextView);

        listView.setOnItemClickListener(fileBrowserViewController);
        // This can be null on the first creation, until setListAdapter is called.
        listView.setAdapter(listAdapter);

        // Runs on every view creation, after the list, path and empty views and the click listener
        // are in place.
        fileBrowserViewController.init();

        return mainView;
    }

    protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
        return new AndroidFileBrowserViewController(this, controller);
    }

    public AndroidFileBrowserViewController getFileBrowserViewController() {
        return this.fileBrowserViewController;
    }

    public void setPath(String path) {
        // Calls made before onCreateView has run are dropped, not queued.
        if (pathTextView != null) {
            pathTextView.setText(path);
        }
    }

    public void setEmptyViewText(String text) {
        if (emptyTextView != null) {
            emptyTextView.setText(text);
        }
    }

    public File getCurrentFolder() {
        return fileBrowserViewController != null ? fileBrowserViewController.getCurrentFolder() : null;
    }

    public void setListAdapter(ListAdapter listAdapter) {
        // Stored even without a list view, so onCreateView can apply it later.
        this.listAdapter = listAdapter;
        if (listView != null) {
            listView.setAdapter(listAdapter);
        }
    }

    public  boolean onBackPressed() {
        // Returns the controller's answer, or false when there is no controller so the caller
        // handles back itself.
        return (fileBrowserViewController != null) ? fileBrowserViewController.onBackPressed() : false;
    }
}
