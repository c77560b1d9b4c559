/*
 * Drives one source's thumbnail grid. Four filters (label, folder, device, service) and the source
 * id choose what is loaded and how it is ordered and titled. Every filter change or relevant bus
 * message ends in reloadDataSetAndUpdateView, which recomputes the metadata on the UI thread,
 * redraws the view and may update the title. Actions on the selection copy the selected ids first
 * and then do server work on new threads. Label changes rewrite the label's whole item list on the
 * server before marking the rows on the device. saveItems must run before saveItemsTo, because the
 * picked folder comes back later.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.TaskMessage;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.FoldersOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.RefreshablePluginViewContainer;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The grid of all the items of one source, with its filters (label, folder, device, service,
 * search) and the actions on the selected items. In the selective upload screen the grid shows
 * the items of the device that are not in the account yet.
 */
public abstract class FullSourceViewController extends ThumbnailsGridViewController {

    private static final String TAG_LOG = FullSourceViewController.class.getSimpleName();

    /**
     * Compared with sourcePlugin.getId() to choose the ordering, the search filters and folder
     * support.
     */
    private static final int MUSIC_SOURCE_ID = 512;
    private static final int FILES_SOURCE_ID = 256;
    /**
     * Search columns offered only for the music source, with "ALL" first.
     */
    private static final List<String> MUSIC_SEARCH_FILTERS = Arrays.asList("ALL", MediaMetadata.TRACK_TITLE,
            MediaMetadata.TRACK_ARTIST, MediaMetadata.TRACK_ALBUM);

    protected FullSourceView view;
    protected SourcePlugin sourcePlugin;

    private Label labelFilter;
    private Folder folderFilter;
    private Device deviceFilter;
    private Service serviceFilter;
    /**
     * Written on the UI thread in reloadDataSetAndUpdateView and read through getMetadata.
     */
    private volatile Object metadata;
    /**
     * Set by saveItems and read by saveItemsTo once the folder picker answers; it starts empty.
     */
    private Vector<Long> itemsToSave = new Vector<Long>();
    /**
     * Registered in initView and unregistered in onDestroy.
     */
    private final RefreshProgressHandler refreshProgressHandler;

    protected FullSourceViewController(FullSourceView view, Controller controller) {
        super(view, controller);
        this.view = view;
        this.sourcePlugin = view.getSourcePlugin();
        this.refreshProgressHandler = new RefreshProgressHandler(view, sourcePlugin);
    }

    public abstract Object computeMetadata();

    public abstract Object computeFoldersData();

    protected abstract MediaSetView getMetadataMediaSetView();

    public abstract FolderView createFolderView();

    // ------------------------------------------------------------------------------- filters

    public boolean isFiltered() {
        // Search text is not counted here; only the four filter fields are.
        return labelFilter != null || folderFilter != null || deviceFilter != null || serviceFilter != null;
    }

    public boolean isFilteredByLabel() {
        return labelFilter != null;
    }

    public boolean isFilteredByFolder() {
        return folderFilter != null;
    }

    public boolean isFilteredByRootFolder() {
        // Relies on Folder.equals against the root folder that Folders returns.
        return folderFilter != null && folderFilter.equals(Folders.createOrRetrieveFolderRoot());
    }

    public boolean isFilteredByDevice() {
        return deviceFilter != null;
    }

    public boolean isFilteredByService() {
        return serviceFilter != null;
    }

    /**
     * Clears all four filters at once, then reloads.
     */
    public void cancelFilter() {
        labelFilter = null;
        folderFilter = null;
        deviceFilter = null;
        serviceFilter = null;
        reloadDataSetAndUpdateView();
    }

    public void cancelFilterByService() {
        serviceFilter = null;
        reloadDataSetAndUpdateView();
    }

    public void filter(Label label) {
        // The other filters are kept, so a label can combine with a device or service filter.
        labelFilter = label;
        reloadDataSetAndUpdateView();
    }

    /** The folders of the device. */
    public void filter(Device device) {
        deviceFilter = device;
        // Starting at the root folder makes backPressed treat the device's root as the top level.
        folderFilter = Folders.createOrRetrieveFolderRoot();
        reloadDataSetAndUpdateView();
    }

