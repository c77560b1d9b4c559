/*
 * Runs a thumbnail grid fragment. Subclasses supply the controller, adapter, refreshable plugin
 * and refresh indicator, and this class wires the grid, empty view, search action view and filter
 * spinner to that controller. Text typed into the search view is debounced by a timer and then
 * handed to the controller's filter on the UI thread, while spinner selections re-run the filter
 * and reload the data set. The shared flags isSearchExpanded and showFilterUI decide, through
 * loadGridOrSearchView and hideGridToStartSearch, whether the "start search" panel or the filter
 * spinner is visible. The controller is created lazily and its state round-trips through a
 * serialized map, and lastFilterFromSearch caches the chosen filter key, which is reset to "ALL"
 * whenever the search is cancelled or closed.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.SectionedAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract base for grid screens: subclasses implement createController, createAdapter,
 * setRefreshInProgress and getRefreshablePlugin. Because the instance is retained across
 * configuration changes, fields such as the controller outlive the views, which are rebuilt in
 * onCreateView.
 */
public abstract class AndroidThumbnailsGridView extends BasicFragment implements ThumbnailsGridView {
    
    private static final String TAG_LOG = AndroidThumbnailsGridView.class.getSimpleName();
    
    /**
     * Identity markers stored as the empty view's tag. updateEmptyView compares them by reference
     * to tell which empty layout is currently inflated, so it rebuilds the layout only when the
     * expected kind changes.
     */
    protected final Object NORMAL_EMPTY_VIEW_TAG = new Object();
    protected final Object SEARCH_EMPTY_VIEW_TAG = new Object();
    protected final Object PICK_FROM_SOURCE_EMPTY_VIEW_TAG = new Object();

    /**
     * State attribute for the controller's state
     */
    public static final String CONTROLLER_STATE = "controller_state";

    /**
     * Copied into the controller only when onCreateView creates it, so changing this afterwards
     * does not reach an existing controller.
     */
    private boolean isSingleItemSelected = false;
    /**
     * Applied to the multiselect menu item every time the options menu is created.
     */
    private boolean isMultiSelectMenuVisible = true;
    /**
     * When true, loadGridOrSearchView switches the filter panels and the full search empty layout
     * is used; when false, loadGridOrSearchView does nothing and setSearchBarActive uses its
     * keyboard-first branch.
     */
    private boolean showFilterUI = true;
    /**
     * Set by the search view's attach-state listener and, below API level HONEYCOMB_MR1, also by
     * the expand/collapse listener; read to choose panels and menu item visibility.
     */
    private boolean isSearchExpanded = false;
    
    /**
     * Cached filter key, null until first computed. "ALL" is written here as the default key
     * whenever the search is reset.
     */
    private String lastFilterFromSearch = null;
    
    protected Controller globalController;
    protected ThumbnailsGridViewController thumbnailsGridViewController;
    protected DisplayManager displayManager;
    protected Customization customization;
    protected Localization localization;
    
    protected SearchView searchBar;
    protected GridView gridView;
    protected TextView bucketView;
    protected RelativeLayout emptyView;
    
    //search filter related view
    protected LinearLayout fullsource_filter_container;
    protected LinearLayout fullsource_filter_results;
    protected LinearLayout fullsource_filter_spinner_container;
    protected Spinner fullsource_filter_spinner;
    protected TextView fullsource_filter_text;
   
    protected MenuItem searchMenuItem;
    protected MenuItem enterMultiselectMenuItem;
    
    protected Drawable icon_action_search;
    
    private AppInitializer appInitializer;

    /**
     * Delay in milliseconds between the last keystroke and the filter run.
     */
    private static final int SEARCH_WAIT_TIME = 800;
    /**
     * Replaced on every text change because a cancelled Timer cannot schedule further tasks.
     */
    private Timer timer = new Timer();
    
