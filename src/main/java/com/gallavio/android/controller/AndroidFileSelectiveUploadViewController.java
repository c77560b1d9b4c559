/*
 * Turns the file browser into a selective upload picker. The filter keeps only files whose
 * extension no other media source handles and that are not yet in the file plugin's metadata
 * table. Files above the plugin's size limit cannot be selected, and trying to select one shows a
 * message. Changes to the selection drive the screen's multi-select action mode, its select all /
 * select none menu entries and its title. getSelectedItemsIds maps selected files to metadata
 * keys, importing any file that has no record yet. The container screen must be an
 * AndroidSelectiveUploadScreen, since several methods cast to it.
 */
package com.gallavio.android.controller;

import android.support.v7.view.ActionMode;
import android.view.Menu;

import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserFilter;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

public class AndroidFileSelectiveUploadViewController extends AndroidFileBrowserViewController
        implements SelectiveUploadViewController {

    private FileSourcePlugin fileSourcePlugin;

    public AndroidFileSelectiveUploadViewController(AndroidFileBrowserView androidFileBrowserView, Controller controller) {
        super(androidFileBrowserView, controller);
        // The filter reads fileSourcePlugin only when it actually filters or looks up a file, not
        // when it is created.
        setFilter(new FilesSelectiveUploadFilter());
        // The plugin registered under 256 must be a FileSourcePlugin, or this cast throws. The
        // size checks, the metadata lookups and the filter all depend on it.
        fileSourcePlugin = (FileSourcePlugin) controller.getSourcePluginManager().getSourcePlugin(256);
        hideProgressBar();
    }

    @Override
    public void selectAllItems() {
        selectAllFiles();
    }

    @Override
    public void unselectAllItems() {
        unselectAllFiles();
        // Clearing the selection also leaves multi-select mode, unlike selectAllItems, which
        // leaves the mode unchanged.
        enableMultiSelectMode(false);
    }

    @Override
    public void onFileSelected(File file) {
        // The "before" state is whether an action mode exists, while the "after" state is whether
        // any file is selected.
        boolean multiSelectEnabledBefore = ((AndroidSelectiveUploadScreen)getContainerScreen()).getActionMode() != null;

        super.onFileSelected(file);

        boolean multiSelectEnabledAfter = getSelectedItemsCount() > 0;
        // Example: no action mode, and the user taps a first file. before = false and after = 1 >
        // 0 = true, so the mode is enabled and the title is updated. Later taps with the mode
        // active give true == true, and nothing changes here.
        if (multiSelectEnabledBefore != multiSelectEnabledAfter) {
            enableMultiSelectMode(multiSelectEnabledAfter);
            updateActionBarTitle();
        }
    }

    @Override
    protected boolean isFileSelectable(File f) {
        // The size check runs first, so an oversized file is rejected whatever the base rules say.
        if (isFileSizeBiggerThanMaxAllowed(f)) {
            return false;
        }
        return super.isFileSelectable(f);
    }

    @Override
    protected void investigateFileNotSelectable(File f) {
        // Only the size reason produces a message. Files refused for any other reason are ignored
        // silently.
        if (isFileSizeBiggerThanMaxAllowed(f)) {
            tryingToUploadFileBiggerThanMaxAllowedSize();
        }
    }

    @Override
    protected void selectedItemsChanged() {
        super.selectedItemsChanged();
        updateActionModes();
        updateActionBarTitle();
    }

    @Override
    protected void asyncListViewReloadCompleted() {
        super.asyncListViewReloadCompleted();
        updateActionModes();
        updateActionBarTitle();
    }

    @Override
    protected String computeEmptyViewText() {
        return localization.getLanguage("source_placeholder_selective_upload_text_files_empty");
    }

    private boolean isFileSizeBiggerThanMaxAllowed(File f) {
        // The comparison is strict, so a file exactly at the configured maximum is still allowed.
        return f.length() > fileSourcePlugin.getConfig().getMaxItemSize();
    }

    private void tryingToUploadFileBiggerThanMaxAllowedSize() {
        // The localized text may contain ${MAX_SIZE}, which is replaced with the customization's
        // size limit formatted in MB or GB units. The size check itself uses the plugin config's
        // maximum.
        String replaceString = localization.getLanguageWithSource("multiselect_cannot_select_for_size", fileSourcePlugin.getTag());
        String maxItemSizeFormatted = StringUtil.getFormattedSize(customization.getMaxAllowedFileSizeForItems(),
                localization.getLanguage("accountsettings_unitsMB"),
                localization.getLanguage("accountsettings_unitsGB"));
        replaceString = StringUtil.replaceAll(replaceString, "${MAX_SIZE}", maxItemSizeFormatted);
        displayManager.showMessage(getContainerScreen(), replaceString);

    }

    @Override
    public boolean supportsSearchFilter() {
        return false;
    }

    @Override
    public boolean onSearchPressed() {
        return false;
    }

    @Override
    public void cancelFilter() {
    }

    @Override
    public int getSelectedIllicitItemsCount() {
        return 0;
    }

    @Override
    public boolean isFilteredBySearch() {
        return false;
    }

    @Override
    public int getSelectedItemsCount() {
        return getSelectedFiles().size();
    }

    @Override
    public boolean areAllItemsSelected() {
        // When no file is selectable, 0 == 0, so this reports all items as selected.
        return getSelectedItemsCount() == getSelectableFilesCount();
    }

    @Override
    public Collection<Long> getSelectedItemsIds() {
        // Each selected file is looked up in the metadata table. Files without a record are
        // imported first and then looked up again. A file that still has no record is left out, so
        // the result can be shorter than the selection. Calling this method writes to the metadata
        // table.
        Vector<Long> ids = new Vector<Long>();
        for (File f : getSelectedFiles()) {
            Tuple file = getTupleForFile(f);
            if (file == null) {
                addFileToDigitalLife(f);
                file = getTupleForFile(f);
            }
            if (file != null) {
                // The tuple key is expected to be a Long and is cast to one.
                Long id = (Long)file.getKey();
                ids.add(id);
            }
        }
        return ids;
    }

    @Override
    public Vector<Long> getSelectedIllicitItemsIds() {
        return new Vector<Long>(0);
    }

    @Override
    public void notifyScanCompleted() {
    }

    @Override
    public void setMultiSelectEnabled(boolean enabled) {
    }

    private void addFileToDigitalLife(File file) {
        // The handler is built with the plugin's constraints, with the bandwidth saver state
        // ignored, so importing a selected file is not blocked by that setting.
        LocalOperationsHandler localOperationsHandler = new LocalOperationsHandler(fileSourcePlugin.getMediaMetadata(), fileSourcePlugin,
                new SourceDigitalLifeConstraint(fileSourcePlugin, controller.getBandwidthSaverController(), false).setIgnoreBandwidthSaverStatus(true),
                new SourceExcludedItemsConstraint(fileSourcePlugin));

        int record = localOperationsHandler.handleImportOperation(file);
        // Import failed: fall back to a plain add
        if (record == LocalOperationsHandler.NOT_IMPORTED) {
            localOperationsHandler.handleAddOrUpdateOperation(file);
        }
    }

    private Tuple getTupleForFile(File file) {
        return MediaMetadataUtils.findItemForLocalFile(file, fileSourcePlugin.getMetadataTable());
    }

    private void hideProgressBar() {
        // The progress bar is hidden only when the container is a SelectiveUploadScreen. Other
        // containers are left alone.
        if (androidFileBrowserView.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            ((SelectiveUploadScreen) androidFileBrowserView.getContainerUiScreen()).setVisibilityOfProgressBar(false);
        }
    }

    private void updateActionModes() {
        ActionMode actionMode = ((AndroidSelectiveUploadScreen)getContainerScreen()).getActionMode();
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            if (menu != null) {
                int numberOfSelectedItemsInScreen = numberOfSelectedItemsInScreen();
                // The menu entries depend on the selected files in the current list. For example,
                // with 5 selectable files: 3 selected shows "select all", 5 selected shows "select
                // none", and more than 5 falls to the last branch and shows "select all".
                if (numberOfSelectedItemsInScreen < getSelectableFilesCount()) {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                    menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
                } else if (numberOfSelectedItemsInScreen == getSelectableFilesCount()) {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(false);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setEnabled(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(true);
                } else {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
                    menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                }
            }
        }
    }

    private int numberOfSelectedItemsInScreen() {
        int selectedInScreen = 0;
        // Only files in the current list are counted, so selections made in other folders do not
        // affect the menu.
        for (File f : listAdapter.getItems()) {
            if (getSelectedFiles().contains(f)) {
                ++selectedInScreen;
            }
        }
        return selectedInScreen;
    }

    private void updateActionBarTitle() {
        ActionMode actionMode = ((AndroidSelectiveUploadScreen)getContainerScreen()).getActionMode();
        if (actionMode != null) {
            // While the action mode is active, the title comes from computeTitle. Without it, the
            // action bar shows the plain "select items" text.
            actionMode.setTitle(computeTitle());
        } else {
            ((AndroidSelectiveUploadScreen)getContainerScreen()).getSupportActionBar().setTitle(localization.getLanguage("actionbar_select_items"));
        }
    }

    private String computeTitle() {
        String title;
        int selectedItemsCount = getSelectedItemsCount();
        if (selectedItemsCount > 0) {
            // ${N} is replaced with the count. With 3 selected, the template gets "3".
            title = StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"), "${N}", String.valueOf(selectedItemsCount));
        } else {
            title = localization.getLanguage("actionbar_select_items");
        }
        return title;
    }

    private void enableMultiSelectMode(boolean enable) {
        ((AndroidSelectiveUploadScreen)getContainerScreen()).enableMultiselectMode(enable);
    }

    /**
     * filterFile returns the file to keep it and null to drop it.
     */
    private class FilesSelectiveUploadFilter implements FileBrowserFilter {

        private Vector<String> excludedExtensions = null;

        @Override
        public File filterFile(File f) {
            if (isSupportedFile(f) && !isFileAlreadyImported(f)) {
                return f;
            }
            return null;
        }

        private boolean isSupportedFile(File f) {
            // The +1 shifts the dot's index. A name whose only dot is its first character, such as
            // ".hidden", gives 1 and is rejected.
            int i = f.getName().lastIndexOf(".") + 1;
            boolean isSupportedFile = false;

            if (i != 1) {
                String extension = f.getName().substring(i);
                isSupportedFile = isSupportedExtension(extension);
            }
            return isSupportedFile;
        }

        private boolean isSupportedExtension(String extension) {
            // The exclusion list is built on first use and then kept for this filter's lifetime,
            // so later changes to the set of working sources are not picked up.
            if (excludedExtensions == null) {
                excludedExtensions = new Vector<String>();
                fillExcludedExtensions();
            }
            // Only the candidate is lowercased. Stored extensions are compared exactly as the
            // sources returned them.
            return !excludedExtensions.contains(extension.toLowerCase());
        }

        private void fillExcludedExtensions() {
            Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getWorkingSources();
            SourcePlugin source;
            while (sources.hasMoreElements()) {
                source = sources.nextElement();
                // Skips the file plugin itself and non-media sources, so only extensions claimed
                // by other media sources are excluded from this browser.
                if (source != fileSourcePlugin && source.isMedia()) {
                    GallavioMediaSyncSource fss = (GallavioMediaSyncSource)source.getSyncSource();
                    String[] supportedExtensions = fss.getSupportedExtensions();
                    for (String supportedExtension : supportedExtensions) {
                        if (!excludedExtensions.contains(supportedExtension)) {
                            excludedExtensions.add(supportedExtension);
                        }
                    }
                }
            }
        }

        /**
         * A file that already has a metadata record counts as imported and is hidden.
         */
        private boolean isFileAlreadyImported(File file) {
            Tuple tuple = getTupleForFile(file);
            return tuple != null;
        }
    }

}
