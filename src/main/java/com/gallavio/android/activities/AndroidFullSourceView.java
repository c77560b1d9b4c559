/*
 * An abstract thumbnail-grid fragment that shows one media source. Its folders and its items are
 * both fed through one wrapper adapter, and two overlay fragments, a label list and a source
 * selection list, sit in the common fragment container and can be stacked over it. The controller
 * is the parent's grid controller cast to FullSourceViewController, and it holds the filter state.
 * This class reads that state to pick which menu items to show, which placeholder to inflate and
 * how back presses unwind. setSourcePlugin must run before createAdapter, the menus or the
 * fragments, because those dereference sourcePlugin and foldersPlugin without checks. Cursor
 * updates can arrive from any thread and are posted to the UI thread.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.MetadataAdapter;
import com.gallavio.android.activities.adapter.MultipleAdapterWrapper;
import com.gallavio.android.activities.adapter.SectionedAdapter;
import com.gallavio.android.activities.adapter.TimelineSection;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.LabelPickerCallback;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SourceSelectionCallback;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.util.HashMap;
import java.util.Map;

public abstract class AndroidFullSourceView extends AndroidThumbnailsGridView
                                                   implements LabelPickerCallback, SourceSelectionCallback, FullSourceView {

	/**
	 * Log tag derived from the simple class name.
	 */
	private static final String TAG_LOG = AndroidFullSourceView.class.getSimpleName();

	/**
	 * Compared only by identity: inflateEmptyView stamps one of these onto the placeholder, and
	 * getExpectedEmptyViewTag returns the one that matches the current filter.
	 */
	private final Object ROOT_FOLDER_EMPTY_VIEW_TAG = new Object();
	private final Object FOLDER_EMPTY_VIEW_TAG      = new Object();
	private final Object SERVICE_EMPTY_VIEW_TAG      = new Object();

	/**
	 * Set by setSourcePlugin; most methods below dereference it with no null check.
	 */
	protected SourcePlugin sourcePlugin;
	protected FoldersPlugin foldersPlugin;
	/**
	 * The three adapters are built in createAdapter and cleared in onDestroy, so Runnables posted
	 * to the UI thread check them for null before use.
	 */
	protected CursorAdapter metadataAdapter;
	protected CursorAdapter foldersAdapter;
	protected MultipleAdapterWrapper fulldataAdapter;
	private AppCompatActivity appCompatActivity;
	private Controller controller;
	protected final Object lock = new Object();
	/**
	 * Overlay references stay set after the overlay is hidden; only the matching remove method
	 * clears them, and it also clears them when the fragment manager no longer holds the fragment.
	 */
	private LabelsFragment labelsFragment = null;
	private SourceSelectionFragment sourceSelectionFragment = null;
	/**
	 * Back-stack names, so onBackPressed can pop exactly the transaction that added each overlay.
	 */
	private static final String LABEL_TRANSACTION_ID = "labeltransaction";
	private static final String SOURCE_SELECTION_TRANSACTION_ID = "sourceselectiontransaction";
	/**
	 * The last service picked in onServiceSelected, kept even when it is not imported, so the
	 * session report can name it.
	 */
	private Service service;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast assumes an AppCompatActivity host; getActivity() is null while the fragment is
		// detached, which the check below allows for.
		appCompatActivity = (AppCompatActivity) getActivity();

		if (null != appCompatActivity) {
			ActionBar ab = appCompatActivity.getSupportActionBar();
			if (null != ab) {
				// The up arrow arrives as android.R.id.home and is routed to onBackPressed in
				// onOptionsItemSelected.
				ab.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

    @Override
    public void reportSessionToMonitor() {

        // The controller field is refreshed on every session report, so the later reportToMonitor
        // calls can reuse it.
        controller = AppInitializer.i(appCompatActivity).getController();

        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            Bundle params = new Bundle();

            // Each parameter is added only when its value is known, so a session before any
            // service is picked carries only the item tag.
            if (sourcePlugin != null ) {
                params.putString(controller.getLocalization().getLanguage("monitor_tag_item"),
                        sourcePlugin.getTag());
            }

            if (service != null) {
                params.putString(controller.getLocalization().getLanguage("monitor_tag_cloud"),
                        service.getServiceName());
            }

            // The inherited monitor is built on first use and then reused for later session
            // reports.
            if (monitor == null) {
                monitor = new MonitorHelper(
                        AppInitializer.i(appCompatActivity).getCustomization()).getMonitor();
            }
            monitor.onActivityResumed(appCompatActivity, params);
        }
    }

	/**
	 * Any active filter is cancelled before the label list opens, so the list starts from the
	 * unfiltered view.
	 */
	public void showLabelsFragment() {
		if (getController().isFiltered()) {
			getController().cancelFilter();
		}

		createLabelFragment();
	}

	public void showSourceSelectionFragment() {
		if (getController().isFiltered()) {
			getController().cancelFilter();
		}

		createSourceSelectionFragment();
	}

	public LabelsFragment getLabelsFragment() {
		return labelsFragment;
	}

	public SourceSelectionFragment getSourceSelectionFragment() {
		return sourceSelectionFragment;
	}

	private void createLabelFragment() {

		FragmentManager fragmentManager = getFragmentManager();

		// If the list is already visible, nothing is added. Otherwise a new fragment is built and
		// the field is repointed to it, even if an older hidden instance is still in the manager.
		if (labelsFragment != null && labelsFragment.isVisibleToUser()) {
			Log.debug(TAG_LOG, "label fragment already visible, nothing to do here!");
		} else {
			controller = AppInitializer.i(getActivity().getApplicationContext()).getController();

			labelsFragment = new LabelsFragment();
			Bundle b = new Bundle();
			// The child receives the plugin id through its arguments rather than through a direct
			// reference.
			b.putInt("SOURCE_PLUGIN_ID_PARAM", sourcePlugin.getId());
			labelsFragment.setArguments(b);
			// This fragment becomes the target, which gives the child a path back to the picker
			// callbacks this class implements.
			labelsFragment.setTargetFragment(this, 0);

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.common_fragmentcontainer, labelsFragment);
			// The named back-stack entry is what onBackPressed pops with POP_BACK_STACK_INCLUSIVE.
			fragmentTransaction.addToBackStack(LABEL_TRANSACTION_ID);
			fragmentTransaction.commit();
		}
	}

	private void createSourceSelectionFragment() {

		FragmentManager fragmentManager = getFragmentManager();

		// Same guard and construction as createLabelFragment, for the source selection overlay.
		if (sourceSelectionFragment != null && sourceSelectionFragment.isVisibleToUser()) {
			Log.debug(TAG_LOG, "source selection fragment already visible, nothing to do here!");
		} else {
			controller = AppInitializer.i(getActivity().getApplicationContext()).getController();

			sourceSelectionFragment = new SourceSelectionFragment();
			Bundle b = new Bundle();
			b.putInt("SOURCE_PLUGIN_ID_PARAM", sourcePlugin.getId());
			sourceSelectionFragment.setArguments(b);
			sourceSelectionFragment.setTargetFragment(this, 0);

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.common_fragmentcontainer, sourceSelectionFragment);
			fragmentTransaction.addToBackStack(SOURCE_SELECTION_TRANSACTION_ID);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void reportToMonitor(String tag, HashMap<String, String> paramsMap) {
        // The controller is fetched lazily, since an event may be reported before any session
        // report has set it.
        if (controller == null) {
            controller = AppInitializer.i(getActivity().getApplicationContext()).getController();
        }

        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
			// A null map leaves params null, so the event is sent with no bundle at all rather
			// than an empty one.
			Bundle params = null;
			if (paramsMap != null) {
				params = new Bundle();
				for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				    params.putString(entry.getKey(), entry.getValue());
				}
			}
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "Monitor enabled: " + tag + ", parameters: " + params);
			}
			// A new Monitor is built for each event, unlike reportSessionToMonitor, which caches
			// its monitor.
			Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();

			monitor.sendEvent(getActivity().getApplicationContext(), tag, params);
		}
	}

	@Override
	public void reportToMonitor(String tag) {
		// Every event sent through this overload carries the source tag under the localized item
		// key. It needs sourcePlugin to be set, and a controller that the lookup below returns
		// non-null.
		HashMap<String, String> paramsMap = new HashMap<String, String>();

        if (controller == null) {
            controller = AppInitializer.i(getActivity().getApplicationContext()).getController();
        }

        paramsMap.put(controller.getLocalization().getLanguage("monitor_tag_item"),
                sourcePlugin.getTag());
        reportToMonitor(tag, paramsMap);
	}

	public Adapter getMetadataAdapter() {
		return metadataAdapter;
	}

	public Adapter getFolderAdapter() {
		return foldersAdapter;
	}

	public Adapter getFullDataAdapter() {
		return fulldataAdapter;
	}

	@Override
	public void onPrepareOptionsMenu( Menu menu ) {
		super.onPrepareOptionsMenu(menu);

        if (getController() == null)
            return;

		boolean isLabelsOrSourceSelection;
		// The label overlay counts as shown while its list is displayed; the source overlay counts
		// as shown while the fragment is visible.
		isLabelsOrSourceSelection = (labelsFragment != null && labelsFragment.isLabelListBeingDisplayed()) || (sourceSelectionFragment != null && sourceSelectionFragment.isVisible());

		boolean selectiveUploadEnabled;
		selectiveUploadEnabled = !getController().isFilteredByLabel() && !getController().isFilteredByFolder() && !getController().isFilteredByRootFolder() && !getController().isFilteredByDevice() && !getController().isFilteredByService() && !isLabelsOrSourceSelection;

		// If this screen is not filtered (the user is in the full source 
		// view) we show the synchronization menu button, if the screen is 
		// filtered we mask the button, we cannot use this screen context to 
		// start a selective upload. Also, if the labels or source selection 
		// list is displayed the upload button will not be displayed.
		MenuItem item = menu.findItem(R.id.menuid_mainscreen_upload);
		if (item != null && !selectiveUploadEnabled) {
			item.setVisible(false);
		}

		boolean searchAndMultiselectEnabled;
		// This reduces to !(root && !device). With root=true and device=false it is false. With
		// root=true and device=true it is true, but the search check below still hides search
		// because device is true.
		searchAndMultiselectEnabled = getController().isFilteredByRootFolder() && !getController().isFilteredByDevice() ? false : true;

		// The search menu button is hidden when filtering by root folder 
		// (and not by device) or when filtering by device.
		item = menu.findItem(R.id.menuid_search);
		if (item != null && (!searchAndMultiselectEnabled || getController().isFilteredByDevice())) {
			item.setVisible(false);
		}

		// Multiselect mode uses the same mechanism used for the search.
		item = menu.findItem(R.id.menuid_enter_multiselect);

		if(item != null) {
			// Disable and grey out the multi select menu item if multi select can't be done
			// due to no data to act on, the labels list is displayed,
			// or the source selection list is displayed
			SpannableString mSpan = new SpannableString(item.getTitle());

			// Multiselect is also disabled when there is no metadata to act on. For example, with
			// getMetadataSize() == 0 the item is hidden even in the unfiltered view.
			if(!searchAndMultiselectEnabled || (labelsFragment != null && labelsFragment.isLabelListBeingDisplayed()) || (sourceSelectionFragment != null && sourceSelectionFragment.isVisible()) || getController().getMetadataSize() == 0) {
				item.setEnabled(false);
				item.setVisible(false);
				mSpan.setSpan(new ForegroundColorSpan(Color.GRAY), 0, mSpan.length(), 0);
			}

			// The title is reassigned in both cases; only the disabled path adds the grey span to
			// it.
			item.setTitle(mSpan);
		}

		// Show the view connection menu button only if the view is filtered by a
		// 'connected to' service exclusively.
		item = menu.findItem(R.id.menuid_viewconnection);
		if (item != null) {
			// For example, a service filter with no root folder filter shows the item, and a
			// service filter plus a root folder filter hides it.
			if (!getController().isFilteredByRootFolder() && getController().isFilteredByService())
				item.setVisible(true);
			else
				item.setVisible(false);
		}

		// Show the media route menu button only if the source plugin has a cast info.
		item = menu.findItem(R.id.media_route_menu_item);
		if (item != null) {
			// Casting is offered only when the plugin returns cast info.
			if (sourcePlugin.getItemCastInfo() != null)
				item.setVisible(true);
			else
				item.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here report true; anything else defers to the parent.
		boolean ret = true;

		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG_LOG, " Selected menu item " + item.getTitle());
		}

		switch (item.getItemId()) {
            case R.id.menuid_enter_multiselect:
                getController().setMultiSelectEnabled(true);
                break;
            case R.id.menuid_viewconnection:
                getController().viewConnectionServiceMenuOptionSelected();
                break;
            case android.R.id.home:
                // The result of onBackPressed is ignored; the up arrow is always reported as
                // handled.
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
		}

		return ret;
	}

	@Override
	public ListAdapter createAdapter() {

		// The cast throws ClassCastException for any plugin that is not a MediaSourcePlugin, so
		// concrete subclasses must bind a media source.
		metadataAdapter = ((MediaSourcePlugin)sourcePlugin).createMetadataAdapter(
				getActivity(),
				getController().createThumbnailViewFactory(),
				getController(),
				getController().getDataTable(),
				createMetadataSectionFactory()
		);

		// The controller is passed for two parameters. The folder data comes from the shared
		// folders plugin's table, so foldersPlugin must be set by this point.
		foldersAdapter = ((MediaSourcePlugin)sourcePlugin).createFoldersAdapter(
				getActivity(),
				getController(),
				getController(),
				foldersPlugin.getFoldersTable()
		);

		fulldataAdapter = new MultipleAdapterWrapper();

		// Folders are added before metadata. Both start inactive, and setFoldersActive and
		// setMetadataActive switch them on later.
		fulldataAdapter.addAdapter(foldersAdapter);
		fulldataAdapter.addAdapter(metadataAdapter);

		fulldataAdapter.setActive(foldersAdapter, false);
		fulldataAdapter.setActive(metadataAdapter, false);

		return fulldataAdapter;
	}

	/**
	 * Returns null when the ordered view has no ordering criterion, and the metadata adapter is
	 * then given no section factory.
	 */
	private MetadataAdapter.MetadataSectionFactory createMetadataSectionFactory() {

		MetadataAdapter.MetadataSectionFactory metadataSectionFactory = null;
		MediaOrderedView orderedView = getController().createMediaOrderedView();
		if (orderedView.getMediaOrderingCriterion() == null) {
			return null;
		}

		String columnName;

		columnName = orderedView.getMediaOrderingCriterion().orderColumn;

		metadataSectionFactory = createMetadataSectionFactory(columnName);

		return metadataSectionFactory;
	}

	private MetadataAdapter.MetadataSectionFactory createMetadataSectionFactory(final String columnName) {

		// One timeline section per item date, read from the ordering column
		return new MetadataAdapter.MetadataSectionFactory() {
			@Override
			public SectionedAdapter.Section createSectionForItem(Tuple item) {
				// getColIndexOrThrow throws if an item lacks the ordering column. An item whose
				// value is undefined gets a null section instead of a timeline one.
				int timestampColumnIndex = item.getColIndexOrThrow(columnName);
				Long timestamp = item.getLongFieldOrNullIfUndefined(timestampColumnIndex);
				if (timestamp != null) {
					return new TimelineSection(AndroidFullSourceView.this.localization, timestamp.longValue());
				}
				return null;
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing these makes any UI Runnable still queued after destruction return early instead
		// of touching a dead adapter.
		metadataAdapter = null;
		foldersAdapter = null;
		fulldataAdapter = null;
	}

	@Override
	public boolean onBackPressed() {
		boolean ret = true;

		Log.debug(TAG_LOG, "back pressed inside full source");

		// fragment manager
		FragmentManager fragmentManager = getFragmentManager();

		// While a search filter is active, the overlays are skipped and the press goes straight to
		// the controller.
		if (getController().isFilteredBySearch() == false) {
			// A non-null lookup means the label fragment is still attached to the manager, visible
			// or hidden.
			if (labelsFragment != null && fragmentManager.findFragmentById(labelsFragment.getId()) != null) {
				// only go back if it is in fact being displayed
				if (fragmentManager.findFragmentById(labelsFragment.getId()).isVisible()) {
					if (getController().isFiltered()) {
						getController().cancelFilter();
					}
					getActivity().supportInvalidateOptionsMenu();
					// The inclusive pop removes the label transaction and anything stacked above
					// it before the title and widget are refreshed.
					fragmentManager.popBackStackImmediate(LABEL_TRANSACTION_ID, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					getController().updateActionBarTitle();
					((AndroidMainScreen)getContainerActivity()).notifyWidgetDisplayed(sourcePlugin.getId());
					return ret;
				}
				else {
					// A label fragment that is attached but hidden, as after picking a label,
					// makes back open the list again instead of leaving the screen.
					createLabelFragment();
					return ret;
				}
			}
			else if (sourceSelectionFragment != null && !getController().isFilteredByFolder() && fragmentManager.findFragmentById(sourceSelectionFragment.getId()) != null) {
				// only go back if it is in fact being displayed
				if (fragmentManager.findFragmentById(sourceSelectionFragment.getId()).isVisible()) {
					if (getController().isFiltered()) {
						getController().cancelFilter();
					}
					getActivity().supportInvalidateOptionsMenu();
					fragmentManager.popBackStackImmediate(SOURCE_SELECTION_TRANSACTION_ID, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					getController().updateActionBarTitle();
					((AndroidMainScreen)getContainerActivity()).notifyWidgetDisplayed(sourcePlugin.getId());
					return ret;
				}
				else {
					// A hidden source selection list is reopened, and only the service filter is
					// dropped, unlike the label path, which cancels every filter.
					createSourceSelectionFragment();
					if (getController().isFiltered()) {
						getController().cancelFilterByService();
					}
					getActivity().supportInvalidateOptionsMenu();
					return ret;
				}
			}
		}

		// The controller decides first. If it does not consume the press and a filter remains, the
		// filter is cleared, search is turned off and the press counts as handled.
		ret = getController().backPressed();
		if (!ret && getController().isFiltered()) {
			getController().cancelFilter();
			thumbnailsGridViewController.setSearchActive(false);
			((AndroidMainScreen)getContainerActivity()).notifyWidgetDisplayed(sourcePlugin.getId());
			getActivity().supportInvalidateOptionsMenu();
			ret = true;
		}

		return ret;
	}

	@Override
	public void onLabelSelected(Label label) {
		// The current filter is cleared before the label filter is applied, and the list is hidden
		// afterwards.
		getController().cancelFilter();
		getController().filter(label);
		hideFragment(labelsFragment);
	}

	@Override
	public void onDeviceSelected(Device device) {
		if (sourceSelectionFragment != null) {
			// The fragment is flagged before the hide transaction is committed, and the device
			// filter is applied only after the hide.
			sourceSelectionFragment.setGoingToBeHidden(true);
		}
		hideFragment(sourceSelectionFragment);
		getController().cancelFilter();
		getController().filter(device);
	}

	@Override
	public void onServiceSelected(Service service) {
		// Stored before the import check, so the session report below names the service in both
		// branches.
		this.service = service;
		if (sourceSelectionFragment != null) {
			sourceSelectionFragment.setGoingToBeHidden(true);
		}
		// A service that is not imported for this source opens the connection screen instead of
		// filtering the view.
		if (serviceIsImported(service)) {
			hideFragment(sourceSelectionFragment);
			getController().cancelFilter();
			getController().filter(service);
		} else {
			// Open the service info screen so the user can go through the connection procedure.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("SERVICE_NAME_PARAM", service.getServiceName());
			// 29: service settings screen
			controller.getDisplayManager().showScreenFromParent(29,
					(Screen) getContainerUiScreen(), params);
		}
		// Reported whether the view was filtered or the connection screen was opened.
		reportSessionToMonitor();
	}

	private boolean serviceIsImported(Service service) {
		// Checked against the remote URI of this plugin's sync source config, which is the same
		// value getSourceMediaType returns.
		return service.getIsSourceImported(sourcePlugin.getSyncSource().getConfig().getRemoteUri());
	}

	/**
	 * Hiding keeps the fragment in the manager, so onBackPressed can still find it by id and
	 * reopen the list.
	 */
	public void hideFragment(Fragment fragment) {

		FragmentManager fragmentManager = getFragmentManager();
		if (null != fragment) {
			Fragment theFragment = fragmentManager.findFragmentById(fragment.getId());

			if (null != theFragment) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.hide(theFragment);
				fragmentTransaction.commit();
			}
		}

	}

	public void removeLabelsFragment() {

		FragmentManager fragmentManager = getFragmentManager();
		if (null != labelsFragment) {
			Fragment theFragment = fragmentManager.findFragmentById(labelsFragment.getId());
			if (null != theFragment) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(theFragment);
				fragmentTransaction.commit();
			}
			// The reference is cleared even if the manager no longer held the fragment, so the
			// next show builds a new one.
			labelsFragment = null;
		}
	}

	public void removeSourceSelectionFragment() {

		FragmentManager fragmentManager = getFragmentManager();
		if (null != sourceSelectionFragment) {
			Fragment theFragment = fragmentManager.findFragmentById(sourceSelectionFragment.getId());
			if (null != theFragment) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(theFragment);
				fragmentTransaction.commit();
			}
			sourceSelectionFragment = null;
		}
	}

	public void hideSourceSelectionFragment() {

		FragmentManager fragmentManager = getFragmentManager();
		if (null != sourceSelectionFragment) {
            // The flag is set before the hide is committed, as in onDeviceSelected.
            sourceSelectionFragment.setGoingToBeHidden(true);
			Fragment theFragment = fragmentManager.findFragmentById(sourceSelectionFragment.getId());
			if (null != theFragment) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.hide(theFragment);
				fragmentTransaction.commit();
			}
		}
	}

	@Override
	public FullSourceViewController getController() {
		// Assumes the parent was given a FullSourceViewController; any other controller type
		// throws ClassCastException here.
		return (FullSourceViewController) thumbnailsGridViewController;
	}

	@Override
	public SourcePlugin getSourcePlugin() {
		return sourcePlugin;
	}

	@Override
	public RefreshablePlugin getRefreshablePlugin() {
		// The same plugin object serves as the refreshable plugin.
		return sourcePlugin;
	}

	@Override
	public void setRefreshInProgress(final boolean value) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "setRefreshInProgress " + value + " Plugin=" + sourcePlugin.getTag());
		}

		// The spinner is looked up in the host activity on the UI thread; if the fragment is
		// detached or the toolbar has no spinner, nothing changes.
		runOnUIThread(new Runnable() {
			public void run() {
				AppCompatActivity a = (AppCompatActivity) getActivity();
				if (a != null) {
				    View progress = a.findViewById(R.id.toolbar_progress_spinner);
				    if(progress != null) {
				        progress.setVisibility(value ? View.VISIBLE : View.GONE);
				    }
				}
			}
		});
	}

	@Override
	public void runOnUIThread(Runnable r) {
		// With no container activity, the Runnable is dropped and never runs.
		Activity activity = getContainerActivity();
		if (activity != null) {
			getContainerActivity().runOnUiThread(r);
		}
	}

	/**
	 * Binds the source by id and the shared folders source; this must come before createAdapter
	 * and before any menu, fragment or monitor call.
	 */
	protected void setSourcePlugin(int sourceId) {
		AppInitializer initializer = AppInitializer.i(getContainerActivity());
		SourcePluginManager manager = initializer.getSourcePluginManager();
		sourcePlugin = manager.getSourcePlugin(sourceId);
		foldersPlugin = manager.getFoldersSource();
	}

	@Override
	protected Object getExpectedEmptyViewTag() {

		// Precedence is search, then root folder, then folder, then service, then normal. For
		// example, root folder plus service yields ROOT_FOLDER_EMPTY_VIEW_TAG, which matches the
		// branch order in inflateEmptyView.
		return getController().isFilteredBySearch() ? SEARCH_EMPTY_VIEW_TAG :
			getController().isFilteredByRootFolder() ? ROOT_FOLDER_EMPTY_VIEW_TAG :
			getController().isFilteredByFolder() ? FOLDER_EMPTY_VIEW_TAG :
			getController().isFilteredByService() ? SERVICE_EMPTY_VIEW_TAG :
			NORMAL_EMPTY_VIEW_TAG;

	}

	@Override
	protected void inflateEmptyView( ViewGroup view) {
		String title, text;
		int resId;

		if (getController().isFilteredBySearch()) {
			inflateSearchEmptyView(view);
		} else {
			View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, view);

			TextView titleView = (TextView) view.findViewById(R.id.sourceviewplaceholder_lblTitle);
			TextView textView = (TextView) view.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
			ImageView imageView = (ImageView) view.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

			// Defaults for the title and icon, which the root folder and service branches
			// override.
			title = localization.getLanguageWithSource("source_placeholder_fullview_title", sourcePlugin.getTag());
			// The placeholder icon content is expected to be an Integer resource id; anything else
			// throws on the cast.
			resId = (Integer) customization.getSourcePlaceHolderIcon(sourcePlugin.getId()).getContent();

			if (getController().isFilteredByRootFolder()) {
				text = localization.getLanguage("source_placeholder_fullview_device_text");
				// The ${PORTAL_URL} token is replaced by the portal address with its protocol
				// stripped.
				text = StringUtil.replaceAll(text, "${PORTAL_URL}", StringUtil.extractAddressFromUrl(
						customization.getPortalURL(), StringUtil.getProtocolFromUrl(customization.getPortalURL())));
				title = localization.getLanguage("source_placeholder_fullview_device_title");
				view.setTag(ROOT_FOLDER_EMPTY_VIEW_TAG);

			} else if (getController().isFilteredByFolder()) {
				text = localization.getLanguageWithSource("source_placeholder_fullview_foldertext", sourcePlugin.getTag());
				view.setTag(FOLDER_EMPTY_VIEW_TAG);

			} else if (getController().isFilteredByService()) {
				Service service = getController().getServiceFilter();
				// The title changes while an import from this service is running for this source's
				// media type.
				if (controller.getServicesImportMonitor().isImportInProgress(service, getSourceMediaType())) {
					title = localization.getLanguageWithSource("source_placeholder_fullview_servicetext_importing", sourcePlugin.getTag());
				} else {
					title = localization.getLanguageWithSource("source_placeholder_fullview_servicetext", sourcePlugin.getTag());
				}
				title = StringUtil.replaceAll(title, "${SERVICE_NAME}", service.getDisplayName());
				resId = AndroidServiceSettingsScreen.getServiceImage(service.getServiceName());
				// The service placeholder shows only a title and the service's own image, with the
				// body text left empty.
				text = "";

				view.setTag(SERVICE_EMPTY_VIEW_TAG);

			} else {
				text = localization.getLanguageWithSource("source_placeholder_fullview_text", sourcePlugin.getTag());
				view.setTag(NORMAL_EMPTY_VIEW_TAG);
			}

			titleView.setText(title);
			textView.setText(text);
			imageView.setImageResource(resId);
		}
	}

	private String getSourceMediaType() {
		return sourcePlugin.getSyncSource().getConfig().getRemoteUri();
	}

	@Override
	public void updateMetadata(Object metadata) {
		// instanceof is false for null, so a null value is logged as invalid and never reaches the
		// private overload.
		if (metadata instanceof Cursor == false) {
			Log.error(TAG_LOG, "Invalid metadata: " + metadata);
		} else {
			updateMetadata((Cursor)metadata);
		}
	}

	private void updateMetadata(final Cursor data) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "updateMetadata");
		}
		// A closed cursor is rejected before anything is posted, and the adapter keeps its current
		// cursor.
		if (data != null && data.isClosed()) {
			Log.error(TAG_LOG, "Metadata cursor is closed, view will not be updated");
			return;
		}

		runOnUIThread(new Runnable() {
			public void run() {
				if (metadataAdapter == null) {
					return;
				}
				try {
					// The same cursor only triggers a refresh. A different one is swapped in with
					// changeCursor, which in CursorAdapter also closes the previous cursor.
					boolean cursorChanged = metadataAdapter.getCursor() != data;
					if (cursorChanged) {
						metadataAdapter.changeCursor(data);
					} else {
						metadataAdapter.notifyDataSetChanged();
					}
				} catch (Throwable t) {
					Log.error(TAG_LOG, "Error while updating metadata", t);
				}
			}
		});

	}

	@Override
	public void updateFolders(Object folders) {
		if (folders instanceof Cursor == false) {
			Log.error(TAG_LOG, "Invalid folders: " + folders);
		} else {
			updateFolders((Cursor)folders);
		}
	}

	private void updateFolders(final Cursor data) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "updateFolders");
		}
		if (data != null && data.isClosed()) {
			Log.error(TAG_LOG, "Folders data cursor is closed, view will not be updated");
			return;
		}

		runOnUIThread(new Runnable() {
			public void run() {
				if (foldersAdapter == null) {
					return;
				}
				try {
					// The cursor is always swapped, but listeners are notified only while folders
					// are shown in the wrapper.
					foldersAdapter.changeCursor(data);

					if (fulldataAdapter.isActive(foldersAdapter)) {
						foldersAdapter.notifyDataSetChanged();
					}

				} catch (Throwable t) {
					Log.error(TAG_LOG, "Error while updating folders", t);
				}
			}
		});

	}

	@Override
	public void setMetadataActive(final boolean active) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "setMetadataActive: " + active);
		}

		runOnUIThread(new Runnable() {
			public void run() {
				// Checked again inside the Runnable because onDestroy may clear the wrapper
				// between the post and the run.
				if (fulldataAdapter != null) {
					fulldataAdapter.setActive(metadataAdapter, active);
				}
			}
		});
	}

	@Override
	public void setFoldersActive(final boolean active) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "setFoldersActive: " + active);
		}

		// Skips the post when the state already matches. This check reads the wrapper on the
		// calling thread, so it can be null here before createAdapter or after onDestroy.
		if (fulldataAdapter == null || fulldataAdapter.isActive(foldersAdapter) == active) {
			return;
		}

		runOnUIThread(new Runnable() {
			public void run() {
				if (fulldataAdapter != null) {
					fulldataAdapter.setActive(foldersAdapter, active);
				}
			}
		});
	}

	public void setSearchBarText(String text) {
		if (searchBar != null) {
			// The text is also submitted, not just placed in the search bar.
			searchBar.setQuery(text, true);
		}
	}

	public Service getService() {
		// Null until a service has been selected in this fragment.
		return service;
	}

}