    /** The items imported from the service. */
    public void filter(Service service) {
        serviceFilter = service;
        reloadDataSetAndUpdateView();
    }

    public Label getLabelFilter() {
        return labelFilter;
    }

    public Folder getFolderFilter() {
        return folderFilter;
    }

    public Device getDeviceFilter() {
        return deviceFilter;
    }

    @Override
    public Service getServiceFilter() {
        return serviceFilter;
    }

    /** @return the column the search text is looked for in, chosen on the view */
    public String getFilterFromSearch() {
        return view.getSearchFromFilter();
    }

    public boolean supportsLabelFilter() {
        // Labels are offered only for media sources and folders only for the files source, neither
        // in selective upload.
        return !(this instanceof SelectiveUploadViewController) && sourcePlugin.isMedia();
    }

    public boolean supportsFolderFilter() {
        return !(this instanceof SelectiveUploadViewController) && sourcePlugin.getId() == FILES_SOURCE_ID;
    }

    @Override
    public List<String> filtersAvailable(Service service) {
        // Null for every other source.
        return sourcePlugin.getId() == MUSIC_SOURCE_ID ? MUSIC_SEARCH_FILTERS : null;
    }

    /** Back leaves multiselect or search, then goes up one folder. */
    @Override
    public boolean backPressed() {
        // The parent class handles multiselect and search first; when it consumes back, the
        // folders are not touched.
        if (super.backPressed()) {
            return true;
        }
        // Example: in folder B under A, back moves to A; at the root or with no folder filter it
        // returns false.
        if (folderFilter != null && !isFilteredByRootFolder()) {
            Tuple parent = MediaMetadataUtils.retrieveItemTuple(Long.valueOf(folderFilter.getParentId()),
                    getFoldersPlugin().getFoldersTable());
            // If the parent row is missing, a device view goes to the root and any other view
            // drops the folder filter.
            folderFilter = parent != null ? FoldersOrderedView.toFolder(parent)
                    : deviceFilter != null ? Folders.createOrRetrieveFolderRoot() : null;
            reloadDataSetAndUpdateView();
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------------- data

    public Object getMetadata() {
        return metadata;
    }

    public int getMetadataSize() {
        MediaSetView items = getMetadataMediaSetView();
        // 0 before the view has items.
        return items == null ? 0 : items.getCount();
    }

    public FoldersPlugin getFoldersPlugin() {
        return controller.getSourcePluginManager().getFoldersSource();
    }

    /** The items in display order: music by title, files by name, the others newest first. */
    public MediaOrderedView createMediaOrderedView() {
        if (sourcePlugin.getId() == MUSIC_SOURCE_ID) {
            return new MediaOrderedView(getDataTable(), MediaMetadata.TRACK_TITLE, true);
        } else if (sourcePlugin.getId() == FILES_SOURCE_ID) {
            return new MediaOrderedView(getDataTable(), MediaMetadata.NAME, true);
        }
        return new MediaOrderedView(getDataTable());
    }

    public ThumbnailViewFactory createThumbnailViewFactory() {
        return sourcePlugin.getThumbnailViewFactory();
    }

    /** The source's items; for selective upload, the device items kept out of the account. */
    public Table getDataTable() {
        // Falls back to the normal metadata table when the source has no excluded table, even in
        // selective upload.
        if (this instanceof SelectiveUploadViewController && sourcePlugin.getExcludedMetadataTable() != null) {
            return sourcePlugin.getExcludedMetadataTable();
        }
        return sourcePlugin.getMetadataTable();
    }

    @Override
    protected Table getItemsTable() {
        return getDataTable();
    }

    public Tuple getTupleForItemId(Long itemId) {
        return MediaMetadataUtils.retrieveItemTuple(itemId, getDataTable());
    }

    public void loadGridOrSearchView(boolean search) {
        view.loadGridOrSearchView(search);
    }

    /**
     * Shows the items again when a sync of the source ends, they change on the device or a download
     * of one starts or ends.
     */
    private final BusMessageHandler changesHandler = new BusMessageHandler() {
        public void receiveMessage(BusMessage message) {
            if (message instanceof DownloadTaskMessage) {
                DownloadTaskMessage dm = (DownloadTaskMessage) message;
                // Downloads of other sources and in-progress updates are ignored.
                if (dm.getSyncSource() != sourcePlugin.getSyncSource() || dm.getMessageCode() == TaskMessage.IN_PROGRESS) {
                    return;
                }
            } else if (message instanceof RefreshMessage) {
                RefreshMessage rm = (RefreshMessage) message;
                // Only the end of this plugin's refresh, finished or failed, leads to a reload.
                if (rm.getRefreshablePlugin() != sourcePlugin || (rm.getCode() != RefreshMessage.SOURCE_FINISHED
                        && rm.getCode() != RefreshMessage.SOURCE_FAILED)) {
                    return;
                }
            } else if (((MetadataBusMessage) message).getRefreshablePlugin() != sourcePlugin) {
                return;
            }
            reloadDataSetAndUpdateView();
        }

        public boolean runOnSeparateThread() {
            // The handler only schedules work on the UI thread, so it needs no thread of its own.
            return false;
        }
    };

    @Override
    public void initView() {
        // Each registration here pairs with an unregistration in onDestroy; without it the
        // destroyed controller would keep reloading on messages.
        refreshProgressHandler.register();
        BusService.registerMessageHandler(RefreshMessage.class, changesHandler);
        BusService.registerMessageHandler(MetadataBusMessage.class, changesHandler);
        BusService.registerMessageHandler(DownloadTaskMessage.class, changesHandler);
        super.initView();
    }

    @Override
    public void onDestroy() {
        refreshProgressHandler.unregister();
        BusService.unregisterMessageHandler(RefreshMessage.class, changesHandler);
        BusService.unregisterMessageHandler(MetadataBusMessage.class, changesHandler);
        BusService.unregisterMessageHandler(DownloadTaskMessage.class, changesHandler);
        super.onDestroy();
    }

    @Override
    public void reloadDataSetAndUpdateView() {
        view.runOnUIThread(new Runnable() {
            public void run() {
                // The metadata is recomputed on the UI thread before updateView reads it.
                metadata = computeMetadata();
                updateView();
                Object screen = view.getContainerUiScreen();
                // only the section shown names the screen
                if (!(screen instanceof RefreshablePluginViewContainer)
                        || ((RefreshablePluginViewContainer) screen).getCurrentRefreshableView() == view) {
                    updateActionBarTitle();
                }
            }
        });
    }

    @Override
    protected void updateView() {
        // Folders show only with a folder filter on the files source; the metadata is always shown
        // and the empty view always hidden here.
        boolean showFolders = folderFilter != null && supportsFolderFilter();
        if (showFolders) {
            view.updateFolders(computeFoldersData());
        }
        view.setFoldersActive(showFolders);
        view.setMetadataActive(true);
        view.updateMetadata(metadata);
        view.updateEmptyView(false);
    }

    /** The item opens in the source's player (screen 7) over all the items, at the tapped one. */
    @Override
    protected void openItem(ThumbnailView thumbnail) {
        new Previewer(sourcePlugin, controller).open(getQueryResultProvider(), thumbnail.getItemId());
    }

    public void onFolderClicked(FolderView folderView) {
        // Moves into the tapped folder and keeps the other filters.
        folderFilter = folderView.getFolder();
        reloadDataSetAndUpdateView();
    }

    /** Opens the settings of the service the items are filtered by, to connect it again. */
    public void viewConnectionServiceMenuOptionSelected() {
        // Nothing happens without a service filter.
        if (serviceFilter == null) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SERVICE_NAME_PARAM", serviceFilter.getServiceName());
        displayManager.showScreenFromParent(29, (Screen) view.getContainerUiScreen(), params);
    }

    protected String computeActionBarTitle() {
        // Precedence: multiselect, label, non-root folder, device, service, then the source label.
        // Example: 3 selected puts "3" in place of ${N}, and 0 shows the select prompt.
        if (isMultiSelectEnabled()) {
            int count = getSelectedItemsCount();
            return count > 0 ? StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"), "${N}",
                    String.valueOf(count)) : localization.getLanguage("actionbar_select_items");
        } else if (labelFilter != null) {
            return labelFilter.getDisplayName();
        } else if (folderFilter != null && !isFilteredByRootFolder()) {
            return folderFilter.getName();
        } else if (deviceFilter != null) {
            return deviceFilter.getDeviceDescription();
        } else if (serviceFilter != null) {
            return serviceFilter.getDisplayName();
        }
        return sourcePlugin.getLabel();
    }

    // ------------------------------------------------------------------------------- selection

    public void selectAllItems() {
        MediaSetView items = getMetadataMediaSetView();
        // Ids are added to those already selected, and null ids are skipped.
        for (int i = 0; items != null && i < items.getCount(); i++) {
            Long id = items.getItemId(i);
            if (id != null) {
                selectedItemsIds.add(id);
            }
        }
        // Select all also turns multiselect on when it was off.
        if (!isMultiSelectEnabled()) {
            setMultiSelectEnabled(true);
        }
        selectedItemsChanged();
    }

    public void unselectAllItems() {
        selectedItemsIds.clear();
        selectedItemsChanged();
    }

    public boolean areAllItemsSelected() {
        MediaSetView items = getMetadataMediaSetView();
        // An empty grid never counts as all selected.
        if (items == null || items.getCount() == 0) {
            return false;
        }
        for (int i = 0; i < items.getCount(); i++) {
            // Only the shown items are checked, so extra selected ids do not change the answer.
            if (!selectedItemsIds.contains(items.getItemId(i))) {
                return false;
            }
        }
        return true;
    }

    public int getSelectedItemsCount() {
        return selectedItemsIds.size();
    }

    public int getSelectedCopyrightedItemsCount() {
        int count = 0;
        // Counts over a copy of the selection.
        for (Long id : new Vector<Long>(selectedItemsIds)) {
            if (MediaMetadataUtils.isCopyrighted(getTupleForItemId(id))) {
                count++;
            }
        }
        return count;
    }

    public ShareDialogOption[] shareItemsDropdown(Collection<Long> itemIds, boolean hasCopyrightedItems) {
        return new ShareDialogController(new Vector<Long>(itemIds), sourcePlugin, (Screen) view.getContainerUiScreen(),
                controller, hasCopyrightedItems).getDropdownShareOptions();
    }

    /** Asks for the folder to save the items into (screen 21); its answer goes to saveItemsTo. */
    public void saveItems(Vector<Long> itemIds) {
        saveItems(itemIds, (Screen) view.getContainerUiScreen());
    }

    /** @param from the screen that gets the folder chosen */
    public void saveItems(Vector<Long> itemIds, Screen from) {
        // Kept until the folder picker answers; a second call replaces it.
        itemsToSave = itemIds;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SOURCE_PLUGIN_ID_PARAM", Integer.valueOf(sourcePlugin.getId()));
        displayManager.showScreenFromParent(21, from, params);
    }

    /** Downloads the remote items among those to save into the folder, for the gallery to show. */
    public void saveItemsTo(File folder) {
        int count = 0;
        for (Long id : itemsToSave) {
            Tuple item = getTupleForItemId(id);
            // Only remote items are downloaded. Local items and missing rows are skipped and not
            // counted.
            if (item != null && MediaMetadataUtils.isRemoteItem(item)) {
                String name = MediaMetadataUtils.getString(item, MediaMetadata.NAME);
                if (name != null) {
                    // Only the last path part is kept: "a/b/photo.jpg" becomes "photo.jpg"; empty,
                    // "." and ".." fall back to the item id, for example "42".
                    name = new File(name).getName();
                    if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
                        name = null;
                    }
                }
                controller.getNetworkTaskExecutor().scheduleItemDownload((GallavioMediaSyncSource) sourcePlugin.getSyncSource(),
                        id, new File(folder, name != null ? name : String.valueOf(id)), true);
                count++;
            }
        }
        // the tiles show the items queued to be saved
        updateView();
        // Example: 3 remote items give the saving message with the source tag and 3, and 0 gives
        // the already-on-device message.
        displayManager.showMessage((Screen) view.getContainerUiScreen(), count > 0
                ? localization.getLanguageWithNumber("multiselect_saving_items", sourcePlugin.getTag(), count)
                : localization.getLanguage("multiselect_items_already_on_device"));
    }

