/*
 * Shows a folder's files in an Android list and routes row taps to the shared browser logic in
 * onFileSelected. A FileAdapter holds the current children and draws each row with its name, an
 * icon and selection marks. reloadListView computes the children with
 * computeCurrentParentFolderChildren on a background thread, behind a progress dialog shown before
 * and dismissed after. It then swaps the adapter's list and calls the asyncListViewReloadCompleted
 * hook. refreshListView only redraws the rows already held. Row icons are decoded once per
 * drawable id and then shared through cachedFilePreviews.
 */
package com.gallavio.android.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserViewController;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Android specific implementation of a FileBrowserViewController.
 *
 */
public class AndroidFileBrowserViewController extends FileBrowserViewController
        implements AdapterView.OnItemClickListener {

    private static final String TAG_LOG = AndroidFileBrowserViewController.class.getSimpleName();

    /**
     * Kept with its Android type, besides the reference passed to the superclass, so getActivity,
     * setListAdapter and getResources can be called on it.
     */
    protected AndroidFileBrowserView androidFileBrowserView;
    protected FileAdapter listAdapter;
    /**
     * Keyed by drawable resource id, so every row showing the same icon reuses one decoded bitmap.
     * Entries are only added, never replaced.
     */
    private final SparseArray<Bitmap> cachedFilePreviews = new SparseArray<Bitmap>();


    public AndroidFileBrowserViewController(AndroidFileBrowserView androidFileBrowserView,
                                            Controller controller) {
        super(androidFileBrowserView, controller);
        this.androidFileBrowserView = androidFileBrowserView;
        // getActivity() must return an attached activity here. Otherwise the constructor fails
        // before the adapter is set on the view.
        this.listAdapter = new FileAdapter(androidFileBrowserView.getActivity().getLayoutInflater());
        androidFileBrowserView.setListAdapter(listAdapter);
    }

    @Override
    protected void refreshListView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Refreshing files list view");
        }
        if (listAdapter != null) {
            // Notified as changed, so the list redraws every row from the current
            // items, for example to show new selection marks.
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void reloadListView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Reloading files list view");
        }

        // Each call starts a new task. Reloads that overlap each show their own dialog, and the
        // last one to finish sets the items.
        new ReloadListViewAsyncTask().execute();
    }

    // implementation of OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listAdapter != null) {
            // The position indexes the adapter's current list, so it matches the rows as last
            // drawn.
            File file = listAdapter.getItem(position);
            onFileSelected(file);
        }
    }

    protected Screen getContainerScreen() {
        // The container returned by the view must be a Screen, or this cast throws.
        return (Screen)androidFileBrowserView.getContainerUiScreen();
    }
    
    @Override
	protected List<File> getCurrentParentFolderChildren() {
		// Returns the adapter's own list, not a copy. It is empty until the first reload
		// completes, and after that it holds whatever the last reload produced.
		return this.listAdapter.getItems();
	}

    /**
     * Called on the UI thread after a reload has set its items, so subclasses that override it see
     * the new list.
     */
    protected void asyncListViewReloadCompleted() {
        //nothing
    }
    
    private class ReloadListViewAsyncTask extends AsyncTask<Void, Void, List<File>> {

        /**
         * -1 marks that no dialog id was obtained, so onPostExecute skips the dismiss.
         */
        private int progressDialogId = -1;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so the dialog appears before the background work
            // starts.
            String progressDialogMsg = localization.getLanguage("pulltorefresh_lblrefreshing");
            progressDialogId = displayManager.showProgressDialog(getContainerScreen(), progressDialogMsg);
        }

        @Override
        protected List<File> doInBackground(Void... params) {
            // Runs off the UI thread, so the children computation must not touch views.
            return computeCurrentParentFolderChildren();
        }

        @Override
        protected void onPostExecute(List<File> files) {
            if (progressDialogId != -1) {
                displayManager.dismissProgressDialog(getContainerScreen(), progressDialogId);
            }
            // setItems also notifies the list. This happens before the hook, so code run by the
            // hook reads the reloaded items.
            listAdapter.setItems(files);
            asyncListViewReloadCompleted();
        }

    }

    protected class FileAdapter extends BaseAdapter {

        /**
         * Fallback icons: the folder icon is used for directories, and the generic icon for files
         * whose name gives no usable extension.
         */
        private final int FILE_TYPE_ICON_FOLDER = R.drawable.folder_icon;
        private final int FILE_TYPE_ICON_GENERIC = R.drawable.openitem_imgfile_generic;

        private LayoutInflater inflater;
        /**
         * Replaced as a whole by setItems. It must not be null, because getCount calls size() on
         * it.
         */
        private List<File> files;

        public FileAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.files = new ArrayList<File>();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public File getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable across reloads or reordering.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            FileAdapter.ViewHolder vh;
            // A row is inflated only when there is no recycled view to reuse. A recycled row
            // brings back its ViewHolder through the tag, which skips the findViewById lookups.
            if (convertView == null) {
                row = inflater.inflate(R.layout.vwfilebrowseritem, parent, false);
                vh = new FileAdapter.ViewHolder(row);
                row.setTag(vh);
            } else {
                row = convertView;
                vh = (FileAdapter.ViewHolder) row.getTag();
            }

            File file = getItem(position);
            vh.nameView.setText(computeFileName(file));

            vh.iconView.setImageBitmap(getFileResource(file));

            boolean selected = isFileSelected(file);

            // Both branches set visibility explicitly, because a recycled row still carries the
            // marks of the file it showed before.
            if (!selected) {
                vh.selectedView.setVisibility(View.GONE);
                vh.checkmarkView.setVisibility(View.GONE);
            } else {
                vh.selectedView.setVisibility(View.VISIBLE);
                vh.checkmarkView.setVisibility(View.VISIBLE);
            }

            return row;
        }

        /**
         * Get the representative icon for the element. If the element is a
         * folder, the folder icon is returned. Otherwise the specific icon for
         * the element's extension. Decoded bitmaps are cached by resource id.
         */
        private Bitmap getFileResource(File file) {
            int icon = FILE_TYPE_ICON_GENERIC;
            // BitmapFactory sample size. 1 decodes at full size. 4 decodes at a quarter of the
            // width and height, so a 200x200 icon becomes 50x50.
            int sizeOfPreviewImage = 1;
            if (file.isDirectory()) {
                icon = FILE_TYPE_ICON_FOLDER;
            } else {
                int i = file.getName().lastIndexOf(".");
                // i > 0 excludes names without a dot and names whose only dot comes first. For
                // ".nomedia", i is 0, so that file keeps the generic full-size icon.
                if (i > 0) {
                    String extension = file.getName().substring(i + 1);
                    // For "photo.JPG" the extension passed on is "JPG", unchanged. The
                    // customization returns a drawable id as the content.
                    icon = (Integer) customization.getFilePreviewIcon(extension).getContent();
                    sizeOfPreviewImage = 4;
                }
            }

            // The sample size used the first time an id is decoded is the one that stays cached
            // for that id.
            if (cachedFilePreviews.get(icon) == null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sizeOfPreviewImage;
                cachedFilePreviews.put(icon, BitmapFactory.decodeResource(androidFileBrowserView.getResources(), icon, opts));
            }

            return cachedFilePreviews.get(icon);

        }


        // ---------- Public functions ----------------------------

        public void setItems(List<File> files) {
            this.files = files;
            notifyDataSetChanged();
        }

        public List<File> getItems() {
            return files;
        }


        /**
         * Caches the four child views of one row, so binding a recycled row needs no view lookups.
         */
        private class ViewHolder {
            TextView nameView;
            ImageView iconView;
            View selectedView;
            ImageView checkmarkView;

            ViewHolder(View row) {
                nameView = (TextView)row.findViewById(R.id.file_name);
                iconView = (ImageView) row.findViewById(R.id.file_icon);
                selectedView = row.findViewById(R.id.file_selected);
                checkmarkView = (ImageView)row.findViewById(R.id.file_checkmark);
            }
        }
    }


}
