/*
 * Drives the this-device screen. For each media source plugin it counts protected and unprotected
 * items, then pushes a message, counters, icon state and button state to the screen, and it also
 * supplies localized header texts. Counts are recomputed by updateLabel. That runs for every media
 * source in loadDataFromDb, and for a single source when the bus reports a finished scan or a
 * change to that plugin's excluded-metadata table. Bus messages only arrive between
 * registerToBusService and unregisterToBusService, and opening the selective upload screen
 * unregisters.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThisDeviceScreen;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.List;

public class ThisDeviceScreenController implements ScreenController, BusMessageHandler {
    private final ThisDeviceScreen screen;
    private final Controller controller;
    private final Configuration configuration;
    private final Localization localization;
    private final DisplayManager displayManager;
    private final UnprotectedItemsNotifier unprotectedItemsNotifier;
    
    private final SourcePluginManager sourcePluginManager;
    private final SourcePlugin sourcePluginPicture;
    private final SourcePlugin sourcePluginVideo;
    private final SourcePlugin sourcePluginMusic;


    public ThisDeviceScreenController(ThisDeviceScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        configuration = controller.getConfiguration();
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
        // Each controller gets its own notifier, which does both the item counting and the scan
        // triggering used below.
        unprotectedItemsNotifier = new UnprotectedItemsNotifier(controller);
        sourcePluginManager = controller.getSourcePluginManager();
        // 16 = pictures, 128 = videos, 512 = music
        sourcePluginPicture = controller.getSourcePluginManager().getSourcePlugin(16);
        sourcePluginVideo   = controller.getSourcePluginManager().getSourcePlugin(128);
        sourcePluginMusic   = controller.getSourcePluginManager().getSourcePlugin(512);
    }


    public void registerToBusService() {
        BusService.registerMessageHandler(ScanMessage.class, this);
        BusService.registerMessageHandler(MetadataBusMessage.class, this);
        BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }


    public void unregisterToBusService() {
        BusService.unregisterMessageHandler(ScanMessage.class, this);
        BusService.unregisterMessageHandler(MetadataBusMessage.class, this);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }

    public String getScreenTitle() {
        return controller.getLocalization().getLanguage("menu_thisDevice");
    }


    /**
     * Triggers a media scan.
     */
    public void startScan() {
        // Scan progress comes back asynchronously as ScanMessage instances on the bus and is
        // handled in receiveMessage, provided the controller is registered.
        unprotectedItemsNotifier.triggerMediaScan(false);
    }

    /**
     * Handles the scan and metadata messages received from the bus
     * @param message the message that was received
     */
    @Override
    public void receiveMessage(BusMessage message) {
        if(message instanceof ScanMessage) {
            ScanMessage sm = (ScanMessage) message;

            // Scan codes other than STARTED and COMPLETED are ignored.
            if(sm.getCode() == ScanMessage.STARTED) {
                scanStarted(sm.getSourcePlugin());
            } else if(sm.getCode() == ScanMessage.COMPLETED) {
                scanCompleted(sm.getSourcePlugin());
            }
        } else if (message instanceof MetadataBusMessage) {
            MetadataBusMessage m = (MetadataBusMessage) message;
            // Only source plugins are refreshed, and only when the message's table is the same
            // object as the plugin's excluded-metadata table (a reference comparison, not equals);
            // other metadata changes leave the screen untouched.
            if (m.getRefreshablePlugin() instanceof SourcePlugin && ((SourcePlugin) m.getRefreshablePlugin()).getExcludedMetadataTable() == m.getTable()) {
                updateLabel(m.getRefreshablePlugin().getId());
            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage){
            // Only the first message of a batch is forwarded, re-dispatched through receiveMessage
            // so it passes the same table check; an empty batch does nothing.
            List<MetadataBusMessage> messages = ((MetadataMultipleOperationsBusMessage) message).getMetadataBusMessages();
            if(!messages.isEmpty()) {
                MetadataBusMessage m = messages.get(0);
                receiveMessage(m);
            }
        }
    }

    private void scanStarted(SourcePlugin source) {
        screen.setSourceSyncInProgress(source.getId(),true);
    }

    private void scanCompleted(SourcePlugin source) {
        // Progress is cleared before recounting, so the counters shown after a scan include what
        // the scan found.
        screen.setSourceSyncInProgress(source.getId(),false);
        updateLabel(source.getId());
    }

    public int getUnsecuredItems(final int sourceId) {
        // The plugin is looked up by id on every call rather than taken from the cached fields, so
        // any source id handled by the plugin manager works here.
        return unprotectedItemsNotifier.computeUnprotectedItemsCount(controller.getSourcePluginManager().getSourcePlugin(sourceId));
    }

    public int  getSecuredItems(final int sourceId){
        return unprotectedItemsNotifier.computeProtectedItemsCount(controller.getSourcePluginManager().getSourcePlugin(sourceId));
    }

    public boolean thisDeviceHaveUnprotectedItemStateStored() {
        return configuration.thisDeviceHaveUnprotectedItem();
    }

    public String thisDeviceHeaderTitleUnsecuredText() {
        return localization.getLanguage("thisDevice_header_title_unsecured");
    }

    public String thisDeviceHeaderMessageUnsecuredText() {
        return localization.getLanguage("thisDevice_header_message_unsecured");
    }

    public String thisDeviceHeaderTitleSecuredText() {
        return localization.getLanguage("thisDevice_header_title_secured");
    }

    public String thisDeviceHeaderMessageSecuredText() {
        return localization.getLanguage("thisDevice_header_message_secured");
    }

    public String getThisDeviceSourcesRowWidgetTagPictures() {
        return sourcePluginPicture.getLabel();
    }

    public String getThisDeviceSourcesRowWidgetTagVideos() {
        return sourcePluginVideo.getLabel();
    }

    public String getThisDeviceSourcesRowWidgetTagMusic() {
        return sourcePluginMusic.getLabel();
    }

    public void showSelectiveUploadScreen(SourcePlugin plugin) {
        // After this, bus messages no longer reach this controller until registerToBusService is
        // called again, so the counts stay as they were while the upload screen is open. Analytics
        // receive the plugin tag in lower case.
        displayManager.showScreen(11, plugin);
        unregisterToBusService();
        screen.reportUploadToAnalytics(plugin.getTag().toLowerCase());
    }

    public void setCheckboxStatus(boolean isChecked) {
        if (isChecked) {
            configuration.setThisDeviceSidemenuAlertCheckBoxStatus(true);
        } else {
            configuration.setThisDeviceSidemenuAlertCheckBoxStatus(false);
        }
        // The checkbox state is persisted immediately rather than left for a later save.
        configuration.save();
    }

    @Override
    public boolean runOnSeparateThread() {
        return true;
    }

    public String getThisDeviceSourcesTitleCounter(int unprotectedItemsCount) {
        return localization.getLanguageWithNumber("thisDevice_body_source_advice_unsecure",unprotectedItemsCount);
    }

    /**
     * The checks run in order and each match overwrites message, so the last matching branch wins.
     * For example, 1 secured and 0 unsecured also matches the full-secured check below, which
     * returns with count 1; 3 secured and 2 unsecured uses the advice_secure key with 3.
     */
    public String getThisDeviceSourcesMessage(int sourceId, int securedItemsCount, int unsecuredItems) {
        String message = null;

        if (securedItemsCount == 0 && unsecuredItems == 0){
            message = localization.getLanguage("thisDevice_body_source_advice_none_found_to_secured");
        }

        if (securedItemsCount == 0 && unsecuredItems > 0){
            message =  localization.getLanguage("thisDevice_body_source_advice_none_secured");
        }

        if (securedItemsCount == 1 && unsecuredItems == 0) {
            message = localization.getLanguageWithNumber("thisDevice_body_source_full_secured", sourcePluginManager.getSourcePlugin(sourceId).getTag(), 1);
            message = StringUtil.replaceAll(message, "${N}", String.valueOf(securedItemsCount));
        }

        if (securedItemsCount > 0 && unsecuredItems == 0) {
            message = localization.getLanguageWithNumber("thisDevice_body_source_full_secured", sourcePluginManager.getSourcePlugin(sourceId).getTag(), securedItemsCount);
        }

        if (securedItemsCount > 0 && unsecuredItems > 0){
            message = localization.getLanguageWithNumber("thisDevice_body_source_advice_secure",securedItemsCount);
        }

        // Null when no branch matches, which only happens for negative counts.
        return message;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume(Screen previousScreen) {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Loads the data required by the screen from the DB
     */
    public void loadDataFromDb() {
        // Refreshes every media source, one updateLabel call and two count queries per source.
        for (int sourceId: UnprotectedItemsNotifier.MEDIA_SOURCE_IDS) {
            updateLabel(sourceId);
        }
    }

    protected void updateLabel(int sourceId) {
        // Both counts are computed before any screen update, so all four setters see the same
        // snapshot.
        int secured =  getSecuredItems(sourceId);
        int unsecured = getUnsecuredItems(sourceId);
        screen.setSourceMessage(sourceId, secured, unsecured);
        screen.setSourceTitleCounter(sourceId, unsecured);
        // The icon is highlighted when any item is unprotected; the two button flags say whether
        // there is anything secured and anything left to secure.
        screen.setSourceIconBackground(sourceId, unsecured > 0);
        screen.setSourceButtons(sourceId, secured > 0, unsecured > 0);

    }

}
