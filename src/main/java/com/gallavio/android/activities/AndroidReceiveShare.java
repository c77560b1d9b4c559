/*
 * Takes in files another app shares and queues them for upload. keep stores the share intent in
 * the controller's global properties, and startKept later removes it and relaunches this activity
 * with a copy, so each share opens the screen once. onCreate turns the intent's streams into local
 * paths on the main thread, hands them to a background thread and closes at once, showing no
 * screen. That thread picks for each file a media source that accepts it and imports or adds the
 * file to that source's items. It then starts one manual refresh for all those sources and reports
 * how many items started and how many were refused.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Receives the items another app shares (SEND / SEND_MULTIPLE with EXTRA_STREAM). The splash
 * keeps the share until the main screen opens, that is until the user is signed in; then each
 * shared file joins the items of the source that takes it (as a selective upload does), those
 * sources sync so the items are uploaded, and the user is told.
 */
public class AndroidReceiveShare extends BasicActivity {

    private static final String TAG_LOG = AndroidReceiveShare.class.getSimpleName();

    /** The files source, which takes the files no other media source takes. */
    private static final int FILES_SOURCE_ID = 256;

    /** Keeps a share until the main screen opens. */
    public static void keep(Intent share) {
        Controller.getGlobalProperties().put(Controller.GlobalProperty.PENDING_SHARE, share);
    }

    /** Opens this screen for the share kept, if any. */
    public static void startKept(Context context) {
        // Removing the share rather than reading it means a second call finds nothing and opens no
        // screen.
        Object share = Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_SHARE);
        if (share instanceof Intent) {
            Intent intent = new Intent((Intent) share).setClass(context, AndroidReceiveShare.class);
            // NEW_TASK lets any Context, not only an activity, start the screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Controller controller = AppInitializer.i(this).getController();
        // The streams are resolved before the thread starts; the thread only receives the finished
        // list and the controller.
        final Vector<File> files = sharedFiles(getIntent());
        new Thread() {
            public void run() {
                upload(controller, files);
            }
        }.start();
        // The activity finishes right away, so the upload thread outlives it and uses only the
        // controller and files it was given.
        finish();
    }

    private Vector<File> sharedFiles(Intent intent) {
        ArrayList<Parcelable> streams = new ArrayList<Parcelable>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Parcelable> all = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (all != null) {
                streams.addAll(all);
            }
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            streams.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        Vector<File> files = new Vector<File>();
        for (Parcelable stream : streams) {
            Uri uri = (Uri) stream;
            // A file: URI gives its path directly; other URIs, such as content: ones, go through
            // AndroidMediaUtils, and that may return null.
            String path = "file".equals(uri.getScheme()) ? uri.getPath()
                    : new AndroidMediaUtils(getApplicationContext()).getFilePathFromUri(uri);
            // A path inside the app's own data directory is dropped just like one that could not
            // be resolved.
            if (path != null && isPrivate(path)) {
                path = null;
            }
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Shared item " + uri + " is " + path);
            }
            // An unresolved or private item still becomes an entry, with an empty path, so it
            // counts in the totals that upload reports.
            files.add(new File(path != null ? path : ""));
        }
        return files;
    }

    /** Whether the path lies within this app's own data directory. */
    private boolean isPrivate(String path) {
        try {
            // The trailing separator keeps a sibling directory whose name only begins like the
            // data directory from matching the prefix. Canonical paths resolve ".." and symbolic
            // links, so dataDir/../other is compared as the folder it really names.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(dataDir);
        } catch (IOException e) {
            // A path that cannot be made canonical counts as private, so the item is dropped.
            return true;
        }
    }

    /** Adds each file to its source's items, syncs those sources and tells the user. */
    private static void upload(Controller controller, Vector<File> files) {
        Localization localization = controller.getLocalization();
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        // refused counts the files no source took; files.size() - refused are the ones queued.
        int refused = 0;
        for (File file : files) {
            SourcePlugin source = sourceFor(controller, file);
            if (source == null) {
                refused++;
                continue;
            }
            LocalOperationsHandler handler = new LocalOperationsHandler(new MediaMetadata(source.getMetadataTable()),
                    source, new SourceDigitalLifeConstraint(source, controller.getBandwidthSaverController(), false)
                            .setIgnoreBandwidthSaverStatus(true),
                    new SourceExcludedItemsConstraint(source));
            // An import is tried first. Only when the handler reports NOT_IMPORTED is the file
            // added or updated as an item of the source instead.
            if (handler.handleImportOperation(file) == LocalOperationsHandler.NOT_IMPORTED) {
                handler.handleAddOrUpdateOperation(file);
            }
            // Each source is synced once, however many files went to it.
            if (!plugins.contains(source)) {
                plugins.add(source);
            }
        }
        // Example: 5 files with 2 refused show the not-uploadable message with 2 and the started
        // message with 3. With all 5 refused, no sync starts and only the first message shows.
        // With no files, nothing shows.
        if (refused > 0) {
            controller.getDisplayManager().showMessage(null,
                    localization.getLanguageWithNumber("selective_upload_items_not_uploadable", refused));
        }
        if (!plugins.isEmpty()) {
            controller.getRefreshTrigger().start(RefreshTrigger.MANUAL, plugins);
            controller.getDisplayManager().showMessage(null,
                    localization.getLanguageWithNumber("selective_upload_started", files.size() - refused));
        }
    }

    /** The media source that takes the file (the files source last), or null when none does. */
    private static SourcePlugin sourceFor(Controller controller, File file) {
        SourcePlugin result = null;
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            // Sources without a metadata table are skipped. Once a source other than the files
            // source is chosen, the condition rejects every later one; while the choice is the
            // files source, a later source that allows the file replaces it. So with enabled
            // sources [files, pictures] and a photo both allow, pictures wins; the files source is
            // kept only when no other media source allows the file.
            if (source.isMedia() && source.getMetadataTable() != null
                    && (result == null || result.getId() == FILES_SOURCE_ID)
                    && new SourceDigitalLifeConstraint(source, controller.getBandwidthSaverController(), false).allows(file)) {
                result = source;
            }
        }
        return result;
    }
}
