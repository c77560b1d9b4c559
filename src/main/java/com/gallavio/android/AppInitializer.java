/*
 * Builds the app's shared object graph once per application context and hands its parts to the
 * rest of the app through the static i method and the getters. The constructor creates the parts
 * in dependency order: platform environment, customization, configuration, localization, display
 * manager, notification storage file, source plugin manager, then the controller that takes them
 * all. It also hooks process-wide listeners: a connectivity receiver that posts bus messages, the
 * monitor, and the presenter that puts controller notifications in the system tray. A static bus
 * handler reads whichever instance is current and flags a disabled user in that instance's
 * configuration.
 */
package com.gallavio.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.monitor.azure.AzureMonitor;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.android.source.media.video.VideoSourcePlugin;
import com.gallavio.android.source.pim.contact.ContactSyncSource;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.telus.cloudapp.R;

import java.io.File;
import java.util.Set;

/**
 * Builds the app's object graph once per process and hands out its parts.
 */
public class AppInitializer {

    private static final String TAG_LOG = AppInitializer.class.getSimpleName();

    /**
     * Channel id used both when the channel is created and when each notification is built; on
     * Android 8 and later a notification must name an existing channel to be shown, so the two
     * uses have to match.
     */
    private static final String NOTIFICATION_CHANNEL = "app";

    /**
     * The current graph. i replaces it when it sees a different application context, and the
     * handler above reads it when a message arrives.
     */
    private static AppInitializer instance;

    /**
     * A sign-in refused with 403 means the user was disabled: the welcome screen tells the user
     * at its next start.
     */
    private static final BusMessageHandler USER_DISABLED_HANDLER = new BusMessageHandler() {
        public void receiveMessage(BusMessage message) {
            // Copied to a local so that the null check and the use below see the same instance
            // even if i replaces the graph meanwhile.
            AppInitializer current = instance;
            // The cast relies on the handler being registered only for InvalidCredentialsMessage,
            // as i does; any code other than 403 is ignored.
            if (current != null && ((InvalidCredentialsMessage) message).getCode() == 403) {
                current.configuration.setUserDisabledDialog(true);
                // Saved at once so the flag is persisted, not only set in memory.
                current.configuration.save();
            }
        }

        // Returning false means the bus is not asked for a separate thread for this handler.
        public boolean runOnSeparateThread() {
            return false;
        }
    };

    /**
     * The application context the graph was built for; i compares it by identity to decide whether
     * to rebuild.
     */
    private final Context appContext;
    private final AndroidCustomization customization;
    private final AndroidLocalization localization;
    private final AndroidDisplayManager displayManager;
    private final Configuration configuration;
    private final SourcePluginManager sourcePluginManager;
    private final Controller controller;

    /**
     * The app's initializer, built on the first call of the process. A new application context
     * (a new app instance in the same VM, as under test) gets a new graph; a null context (a
     * fragment not attached yet) gets the graph already built.
     */
    public static synchronized AppInitializer i(Context context) {
        // A null context returns the existing graph without reading anything from the context.
        if (context == null && instance != null) {
            return instance;
        }
        // Falls back to the given context when it has no application context, so repeated calls
        // with the same context compare equal below.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Identity comparison: a different application context object discards the old graph and
        // builds a new one; the same object reuses the instance.
        if (instance == null || instance.appContext != appContext) {
            instance = new AppInitializer(appContext);
            // Registered after the new graph is stored, so the handler finds this instance through
            // the static field.
            Bus.getInstance().registerMessageHandler(InvalidCredentialsMessage.class, USER_DISABLED_HANDLER);
        }
        return instance;
    }

