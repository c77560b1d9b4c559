/*
 * Lets the user pick several items from one source plugin and returns their ids to the calling
 * activity. The source id arrives as an int extra; onCreate resolves the plugin from it and hosts
 * a one-page ViewPager whose only page is a thumbnail grid fragment in multi-select mode. That
 * fragment is kept in pickItemsGridView by both getItem and instantiateItem. Its nested controller
 * turns taps into selections, keeps the action bar title in step with the selection count and
 * rebuilds the options menu. The Done item then packs the selected ids as a long array into the
 * result intent and finishes.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Activity to use when items must be selected
 */
public class AndroidPickItemsFromSource extends BasicFragmentActivity implements Screen {

    /**
     * Also used as the prefix of both extra keys, which keeps them specific to this activity.
     */
    private static final String TAG_LOG = AndroidPickItemsFromSource.class.getSimpleName();

    /**
     * Extra holding the int source id, read from the starting intent and echoed back in the result
     * intent.
     */
    public static final String REQUEST_PICK_ITEMS_SOURCE_ID = TAG_LOG + "_sourceId";
    
    /**
     * Extra holding the selected item ids as a long array.
     */
    public static final String RESULT_ITEM_IDS = TAG_LOG + "_itemIds";

    /**
     * Holds the fallback until readIntentExtras runs, which uses the same value when the extra is
     * missing.
     */
    private int sourceId = 16;
    private SourcePlugin sourcePlugin;
    private PickItemFromSourceThumbnailsGridView pickItemsGridView;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private Localization localization;
    private Controller globalController;
    private AppInitializer appInitializer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);                               
        // Must run before the plugin lookup below, because that lookup uses sourceId.
        readIntentExtras(getIntent());

        setContentView(R.layout.actpickitemsfromsource);
        appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();
        globalController = appInitializer.getController();
        // If no plugin matches sourceId this is null, and the adapter then has no fragment to show
        // for its only page.
        sourcePlugin = globalController.getSourcePluginManager().getSourcePlugin(sourceId);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.actpickitems_view_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

    }

    private void readIntentExtras(Intent intent) {

        sourceId = intent.getIntExtra(REQUEST_PICK_ITEMS_SOURCE_ID, 16);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Home behaves like Back, and Done returns the selection; other items go to the base
        // class.
        switch (item.getItemId()) {
            case android.R.id.home:
                    onBackPressed();
                break;
            case R.id.menuid_pick_items_from_source_done:
                    onDonePressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    
    private void onDonePressed() {
        setResultAndFinish();
    }

    /**
     * Pager adapter with a single page showing the items of the source.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Stays null for any position other than 0, and for 0 when the plugin was not found.
            Fragment fragment = null;
            switch (i) {
                case 0:
                    //Shows the items of the requested source
                    if (sourcePlugin != null) {
                        pickItemsGridView = new PickItemFromSourceThumbnailsGridView();
                        // The grid is set up before the pager attaches it: multi-select, no
                        // multi-select menu and no filter UI.
                        pickItemsGridView.setSourcePlugin(sourceId);
                        pickItemsGridView.setIsSingleItemSelected(false);
                        pickItemsGridView.setMultiSelectMenuVisibility(false);
                        pickItemsGridView.setShowFilterUI(false);
                        fragment = pickItemsGridView;
                    }
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Exactly one page, the item grid.
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A restored fragment does not go through getItem, so the outer field is set here too.
            Object item = super.instantiateItem(container, position);
            if (item instanceof PickItemFromSourceThumbnailsGridView) {
                pickItemsGridView = (PickItemFromSourceThumbnailsGridView) item;
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The single page has no title.
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as visible with the display manager and then re-shows its last
        // crouton, on every resume.
        AppInitializer.i(this).getDisplayManager().addVisibleActivityOnStack(this);
        AppInitializer.i(this).getDisplayManager().showLastCrouton();
    }

    public static class PickItemFromSourceThumbnailsGridView extends AndroidChronologicalSourceView {

        public PickItemFromSourceThumbnailsGridView() {
            // Needed so the framework calls this fragment's onCreateOptionsMenu.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The Done item exists only while multi-select is on. The controller invalidates the
            // menu on entering and leaving that mode, so this check is re-run.
            if (getController().isMultiSelectEnabled()) {
                inflater.inflate(R.menu.menu_pick_items_from_source, menu);
            }
        }

        @Override
        protected FullSourceViewController createController() {
            return new PickItemFromSourceThumbnailsGridViewController(this, globalController);
        }

        @Override
        protected void inflateEmptyView(ViewGroup fullsourceview) {
            // Inflates the placeholder layout into the given group, so the lookups below search
            // that group.
            View.inflate(this.getContainerActivity(), R.layout.vwsourceviewplaceholderbig, fullsourceview);

            TextView lblTitle = (TextView) fullsourceview.findViewById(R.id.sourceviewplaceholder_lblTitle);
            TextView lblText = (TextView) fullsourceview.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            ImageView img = (ImageView) fullsourceview.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

            String title = localization.getLanguage("source_placeholder_fullview_pickitem_title");
            // The placeholder icon's content is cast to an Integer and used as an image resource
            // id.
            int placeholder = (Integer) customization.getSourcePlaceHolderIcon(sourcePlugin.getId()).getContent();
            String text = localization.getLanguage("source_placeholder_fullview_pickitem_text");

            // Tags the group with the value getExpectedEmptyViewTag returns, so the two have to
            // stay equal.
            fullsourceview.setTag(PICK_FROM_SOURCE_EMPTY_VIEW_TAG);
            lblTitle.setText(title);
            lblText.setText(text);
            img.setImageResource(placeholder);
        }

        @Override
        protected Object getExpectedEmptyViewTag() {
            return PICK_FROM_SOURCE_EMPTY_VIEW_TAG;
        }

    }

    public static class PickItemFromSourceThumbnailsGridViewController extends AndroidChronologicalFullViewController {

        public PickItemFromSourceThumbnailsGridViewController(FullSourceView view, Controller controller) {
            super(view, controller);

        }

        @Override
        public void onThumbnailClicked(ThumbnailView tv) {         
             //a click on an unselected item selects it, as a long click does
             if(!isItemSelected(tv.getItemId())){
                 onThumbnailLongClicked(tv);
             }else{
               super.onThumbnailClicked(tv);
             }

        }

        @Override
        protected void onEnterMultiSelectMode() {
            ((Fragment) view).getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        protected void onExitMultiSelectMode() {
            super.onExitMultiSelectMode();
            ((Fragment) view).getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        protected String computeActionBarTitle() {
            // With 3 selected, "${N}" in the items-selected text becomes "3". With 0 selected, the
            // select-items prompt is shown instead.
            int selectedItems = this.getSelectedItemsIds().size();

            String zeroItemsSelectedString = localization.getLanguage("actionbar_select_items");
            String nItemsSelectedString = localization.getLanguage("actionbar_items_selected");
            nItemsSelectedString = StringUtil.replaceAll(nItemsSelectedString, "${N}", Integer.toString(selectedItems));

            return selectedItems > 0
                    ? nItemsSelectedString
                    : zeroItemsSelectedString;
        }

        @Override
        public void saveState(Map<String, Object> bundle) {
            super.saveState(bundle);
        }

        @Override
        public void restoreState(Map<String, Object> bundle) {
            super.restoreState(bundle);
        }

    }

    @Override
    public int getScreenId() {
        return 38;
    }
    
    private void setResultAndFinish() {
        // Reads the selection from the fragment kept in pickItemsGridView. With nothing selected,
        // Done does nothing and the activity stays open.
        Collection<Long> itemIds = pickItemsGridView.getController().getSelectedItemsIds();
        if(!itemIds.isEmpty()) {
            Intent resultIntent = new Intent();
            // The ids are unboxed into a primitive array so they fit a long-array extra.
            resultIntent.putExtra(RESULT_ITEM_IDS, convertLongCollectionToArray(itemIds));
            resultIntent.putExtra(REQUEST_PICK_ITEMS_SOURCE_ID, sourceId);
            this.setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
    
    /**
     * Convert a collection of long in an array of long
     */
    private long[] convertLongCollectionToArray(Collection<Long> inputCollection) {
        // Sizes the array once and fills it in iteration order. For example {5, 9} becomes [5, 9],
        // and an empty collection gives a zero-length array.
        long[] result = new long[inputCollection.size()];
        Iterator<Long> iter = inputCollection.iterator();
        for(int i=0; i<inputCollection.size(); i++) {
            result[i] = iter.next().longValue();
        }
        
        return result;
    }

}