    private final SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
       
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; filtering is
            // driven only by text changes.
            return false;
        }       
        @Override
        public boolean onQueryTextChange(final String newText) {
                     
              if(getController()!=null)
              {
                  // The task runs on the timer's background thread, so it posts back to the UI
                  // thread and checks the controller again there. For example, typing "ca" and
                  // then "cat" within 800 ms cancels the first task, and only "cat" is filtered,
                  // about 800 ms after the last key.
                  final TimerTask filter = new TimerTask() {
                      @Override
                      public void run() {
                          runOnUIThread(new Runnable() {
                              @Override
                              public void run() {
                                  if (getController() != null) {
                                      getController().filter(newText);
                                  }
                              }

                          });
                      }
                  };
              
                  // Restart the delay so the filter runs only after typing pauses
                  timer.cancel();
                  timer = new Timer();
                  timer.schedule(filter,SEARCH_WAIT_TIME);
               }
              // True tells the SearchView the change was handled, so it does not perform its
              // default suggestion handling.
              return true;
          }
    };
   
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        
        // App-wide services are fetched once; since the fragment is retained, they persist across
        // rotations.
        appInitializer = AppInitializer.i(getContainerActivity());
        globalController = appInitializer.getController();
        displayManager = appInitializer.getDisplayManager();
        customization = appInitializer.getCustomization();
        localization = appInitializer.getLocalization();

        setHasOptionsMenu(true);
        // The retained instance keeps the controller alive across activity recreation, which is
        // why onCreateView creates a controller only when the field is still null.
        setRetainInstance(true);
        // Syncs the refresh indicator with a refresh that may already be running when the fragment
        // is created.
        setRefreshInProgress(getRefreshablePlugin().getMonitor().isRunning());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle inState) {
        super.onCreateView(inflater, container, inState);
        
        // The layout comes from getMainViewId, so a subclass layout must contain every id looked
        // up below.
        View mainView = inflater.inflate(getMainViewId(), container, false);

        gridView = (GridView)mainView.findViewById(R.id.fullsource_gridview);
        bucketView = (TextView)mainView.findViewById(R.id.timeframebucket_lbltitle);
        emptyView=(RelativeLayout)mainView.findViewById(R.id.fullsource_emptyview);

        fullsource_filter_container = (LinearLayout) mainView.findViewById(R.id.fullsource_filter_container);
        fullsource_filter_results = (LinearLayout) mainView.findViewById(R.id.fullsource_filter_results);
        fullsource_filter_spinner_container = (LinearLayout) mainView.findViewById(R.id.fullsource_filter_spinner_container);
        fullsource_filter_spinner = (Spinner) mainView.findViewById(R.id.fullsource_filter_spinner);
        fullsource_filter_text = (TextView) mainView.findViewById(R.id.fullsource_filter_text);
  
        // Created once per retained instance; later view recreations reuse the same controller and
        // its filter state.
        if (thumbnailsGridViewController == null) {
            thumbnailsGridViewController = createController();
            thumbnailsGridViewController.setSingleItemSelected(isSingleItemSelected);
        }

        // When a search is active, its text is put back without submitting (false) and focus moves
        // to the grid. searchBar is assigned in onCreateOptionsMenu, so this applies only once the
        // menu has been built.
        if (thumbnailsGridViewController.isFilteredBySearch()
                && StringUtil.isNotNullNorEmpty(thumbnailsGridViewController.getSearchFilter())
                && searchBar != null) {
            searchBar.setQuery(thumbnailsGridViewController.getSearchFilter(), false);
            searchBar.clearFocus();
            gridView.requestFocus();
        }

        // Tapping anywhere in the spinner's container opens the spinner's dropdown.
        if (fullsource_filter_spinner_container != null && fullsource_filter_spinner != null) {
            fullsource_filter_spinner_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fullsource_filter_spinner.performClick();
                }
            });
        }
        
        ListAdapter adapter = createAdapter();
        gridView.setAdapter(adapter);
        // GridView shows emptyView by itself whenever the adapter reports no items.
        gridView.setEmptyView(emptyView);
        
        // Refresh the empty view whenever the adapter's data changes
        gridView.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }
        });

        // With bucket labels enabled and a sectioned adapter, SectionViewUpdater drives the bucket
        // label from scroll and touch events. In both branches a scroll-state change removes focus
        // from the search bar.
        if (showTimeframeBucket() && adapter instanceof SectionedAdapter) {
            final SectionViewUpdater updater = new SectionViewUpdater(bucketView, (SectionedAdapter)adapter);
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    updater.onScrollStateChanged(view, scrollState);
                    if (searchBar != null) {
                        searchBar.clearFocus();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    updater.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                
            });
            gridView.setOnTouchListener(updater);
        } else {
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (searchBar != null) {
                        searchBar.clearFocus();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });            
        }

        getActivity().closeOptionsMenu();
        
        // Initialize the view and start using the controller
        thumbnailsGridViewController.initView();

        // Fills the filter spinner for the controller's current service filter; this needs the
        // spinner view to exist in the inflated layout.
        initFilter(getController().getServiceFilter());

        return mainView;
    }

    @Override
    public void onSaveInstanceState(Bundle stateToSave) {
        super.onSaveInstanceState(stateToSave);

        // The controller writes its state into a map that is stored in the bundle as a
        // Serializable HashMap, so every value the controller puts there must itself be
        // serializable for the bundle to persist.
        Map<String,Object> controllerState = new HashMap<String, Object>();
        thumbnailsGridViewController.saveState(controllerState);
        stateToSave.putSerializable(CONTROLLER_STATE, (HashMap<String,Object>)controllerState);
    }    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // savedInstanceState is null on a first launch. Restoring relies on onCreateView having
        // created the controller, which the fragment lifecycle runs before onActivityCreated.
        if (savedInstanceState != null) {
            Map<String, Object> controllerState = (HashMap<String, Object>)savedInstanceState.getSerializable(CONTROLLER_STATE);
            if (controllerState != null) {
                thumbnailsGridViewController.restoreState(controllerState);
            }
        }
    }    

    /**
     * Overridable layout; it must provide the ids used in onCreateView.
     */
    protected int getMainViewId(){
        return R.layout.frafullsource;        
    }
    
    /**
     * Shows localized labels in the spinner, while the controller's raw keys from filtersAvailable
     * stay aligned with them by position; getSearchFromFilter and setFilterFromSearch translate
     * between the two through those positions. A null key list leaves the spinner's previous
     * adapter in place, and each call installs a fresh listener with its counter back at zero.
     */
    private void initFilter(Service serviceFilter){

        List<String> filtersAvail = getController().filtersAvailable(serviceFilter);
        
        List<String> localizedFilters = getController().getLocalizedFilters(serviceFilter);
        
        if (filtersAvail != null) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.search_filter_spinner_row, localizedFilters);
            dataAdapter.setDropDownViewResource(R.layout.search_filter_dropdown_row);

            fullsource_filter_spinner.setAdapter(dataAdapter);
        } 
        
        fullsource_filter_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first selection is fired by the spinner's initialization
            int initializationCallCount = 0;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(initializationCallCount >= 1) {
                    // Re-runs the current search text so the newly selected filter applies, then
                    // reloads the grid and hands focus back to it.
                    getController().filter(getController().getSearchFilter());
                    getController().reloadDataSetAndUpdateView();
                    
                    searchBar.clearFocus();
                    gridView.requestFocus();
                }
                initializationCallCount++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do.
            }
        });
        
    }
    
    /**
     * Moves the spinner to the position of the cached key, or of the spinner's own current key
     * when nothing is cached. Positions come from the controller's key list, and the spinner stays
     * put when the key is not found (-1). Example: keys ["ALL", "PHOTOS"] with cached "ALL"
     * selects position 0.
     */
    public void setFilterFromSearch() {
        
        if (fullsource_filter_spinner_container != null && fullsource_filter_spinner != null) {
            int index = -1;
            List<String> filtersAvail = getController().filtersAvailable(getController().getServiceFilter());
                                    
            if (filtersAvail != null) {
                if (lastFilterFromSearch != null) {
                    index = getIndex(filtersAvail, lastFilterFromSearch);
                } else {
                    index = getIndex(filtersAvail, getSearchFromFilter());
                }                
            }
            
            if (index != -1) {               
                fullsource_filter_spinner.setSelection(index);
            }
        }
    }
    
    @Override
    public String getSearchFromFilter(){
        
        // A hidden spinner with no cached key yields "ALL". Otherwise the key at the spinner's
        // selected position is read from the controller's list, or "ALL" when the controller
        // offers no filters. The result is always cached in lastFilterFromSearch before returning.
        if (fullsource_filter_spinner_container.getVisibility() == View.GONE && lastFilterFromSearch == null) {
            lastFilterFromSearch = "ALL";                  
        }
        else {                 
            if (getController().filtersAvailable(getController().getServiceFilter()) != null) {
                lastFilterFromSearch = getController().filtersAvailable(getController().getServiceFilter()).get(fullsource_filter_spinner.getSelectedItemPosition());
            }
            else {
                lastFilterFromSearch = "ALL";
            }               
        }
        return lastFilterFromSearch;
     }
    
    /**
     * Linear scan that returns the index of the last equal element, or -1 for a null list or no
     * match; elements must be non-null because equals is called on each of them.
     */
    private int getIndex(List<String> filters, String myString){
        int index = -1;
        for (int i=0;filters!=null && i<filters.size();i++){
            if (filters.get(i).equals(myString)) index=i;
        }
        return index;
    }
    
    
    @Override
    public void onDestroyOptionsMenu() {
        
        // Closing the menu resets the filter key to "ALL", moves the spinner there, cancels the
        // search, and then restores panel visibility.
        lastFilterFromSearch = "ALL";
        
        if (getController() != null) {
            setFilterFromSearch();            
            getController().cancelFilterBySearch();
        }
        
        loadGridOrSearchView();        
        super.onDestroyOptionsMenu();
        
    }

    @Override
    public void onDestroy() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroy");
        }
        // The adapter and scroll listener are detached before references are dropped. A null
        // gridView afterwards makes updateEmptyView skip its work and makes isGridViewNullOrEmpty
        // report true.
        gridView.setAdapter(null);
        gridView.setOnScrollListener(null);
        gridView=null;
        thumbnailsGridViewController.onDestroy();
        thumbnailsGridViewController=null;
        // Removes the color filter that onCreateOptionsMenu applied to the search icon.
        AndroidUtils.clearIconColorFilter(icon_action_search);
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "onConfigurationChanged");
        }
        // Closes any open options menu when the configuration changes.
        getActivity().closeOptionsMenu();        
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Activity activity = getContainerActivity();
        // Without an attached activity, no menu is built and no menu fields are assigned.
        if (activity == null) {
            return;
        }
        
        inflater.inflate(R.menu.menu_fullsource, menu);
        
        // The icon is tinted with a color filter here, and onDestroy clears that filter.
        icon_action_search = activity.getApplicationContext().getResources().getDrawable(R.drawable.ic_action_search);
        AndroidUtils.setIconColorFilter(icon_action_search);

        enterMultiselectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
        enterMultiselectMenuItem.setVisible(isMultiSelectMenuVisible);
        
        searchMenuItem = menu.findItem(R.id.menuid_search);             
        if (searchMenuItem != null) {
            searchMenuItem.setIcon(icon_action_search);
            searchBar = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            // Collapsible action view: tapping the icon expands the SearchView and fires the
            // expand listener below.
            MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT
                    | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            
            searchBar.setOnSearchClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Let the search view take the full available width
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    // Mutates the existing layout params so the search field spans the available
                    // width.
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            });
            
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Below API level HONEYCOMB_MR1 the expanded flag and panels are updated here;
                    // the attach-state listener registered below updates the same flag as well.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                        isSearchExpanded = true;
                        loadGridOrSearchView();
                    }                    

                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing always cancels the search filter. Invalidating the menu then
                    // rebuilds it, so menu item visibility and enabled state are recomputed.
                    getController().cancelFilterBySearch();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                        isSearchExpanded = false;
                        resetSearchBarStatus();
                        loadGridOrSearchView();                    
                        setRefreshInProgress(getRefreshablePlugin().getMonitor().isRunning());
                    }                                   
                    
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                    return true;
                }
            });
            
            // Attaching the action view to a window marks search as expanded and shows the "start
            // search" panel. Detaching marks it collapsed, resets the filter when no search text
            // remains, restores the grid panels and re-syncs the refresh indicator.
            searchBar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                
                @Override
                public void onViewDetachedFromWindow(View view) {
                    isSearchExpanded = false;                    
                    resetSearchBarStatus();                    
                    loadGridOrSearchView();                    
                    setRefreshInProgress(getRefreshablePlugin().getMonitor().isRunning());
                }
                
                @Override
                public void onViewAttachedToWindow(View view) {
                    isSearchExpanded = true;                    
                    loadGridOrSearchView();                    
                }
            });
            
            // setupSearchBar needs searchBar assigned above; initFilter then repopulates the
            // spinner with a fresh selection listener.
            setupSearchBar();
            styleSearchBar();

            initFilter(getController().getServiceFilter());
        }
        
        
        // Search is hidden when the grid has nothing to search through.
        if(isGridViewNullOrEmpty() && searchMenuItem!=null){
            searchMenuItem.setVisible(false);
        }
        
        setRefreshInProgress(getRefreshablePlugin().getMonitor().isRunning());
    }
    
    /**
     * Resets only when the controller holds no search text, so a pending query keeps its filter
     * selection.
     */
    private void resetSearchBarStatus() {
        if (getController() != null && getController().getSearchFilter() == null) {
            lastFilterFromSearch = "ALL";
            setFilterFromSearch();            
            getController().cancelFilterBySearch();
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {        
        super.onPrepareOptionsMenu(menu);
        
        // Restore the search filter if the search menu item exists
        if (menu.findItem(R.id.menuid_search) != null) {
            
            String filter = getController().getSearchFilter();
                        
            // When search text exists, the spinner is re-synced first. Non-empty text then
            // re-expands the search view, re-enters the query without submitting and re-runs the
            // filter, so the search survives a menu rebuild.
            if (filter != null && searchBar != null && gridView != null) {
                setFilterFromSearch();                
                MenuItem searchMenuItem = menu.findItem(R.id.menuid_search);
                if(!filter.isEmpty()){
                    
                    MenuItemCompat.expandActionView(searchMenuItem);
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                    searchView.setQuery(filter, false);
                     
                    getController().filter(filter);
                    getController().reloadDataSetAndUpdateView();
                 }
                 searchBar.clearFocus();
                 gridView.requestFocus();
            }
        }
        
        if (menu.findItem(R.id.menuid_mainscreen_upload) != null) {
            MenuItem uploadItem = menu.findItem(R.id.menuid_mainscreen_upload);
            // Upload and refresh are hidden while search is expanded. Nothing here shows them
            // again; they come back only when the menu is rebuilt.
            if (isSearchExpanded) {
                uploadItem.setVisible(!isSearchExpanded);
            }
        }
        
        
        if (menu.findItem(R.id.menuid_mainscreen_refresh) != null) {
            MenuItem refreshItem = menu.findItem(R.id.menuid_mainscreen_refresh);
            if (isSearchExpanded) {
                refreshItem.setVisible(!isSearchExpanded);
            }
        }
        
        if (menu.findItem(R.id.menuid_enter_multiselect) != null) {
            MenuItem multiSelect = menu.findItem(R.id.menuid_enter_multiselect);
            // The title is wrapped in a span so it can be greyed when the item is disabled.
            SpannableString s = new SpannableString(multiSelect.getTitle());
            //If it not isSearchExpanded it is ok, but if isSearchExpanded we need to check the gridView is showing
            if(!isSearchExpanded && gridView.getAdapter() != null && gridView.getAdapter().getCount() != 0) {                    
                multiSelect.setEnabled(true);
            }
            else {
                // In search mode or with an empty adapter, multiselect stays enabled only if the
                // empty view is hidden and there is either no controller or a non-empty query;
                // otherwise it is disabled and its title is painted gray.
                if((getController() == null || (getController().getSearchFilter() != null && !getController().getSearchFilter().isEmpty()))
                        && emptyView.getVisibility() == View.GONE){
                    multiSelect.setEnabled(true);
                }
                else {
                    multiSelect.setEnabled(false);
                    //We change the color to mimic the Android behaviour
                    s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
                }                                           
            }
            multiSelect.setTitle(s);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        Log.debug(TAG_LOG, " Selected menu item " + item.getTitle());

        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;       
        case R.id.menuid_search:
            // On the selective upload screen, the filter UI is switched off through the controller
            // before the search starts.
            if (getContainerUiScreen() instanceof AndroidSelectiveUploadScreen) {
                getController().setShowFilterUI(false);
            }     
            thumbnailsGridViewController.onSearchPressed();
            break;
        default:
            // Returning false lets the activity or other fragments handle items not listed here.
            handled = false;
            break;
        }

        return handled;
    }

    @Override
    public boolean searchPressed() {
        // Delegates to the controller and returns its result unchanged.
        return thumbnailsGridViewController.onSearchPressed();
    }   

    private void setupSearchBar() {
        // Apply filter if available
        if (thumbnailsGridViewController != null && thumbnailsGridViewController.isFilteredBySearch()
                && StringUtil.isNotNullNorEmpty(thumbnailsGridViewController.getSearchFilter())) {
            searchBar.setQuery(thumbnailsGridViewController.getSearchFilter(), false);
            searchBar.clearFocus();
            gridView.requestFocus();
        }
        if(searchBar != null) {
            // Change the search hint to show the source name
            String searchHint = localization.getLanguage("search_hint");
            // The ${SOURCE} placeholder in the localized hint is replaced by the plugin label,
            // passed through capitalizeFirsts.
            searchHint = searchHint.replace("${SOURCE}", StringUtil.capitalizeFirsts(getRefreshablePlugin().getLabel()));
            searchBar.setQueryHint(searchHint);

            // Attached only after the query restore above, so restoring the text does not schedule
            // a debounced filter run.
            searchBar.setOnQueryTextListener(onQueryTextListener);
        }
    }
    
    private void styleSearchBar() {
        if (searchBar != null) {
            final AutoCompleteTextView searchText = (AutoCompleteTextView)searchBar.findViewById(R.id.search_src_text);

            if (searchText != null) {
                searchText.setTextColor(getResources().getColor(R.color.custom_actionbar_foreground_color));
                searchText.setHintTextColor(AndroidUtils.getColorWithAlpha(getResources().getColor(R.color.custom_ActionBar_text_subtitle_color), 0.60f));
                // Make the cursor use the text color
                try {
                    // Reflection sets the private cursor drawable resource to 0, which makes the
                    // cursor follow the text color; any failure is ignored and the default cursor
                    // stays.
                    Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    mCursorDrawableRes.setAccessible(true);
                    mCursorDrawableRes.set(searchText, 0);
                } catch (Exception e) { }
            }

            final ImageView close = (ImageView)searchBar.findViewById(R.id.search_close_btn);
            if (close != null) {
                close.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Clearing the search empties the text, cancels the search, resets the
                        // filter key to "ALL" and moves the spinner there, while
                        // setSearchBarActive(true) keeps the search view expanded.
                        searchText.setText("");
                        searchBar.clearFocus();
                        gridView.requestFocus();
                        getController().cancelFilterBySearch();
                        
                        lastFilterFromSearch = "ALL";
                        setFilterFromSearch();
                        
                        setSearchBarActive(true);
                    }
                });
            }
        }

    }
    
    @Override
    public void setSearchBarActive(boolean active) {
        
         // May run before onCreateView, so a controller is created here, and onCreateView will
         // then reuse it instead of creating another.
         if(thumbnailsGridViewController == null){
             appInitializer = AppInitializer.i(getContainerActivity());
                globalController = appInitializer.getController();
                thumbnailsGridViewController = createController();
         }        
         
         
        if (thumbnailsGridViewController.supportsSearchFilter() && searchBar != null) {           
                           
            Log.debug(TAG_LOG, "setting search bar active to " + active);
            
            // Without the filter UI, activating focuses the search bar, shows the keyboard and
            // expands the view. With the filter UI, activating expands the view but hides the
            // keyboard and clears focus, so the panels stay visible. Deactivating clears the query
            // in both modes.
            if (showFilterUI == false) {
                if (active == true) {                
                    searchBar.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContainerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // Before Honeycomb
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }
                        // Honeycomb and later
                        else {
                            imm.showSoftInput(searchBar, 0);
                        }
                    }
                    MenuItemCompat.expandActionView(searchMenuItem);                 
                }
                else {
                    searchBar.setQuery("", false);
                    gridView.requestFocus();
                }
            }
            else {
                if (active) {   
                    MenuItemCompat.expandActionView(searchMenuItem); 
                    InputMethodManager imm = (InputMethodManager) getContainerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null){
                        imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                    }                       
                    searchBar.clearFocus();                   
                }
                else {
                    searchBar.setQuery("", false);
                    searchBar.clearFocus();                    
                }
                gridView.requestFocus();
    
            }
        }
    }
   
    /**
     * Default form: the panels follow isSearchExpanded.
     */
    public void loadGridOrSearchView(){
        loadGridOrSearchView(false);
    }
    
    @Override
    public void loadGridOrSearchView(final boolean forceGrid){
        
        // Posted to the UI thread so callers on other threads are safe; nothing happens without an
        // activity or when showFilterUI is false.
        runOnUIThread(new Runnable() {            
            @Override
            public void run() {
                // forceGrid or a collapsed search hides the "start search" panel; only an expanded
                // search without forceGrid shows it.
                if(showFilterUI){
                    if(forceGrid==true){
                        hideGridToStartSearch(false);
                    }
                    else {
                        if(isSearchExpanded){
                            hideGridToStartSearch(true);        
                        }
                        else {
                            hideGridToStartSearch(false);
                        }
                    }                        
                }
            }
        });
    }
    
    
    @Override
    public void hideGridToStartSearch(boolean hide){
        
        if (fullsource_filter_container != null) {
            // hide=true shows the "start search" panel with the source-specific text and hides the
            // spinner. hide=false hides the panel and shows the spinner only while search is
            // expanded; for example, expanded plus forceGrid shows the spinner without the panel.
            if (hide) {                
                if (fullsource_filter_text != null) {                    
                    fullsource_filter_text.setText(localization.getLanguageWithSource("search_start", getRefreshablePlugin().getTag()));                        
                }                
                fullsource_filter_container.setVisibility(View.VISIBLE);
                fullsource_filter_spinner_container.setVisibility(View.GONE);                                
            } else {               
                fullsource_filter_container.setVisibility(View.GONE); 
                fullsource_filter_spinner_container.setVisibility(isSearchExpanded ? View.VISIBLE:View.GONE);                
            }
        }
    }
    
    @Override
    public void runOnUIThread(Runnable runnable) {        
        Activity activity = getContainerActivity();
        // When the fragment is detached, the runnable is silently dropped.
        if (activity != null) {
            getContainerActivity().runOnUiThread(runnable);
        }
    }
    
    /**
     * Called from onCreateView, or from setSearchBarActive when no controller exists yet.
     */
    protected abstract ThumbnailsGridViewController createController();
    
    /**
     * Called on each view creation; the returned adapter gets a data observer that refreshes the
     * empty view.
     */
    protected abstract ListAdapter createAdapter();
    
    public abstract void setRefreshInProgress(boolean refreshing);
    
    public abstract RefreshablePlugin getRefreshablePlugin();
 
       
    protected void updateEmptyView() {
        updateEmptyView(false);   
}

    @Override
    public void updateEmptyView(final boolean forced) {
        runOnUIThread(new Runnable() {
            public void run() {
                // Rebuilds only when the current tag is not the expected marker (by reference) or
                // when forced. The tag starts unset, so the first call always rebuilds;
                // afterwards, a switch from normal to search, for example, clears the container
                // and inflates the search layout.
                if (gridView != null
                    && (getExpectedEmptyViewTag() != emptyView.getTag() || forced)) {

                    // Change the default empty view
                    emptyView.removeAllViews();
                    inflateEmptyView(emptyView);
                }
            }
        });
    }
    
    protected Object getExpectedEmptyViewTag() {
        // Search mode expects the search marker; every other state expects the normal marker.
        return thumbnailsGridViewController.isFilteredBySearch() ? SEARCH_EMPTY_VIEW_TAG : NORMAL_EMPTY_VIEW_TAG;
    }
        
    protected void inflateEmptyView(ViewGroup view) {
        // Only search mode inflates anything here. An override that inflates a non-search layout
        // needs to set NORMAL_EMPTY_VIEW_TAG on the container, otherwise the tag check in
        // updateEmptyView never matches and the container is cleared and refilled on every data
        // change.
        if (thumbnailsGridViewController.isFilteredBySearch()) {
            inflateSearchEmptyView(emptyView);
        }
    }
        
    protected void inflateSearchEmptyView(ViewGroup view) {
        // The filter UI mode picks the full search empty layout, otherwise the simple one; the
        // search marker is recorded afterwards either way.
        if(showFilterUI)
            View.inflate(getContainerActivity(), R.layout.vwemptysearch, view);
        else
            View.inflate(getContainerActivity(), R.layout.vwemptysearchsimple, view);
        view.setTag(SEARCH_EMPTY_VIEW_TAG);
    }
    
    /**
     * Subclasses return true to enable the bucket label, which takes effect only when the adapter
     * is a SectionedAdapter.
     */
    public boolean showTimeframeBucket() {
        return false;
    }
    
    /**
     * Takes effect only if set before onCreateView creates the controller.
     */
    public void setIsSingleItemSelected(boolean isSingleItemSelected) {
        this.isSingleItemSelected = isSingleItemSelected;
    }
    
    public void setMultiSelectMenuVisibility(boolean isMultiSelectMenuVisible) {
        this.isMultiSelectMenuVisible  = isMultiSelectMenuVisible;
    }
    
    @Override
    public boolean isSearchExpanded(){
        return isSearchExpanded;
    }
    
    /**
     * True after onDestroy has cleared the grid, or when the adapter has no items; used to hide
     * the search menu item.
     */
    public boolean isGridViewNullOrEmpty(){
               
        if (gridView == null || gridView.getAdapter().isEmpty())
            return true;
        
        return false;
    }
    
    @Override
    public void setShowFilterUI(boolean showFilterUI){
        this.showFilterUI = showFilterUI;
    } 

}