    /** Shares a link to the selected items (SAPI media/share) through the platform's share chooser. */
    public void sendTo() {
        // Copied before the thread starts, so later selection changes do not affect the share.
        final Vector<Long> ids = new Vector<Long>(selectedItemsIds);
        new Thread() {
            public void run() {
                try {
                    JSONObject share = new JSONObject();
                    share.put("mediatype", sourcePlugin.getSapiDataType());
                    // Items without a server id are left out of the comma-separated list.
                    share.put("ids", StringUtil.toCommaSeparatedList(guidsOf(ids)));
                    JSONObject body = new JSONObject();
                    body.put("data", share);
                    // The body is {data: {mediatype, ids}} and the link is read from
                    // data.share.url; a missing key ends in the catch.
                    String link = PropertiesHandler.query(controller.getConfiguration(), "media/share", "save", null, body, "POST")
                            .getJSONObject("data").getJSONObject("share").getString("url");
                    displayManager.shareText((Screen) view.getContainerUiScreen(),
                            localization.getLanguage("native_share_sent_to"), link);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot share the items", e);
                    displayManager.showMessage((Screen) view.getContainerUiScreen(), localization.getLanguage("send_item_failed"));
                }
            }
        }.start();
    }

    /** The server ids of the items that have one. */
    private Vector<String> guidsOf(Vector<Long> ids) {
        // Rows without a GUID add nothing, so the result can be shorter than the input.
        Vector<String> guids = new Vector<String>();
        for (Long id : ids) {
            String guid = MediaMetadataUtils.getString(getTupleForItemId(id), MediaMetadata.GUID);
            if (guid != null) {
                guids.add(guid);
            }
        }
        return guids;
    }

