/*
 * Fragment that builds one thumbnail strip for each enabled, working media source, in the
 * manager's order. The strips and their plugins sit in two parallel vectors under the same index.
 * On resume each strip's metadata is loaded on its own thread and the fragment starts listening
 * for refresh messages. On pause it stops listening and pauses the strips; destroying the view
 * releases the strips and forgets them.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.AndroidSourceThumbnailsView;
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Widget;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.Enumeration;
import java.util.Vector;

/** The home widget of the main screen: a strip of the newest thumbnails for each media source. */
public class AndroidHomeView extends BasicFragment implements Widget, BusMessageHandler {

    private static final String TAG_LOG = AndroidHomeView.class.getSimpleName();

    /**
     * sourceViews.get(i) shows sourcePlugins.get(i); the two vectors are always filled and cleared
     * together so their indexes match.
     */
    private final Vector<AndroidSourceThumbnailsView> sourceViews = new Vector<AndroidSourceThumbnailsView>();
    private final Vector<SourcePlugin> sourcePlugins = new Vector<SourcePlugin>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // The view can be rebuilt after onDestroyView; clearing here keeps only the strips of this
        // layout.
        sourceViews.clear();
        sourcePlugins.clear();
        Enumeration<SourcePlugin> sources = AppInitializer.i(getActivity()).getSourcePluginManager()
                .getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            SourcePlugin plugin = sources.nextElement();
            // Sources that are not media get no strip.
            if (plugin.isMedia()) {
                AndroidSourceThumbnailsView view = new AndroidSourceThumbnailsView(this, plugin);
                sourceViews.add(view);
                sourcePlugins.add(plugin);
                list.addView(view);
            }
        }
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each strip is resumed before its data load starts.
        for (int i = 0; i < sourceViews.size(); i++) {
            sourceViews.get(i).resume();
            loadMetadata(i);
        }
        // Registered only while the fragment is resumed; onPause removes it again.
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, this);
    }

    private void loadMetadata(int i) {
        final AndroidSourceThumbnailsView view = sourceViews.get(i);
        final int sourceId = sourcePlugins.get(i).getId();
        // The application context is passed so that the query does not hold on to the activity.
        final Object context = view.getContext().getApplicationContext();
        // Each load gets its own thread, and the result is handed to the strip from that thread.
        new Thread() {
            public void run() {
                try {
                    view.setMetadata(new AndroidFullSourceQueryResultProvider(sourceId).provideQueryResult(context));
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot load the source thumbnails", e);
                }
            }
        }.start();
    }

    /** A refresh shows the sync spinners; each source done reloads its strip. */
    public void receiveMessage(BusMessage message) {
        // Example: REFRESH_STARTED turns on every spinner; SOURCE_FINISHED for the pictures plugin
        // stops and reloads only that strip; REFRESH_ENDED stops any spinners still running.
        RefreshMessage refresh = (RefreshMessage) message;
        for (int i = 0; i < sourceViews.size(); i++) {
            if (refresh.getCode() == RefreshMessage.REFRESH_STARTED) {
                sourceViews.get(i).setSyncInProgress(true);
            } else if (refresh.getRefreshablePlugin() == sourcePlugins.get(i)
                    && (refresh.getCode() == RefreshMessage.SOURCE_FINISHED || refresh.getCode() == RefreshMessage.SOURCE_FAILED)) {
                sourceViews.get(i).setSyncInProgress(false);
                loadMetadata(i);
            } else if (refresh.getCode() == RefreshMessage.REFRESH_ENDED) {
                sourceViews.get(i).setSyncInProgress(false);
            }
        }
    }

    /**
     * The bus is not asked for a separate thread for this handler.
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public void onPause() {
        // Unregistered first so that no refresh message reaches strips that are being paused.
        Bus.getInstance().unregisterMessageHandler(RefreshMessage.class, this);
        for (AndroidSourceThumbnailsView view : sourceViews) {
            view.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The strips are destroyed and both vectors are cleared together, so a later onCreateView
        // starts empty with matching indexes.
        for (AndroidSourceThumbnailsView view : sourceViews) {
            view.destroy();
        }
        sourceViews.clear();
        sourcePlugins.clear();
        super.onDestroyView();
    }
}
