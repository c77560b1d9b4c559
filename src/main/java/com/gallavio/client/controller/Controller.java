package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide holder of the app's objects: settings, texts, screens, source plugins and the
 * helpers and controllers shared by the screens. The platform builds it once; everyone else
 * reaches it through {@link #getInstance()}.
 */
public class Controller {

    /** Values shared across screens for the life of the process. */
    public enum GlobalProperty {
        PENDING_FAMILY_INVITE_TOKEN,
        /** Items another app shared, kept until the user is signed in. */
        PENDING_SHARE
    }

    /**
     * volatile, so the write in the constructor publishes to other threads the fields assigned
     * before it.
     */
    private static volatile Controller instance;

    /**
     * Static and concurrent: shared by all threads for the process's life. ConcurrentHashMap
     * rejects null keys and values, so remove an entry instead of storing null.
     */
    private static final Map<GlobalProperty, Object> globalProperties = new ConcurrentHashMap<GlobalProperty, Object>();

    private final Customization customization;
    private final Configuration configuration;
    private final Localization localization;
    private final DisplayManager displayManager;
    private final SourcePluginManager sourcePluginManager;
    private final ExternalServices externalServices;
    private final Devices devices;
    private final AppFlowNavigator appFlowNavigator;
    private final NotificationController notificationController;
    private final ServicesImportMonitor servicesImportMonitor;
    private final BandwidthSaverController bandwidthSaverController;
    private final NetworkTaskExecutor networkTaskExecutor;
    private final RefreshTrigger refreshTrigger;
    /**
     * Built lazily under this object's lock; see getSendItemScreenController.
     */
    private SendItemScreenController sendItemScreenController;
    /**
     * volatile, so a value set on one thread is seen by readers on others.
     */
    private volatile MainScreenController mainScreenController;

    /**
     * Builds the shared helpers and becomes the instance returned by {@link #getInstance()};
     * the refresh trigger is started last, once everything it reads exists.
     */
    public Controller(Customization customization, Configuration configuration, Localization localization,
                      DisplayManager displayManager, SourcePluginManager sourcePluginManager) {
        this.customization = customization;
        this.configuration = configuration;
        this.localization = localization;
        this.displayManager = displayManager;
        this.sourcePluginManager = sourcePluginManager;
        externalServices = new ExternalServices(configuration);
        devices = new Devices(configuration);
        appFlowNavigator = new AppFlowNavigator(configuration, customization);
        // These helpers receive this before construction ends. Getters of fields assigned later,
        // such as getNetworkTaskExecutor, return null inside their constructors.
        notificationController = new NotificationController(this);
        servicesImportMonitor = new ServicesImportMonitor(configuration);
        bandwidthSaverController = new BandwidthSaverController(this);
        networkTaskExecutor = new NetworkTaskExecutor();
        // Set before the refresh trigger is built, so code it runs can reach this controller
        // through getInstance. getRefreshTrigger returns null until the next line completes.
        instance = this;
        refreshTrigger = new RefreshTrigger(this);
    }

    /** The app's controller, or null before the platform has built it. */
    public static Controller getInstance() {
        return instance;
    }

    public static Map<GlobalProperty, Object> getGlobalProperties() {
        return globalProperties;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Customization getCustomization() {
        return customization;
    }

    public Localization getLocalization() {
        return localization;
    }

    public DisplayManager getDisplayManager() {
        return displayManager;
    }

    public SourcePluginManager getSourcePluginManager() {
        return sourcePluginManager;
    }

    public ExternalServices getExternalServices() {
        return externalServices;
    }

    public Devices getDevices() {
        return devices;
    }

    public AppFlowNavigator getAppFlowNavigator() {
        return appFlowNavigator;
    }

    public NotificationController getNotificationController() {
        return notificationController;
    }

    public ServicesImportMonitor getServicesImportMonitor() {
        return servicesImportMonitor;
    }

    public BandwidthSaverController getBandwidthSaverController() {
        return bandwidthSaverController;
    }

    public NetworkTaskExecutor getNetworkTaskExecutor() {
        return networkTaskExecutor;
    }

    public RefreshTrigger getRefreshTrigger() {
        return refreshTrigger;
    }

    /** The one send-item controller, shared by the share dialog and the send-item screen. */
    public synchronized SendItemScreenController getSendItemScreenController() {
        // Built on first call; the method lock makes concurrent callers share one instance.
        if (sendItemScreenController == null) {
            sendItemScreenController = new SendItemScreenController(this);
        }
        return sendItemScreenController;
    }

    /** The controller of the main screen while it exists, else null. */
    public MainScreenController getMainScreenController() {
        return mainScreenController;
    }

    public void setMainScreenController(MainScreenController mainScreenController) {
        this.mainScreenController = mainScreenController;
    }

    /** True when analytics are built in and the user allows sending them (monitor status 1). */
    public boolean isMonitorFrameworkEnabledAndAllowedByUserToSentInformation() {
        // Any monitor status other than 1 counts as not allowed.
        return customization.isMonitorFrameworkEnabled() && configuration.getMonitorStatus() == 1;
    }
}
