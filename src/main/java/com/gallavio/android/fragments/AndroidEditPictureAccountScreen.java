/*
 * Shows a single-page pager whose only page is a thumbnail grid and records which picture the user
 * picks in it. onCreate looks up source plugin 16 and attaches the adapter. The adapter's getItem
 * builds that plugin's detailed widget and restricts it to single selection with no multi-select
 * menu and no filter bar. A bus listener is registered in onResume and unregistered in onPause.
 * While registered, it copies the thumbnail path of each PictureProfileBusMessage into imageUrl,
 * and getImageSelectedUrl hands that value out.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.PictureProfileBusMessage;
import com.gallavio.android.activities.AndroidThumbnailsGridView;
import com.gallavio.android.activities.BasicFragmentActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.telus.cloudapp.R;

/**
 * It is the view for editing the profile picture of the user.
 */
public class AndroidEditPictureAccountScreen extends BasicFragmentActivity implements Screen {

    private static final String TAG_LOG = AndroidEditPictureAccountScreen.class.getSimpleName();

    /**
     * Last selected thumbnail path. Only the bus listener writes it. A message with no tuple
     * resets it to null, and a tuple whose thumbnail_path is undefined leaves the previous value
     * untouched.
     */
    private String imageUrl;
    private AppInitializer appInitializer;
    private Localization localization;
    private Controller globalController;

    private Widget syncSourceWidget;
    /**
     * May be null. In that case page 0 gets no fragment.
     */
    private SourcePlugin sourcePlugin;

    /**
     * We need to have a special thubnailGridview, because we need to hide some main menun buttons
     */
    private AndroidThumbnailsGridView thumbnailGridView;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    private PictureProfileSelectedMessageListener mPictureListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actaccountsettingseditpicture);

        appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();
        globalController = appInitializer.getController();
        // Resolved once here. getItem reads this field later, so it must be set before the adapter
        // is attached below.
        sourcePlugin = globalController.getSourcePluginManager().getSourcePlugin(16);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle(localization.getLanguage("accountsettings_edit_picture_title"));

        // Pages are built on demand through getItem, using the support fragment manager.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.view_pager_profile_pic_gallery);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Only created here. It starts receiving messages once onResume registers it.
        mPictureListener = new PictureProfileSelectedMessageListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the home case reports the item as handled without consulting the
        // superclass.
        boolean stateOk = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar up arrow behaves exactly like the back key.
                onBackPressed();
                break;
            default:
                stateOk = super.onOptionsItemSelected(item);
                break;
        }

        return stateOk;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reportSessionToMonitor(this);
        // Registration is paired with the unregister in onPause, so selections are only recorded
        // while this screen is resumed.
        BusService.registerMessageHandler(PictureProfileBusMessage.class, mPictureListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusService.unregisterMessageHandler(PictureProfileBusMessage.class, mPictureListener);
    }

    @Override
    public int getScreenId() {
        return 27;
    }


    /**
     * Supplies the pager's single page. getCount fixes the page count at 1, so getItem is only
     * asked for position 0.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null when the source plugin is missing or the position is not 0.
            Fragment fragment = null;

            switch (position) {
                // case 0 corresponds to 1st tab
                case 0:

                    if (sourcePlugin != null) {
                        // Each call creates a fresh widget and overwrites both syncSourceWidget
                        // and thumbnailGridView. The plugin's widget must be an
                        // AndroidThumbnailsGridView, or the cast throws ClassCastException.
                        syncSourceWidget = sourcePlugin.createSourceDetailedWidget();
                        //For "picture profile" fragment we have to modify something the default
                        //configuration for the fragment
                        thumbnailGridView = (AndroidThumbnailsGridView) syncSourceWidget;

                        //only a click (option pick in most case) will be needed:
                        thumbnailGridView.setIsSingleItemSelected(true);

                        //We need to hide default menu:
                        thumbnailGridView.setMultiSelectMenuVisibility(false);

                        //We don't need to set a filter for this case:
                        thumbnailGridView.setShowFilterUI(false);

                        fragment = thumbnailGridView;
                    }
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            //We just need to show one tab:
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With a single page, no tab title is supplied.
            return null;
        }
    }

    /**
     * Turns bus messages into the imageUrl value for the enclosing screen.
     */
    public class PictureProfileSelectedMessageListener implements BusMessageHandler {

        @Override
        public void receiveMessage(BusMessage message) {

            // Messages of any other type are ignored.
            if (message instanceof PictureProfileBusMessage) {
                PictureProfileBusMessage pictureMessage = (PictureProfileBusMessage) message;


                Tuple tuple = pictureMessage.getItemSelected();

                if (tuple != null) {
                    // Looks up the thumbnail_path column by name. Both the debug log and the
                    // assignment below then read from that index.
                    int thumbIdx = tuple.getColIndexOrThrow("thumbnail_path");
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Selected image thumbnail url is: " + tuple.getStringField(thumbIdx));
                    }
                    // Assigns only when the field is defined, so a selection without a thumbnail
                    // keeps the earlier path.
                    if (tuple.getStringFieldOrNullIfUndefined(thumbIdx) != null) {
                        imageUrl = tuple.getStringField(thumbIdx);
                    }

                } else {
                    // A message carrying no tuple clears the selection.
                    imageUrl = null;
                }

            }
        }

        @Override
        public boolean runOnSeparateThread() {
            // Answers true to the bus's runOnSeparateThread query.
            return true;
        }
    }

    /**
     * Returns the last recorded thumbnail path, or null if nothing is selected or the selection
     * was cleared.
     */
    public String getImageSelectedUrl() {
        return imageUrl;
    }
}