    private AppInitializer(Context appContext) {
        this.appContext = appContext;
        // Installed before any other part is built.
        PlatformEnvironment.setInstance(new PlatformEnvironmentImpl(appContext));
        customization = new AndroidCustomization(appContext);
        // The configuration keeps its files in the app's files dir and receives the device info
        // worked out from the screen layout.
        configuration = new Configuration(customization,
                appContext.getFilesDir(), createDeviceInfo());
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Building the app graph");
        }
        localization = new AndroidLocalization(appContext);
        displayManager = new AndroidDisplayManager(appContext);
        // The notification storage file is set before the controller is built.
        NotificationStorage.getInstance().setStorageFile(new File(appContext.getFilesDir(), "notifications.txt"));
        // Needs customization, configuration and localization, so it has to come after them.
        sourcePluginManager = createSourcePluginManager();
        controller = new Controller(customization, configuration, localization, displayManager, sourcePluginManager);
        // Registered on the application context, so it lives as long as the process; each
        // connectivity change posts whether the network is connected right now.
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BusService.sendMessage(new ConnectivityChangeMessage(PlatformFactory.createNetworkStatus().isConnected()));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The monitor is picked from the customization and initialised each time a graph is built.
        Monitor monitor = new MonitorHelper(customization).getMonitor();
        monitor.init(appContext);
        // The migration runs only for this monitor type, and only when the controller reports
        // monitoring enabled and allowed by the user.
        if (monitor instanceof AzureMonitor && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            ((AzureMonitor) monitor).migrateFromCapptainToAzure(appContext);
        }
        // Routes controller notifications to showSystemNotification, which uses this graph's
        // context and localization.
        NotificationController.setPresenter(new NotificationController.Presenter() {
            public void showNotification(int id, String title, String text) {
                showSystemNotification(id, title, text);
            }
        });
    }

    /** Shows a notification in the system's notification area. */
    private void showSystemNotification(int id, String title, String text) {
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; creating a channel that already exists
        // just updates its name, so calling this on each notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    localization.getLanguage("app_name"), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Auto-cancel removes the notification when it is tapped; a later call with the same id
        // replaces it.
        manager.notify(id, new NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.common_ic_notify).setContentTitle(title).setContentText(text)
                .setAutoCancel(true).build());
    }

    /**
     * Registers the sources of the customization in side-menu order (a source the customization
     * does not make available is registered as not working), then the family and folders plugins.
     */
    private SourcePluginManager createSourcePluginManager() {
        SourcePluginManager manager = new SourcePluginManager();
        Set<Integer> available = customization.getAvailableSources();
        int[] order = customization.getSourcesOrder();
        // The order array decides which ids are tried and in what order; e.g. order {16, 1, 512}
        // with available {16} registers pictures as working and contacts and music as not working.
        for (int i = 0; i < order.length; i++) {
            SourcePlugin plugin = createSourcePlugin(order[i]);
            // Ids with no plugin are left out of the manager entirely, not registered as not
            // working.
            if (plugin != null) {
                manager.addSource(plugin, available.contains(order[i]));
            }
        }
        File filesDir = appContext.getFilesDir();
        // The family source gets its own metadata store, "family_items", and the default URI that
        // the customization gives for the family plugin id.
        GallavioMediaSyncSource familySyncSource = new GallavioMediaSyncSource(
                new SourceConfig(FamilyPlugin.SAPI_DATA_TYPE, customization.getDefaultSourceUri(FamilyPlugin.ID)),
                new SapiSyncHandler(configuration), new MediaMetadata("family_items"), null);
        // The family and folders config files are both kept in the files dir.
        manager.setFamilyPlugin(new FamilyPlugin(familySyncSource,
                new RefreshablePluginConfig(new File(filesDir, "family.config"), true),
                localization.getLanguage("source_name_family")));
        manager.setFoldersSource(new FoldersPlugin("folders",
                new RefreshablePluginConfig(new File(filesDir, "folders.config"), true)));
        return manager;
    }

    /** The plugin of a source id, or null for ids that have no plugin of their own. */
    private SourcePlugin createSourcePlugin(int id) {
        // Ids 16 and 512 share MediaSourcePlugin and differ only in name; id 1 wraps a contact
        // sync source with its own sync handler.
        switch (id) {
            case 1:
                return new AndroidSourcePlugin(appContext, customization, 1, "contacts",
                        new ContactSyncSource(appContext, new SourceConfig("contacts", customization.getDefaultSourceUri(1)),
                                new SapiSyncHandler(configuration)), null);
            case 16:
                return new MediaSourcePlugin(appContext, customization, configuration, 16, "pictures");
            case 128:
                return new VideoSourcePlugin(appContext, customization, configuration);
            case 256:
                return new FileSourcePlugin(appContext, customization, configuration);
            case 512:
                return new MediaSourcePlugin(appContext, customization, configuration, 512, "music");
            default:
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "No plugin for source " + id);
                }
                return null;
        }
    }

    private Configuration.DeviceInfo createDeviceInfo() {
        // Masking screenLayout keeps only the size class; comparing with >= LARGE also counts
        // XLARGE, while undefined or smaller sizes give false.
        int screenSize = appContext.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return new Configuration.DeviceInfo("android", Build.MODEL,
                screenSize >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * The getters return the final parts built in the constructor, so they stay the same for the
     * life of this instance.
     */
    public Controller getController() {
        return controller;
    }

    public AndroidCustomization getCustomization() {
        return customization;
    }

    public AndroidDisplayManager getDisplayManager() {
        return displayManager;
    }

    public Localization getLocalization() {
        return localization;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public SourcePluginManager getSourcePluginManager() {
        return sourcePluginManager;
    }
}