    /** Opens the label picker; its answer comes back through getLabelPickerResultReceiver. */
    public void addToLabelsSelected() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SOURCE_PLUGIN_ID_PARAM", Integer.valueOf(sourcePlugin.getId()));
        displayManager.showScreenFromParent(20, (Screen) view.getContainerUiScreen(), params);
    }

    public void removeFromLabelsSelected() {
        // Works on a copy of the selection; without a label filter removeFromLabel does nothing.
        removeFromLabel(new Vector<Long>(selectedItemsIds));
    }

    /** Takes the items out of the label the grid shows. */
    public void removeFromLabel(Vector<Long> ids) {
        if (labelFilter != null) {
            changeLabel(labelFilter, ids, false);
        }
    }

    public void postToFamilyHubSelected() {
        new FamilyHubActionHandler(controller).postItemsToFamilyHub(new Vector<Long>(selectedItemsIds), getDataTable(),
                sourcePlugin, (Screen) view.getContainerUiScreen());
    }

    /**
     * Puts the items selected now into the picked label, or into a new label (the selection may
     * end before the receiver is called).
     */
    public LabelPickerResultReceiver getLabelPickerResultReceiver() {
        return getLabelPickerResultReceiver(new Vector<Long>(selectedItemsIds));
    }

    /** Puts these items into the picked label, or into a new label. */
    public LabelPickerResultReceiver getLabelPickerResultReceiver(final Vector<Long> ids) {
        return new LabelPickerResultReceiver() {
            public void labelPickerResultLabelSelected(Label label, Screen fromScreen) {
                changeLabel(label, ids, true);
            }

            public void labelPickerResultCreateNewLabel(final String labelName, Screen fromScreen) {
                new Thread() {
                    public void run() {
                        try {
                            JSONObject label = new JSONObject();
                            label.put("name", labelName);
                            label.put("type", sourcePlugin.getSapiDataType());
                            // The new label's id comes from the server's answer and is needed
                            // before items can be added to it.
                            long id = saveLabel(label).getLong("id");
                            // The source's labels are read again so its label list shows the new one.
                            if (sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) {
                                ((GallavioMediaSyncSource) sourcePlugin.getSyncSource()).receiveLabels();
                            }
                            // Adds the captured ids, not the current selection.
                            changeLabel(new Label(id, labelName, labelName, false), ids, true);
                        } catch (Exception e) {
                            Log.error(TAG_LOG, "Cannot create label " + labelName, e);
                            displayManager.showMessage((Screen) view.getContainerUiScreen(),
                                    localization.getLanguage("label_create_failed"));
                        }
                    }
                }.start();
            }

            public void labelPickerResultCancelled() {
                // Cancelling only refreshes the title.
                updateActionBarTitle();
            }
        };
    }

    /** Stores the label on the server; returns the label the server answered. */
    private JSONObject saveLabel(JSONObject label) throws Exception {
        // Wraps the label as {data: {label: ...}} and returns data.label from the answer.
        JSONObject data = new JSONObject();
        data.put("label", label);
        JSONObject body = new JSONObject();
        body.put("data", data);
        return PropertiesHandler.query(controller.getConfiguration(), "label", "save", null, body, "POST")
                .getJSONObject("data").getJSONObject("label");
    }

    /**
     * Adds the items to the label (or removes them) on the server, which holds the label's item
     * list, then marks the items on the device.
     */
    private void changeLabel(final Label label, final Vector<Long> ids, final boolean add) {
        new Thread() {
            public void run() {
                try {
                    Vector<String> guids = guidsOf(ids);
                    Vector<String> params = new Vector<String>();
                    params.add("type=" + sourcePlugin.getSapiDataType());
                    // All labels of the source's type are read so the target label's current items
                    // can be kept.
                    JSONArray labels = PropertiesHandler.query(controller.getConfiguration(), "label", "get", params, null, "GET")
                            .getJSONObject("data").getJSONArray("labels");
                    JSONArray items = new JSONArray();
                    for (int i = 0; i < labels.length(); i++) {
                        JSONObject l = labels.getJSONObject(i);
                        // Ids are compared as strings. If no label matches, the list starts empty.
                        if (!String.valueOf(label.getId()).equals(l.getString("id"))) {
                            continue;
                        }
                        JSONArray current = l.optJSONArray("items");
                        for (int j = 0; current != null && j < current.length(); j++) {
                            String itemId = current.getJSONObject(j).getString("id");
                            // The given items are dropped from the current list first, so adding
                            // never duplicates them and removing keeps the rest.
                            if (!guids.contains(itemId)) {
                                items.put(current.getJSONObject(j));
                            }
                        }
                    }
                    // Example: with current g1, g2 and given g2, g3, adding sends g1, g2, g3 and
                    // removing sends g1.
                    for (int i = 0; add && i < guids.size(); i++) {
                        JSONObject item = new JSONObject();
                        item.put("id", guids.get(i));
                        items.put(item);
                    }
                    JSONObject changed = new JSONObject();
                    changed.put("id", String.valueOf(label.getId()));
                    changed.put("items", items);
                    // The device rows change only after the server save succeeds.
                    saveLabel(changed);
                    markItems(label, ids, add);
                    displayManager.showMessage((Screen) view.getContainerUiScreen(), StringUtil.replaceAll(
                            localization.getLanguage(add ? "label_items_added" : "label_items_removed"),
                            "${LABEL}", label.getDisplayName()));
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot change label " + label.getName(), e);
                    displayManager.showMessage((Screen) view.getContainerUiScreen(),
                            localization.getLanguage("label_change_failed"));
                }
                // Reloads after success and failure alike.
                reloadDataSetAndUpdateView();
            }
        }.start();
    }

    /** Records the label in the items' rows (comma-wrapped label ids). */
    private void markItems(Label label, Vector<Long> ids, boolean add) {
        // Example: label 7 gives ",7,".
        String mark = "," + label.getId() + ",";
        for (Long id : ids) {
            Tuple row = getTupleForItemId(id);
            if (row == null) {
                continue;
            }
            String labels = MediaMetadataUtils.getString(row, MediaMetadata.LABELS);
            // A null or empty value starts as "," so every id ends up wrapped in commas.
            labels = labels == null || labels.length() == 0 ? "," : labels;
            // Adding turns ",3," into ",3,7," and skips a mark already present; removing turns
            // ",3,7,9," into ",3,9,".
            if (add && labels.indexOf(mark) < 0) {
                labels = labels + label.getId() + ",";
            } else if (!add) {
                labels = StringUtil.replaceAll(labels, mark, ",");
            }
            MediaMetadata.set(row, MediaMetadata.LABELS, labels);
            // Each changed row is written back to the data table on its own.
            getDataTable().update(row);
        }
    }
}
